package com.htc.photoenhancer.cutpaste;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Grid picker for the sticker images bundled as drawable resources.
 * Returns the chosen sticker's path to the caller.
 */
public class StickerPicker extends BaseActivity {
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Guards lazy creation of mStickerProperties and every read or write of it and its file, since
	 * load tasks touch them from background threads.
	 */
	private final Object mPropertiesLock = new Object();
	
	private BIRecorder mBIRecorder;
	
	private final int numcol_portrait = 3;
    private final int numcol_landscape = 5;
    
    private HtcGridView mGridView;
    /**
     * These defaults are replaced in onCreate by the sticker dimension resources; they define the
     * box that thumbnails are scaled to fit.
     */
    private int mImgWidth = 300;
    private int mImgHeight = 300;
    private ActionBarContainer mActionContainer = null;
    private ActionBarText mActionItemBack = null;
    private File mStickerCachePath = null;
    private File mPropertiesFile = null;
    private Properties mStickerProperties = null;
    
    private LayoutInflater mInflater = null;
    
    /**
     * Bitmap cache.
     */
    private LruCache<String, Bitmap> mMemoryCache = null;
    
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        
        setContentView(R.layout.specific_enhancer_sticker);
        
        initMemCache();
        
        initActionBar();
        
        mInflater = LayoutInflater.from(this);
        
        mImgWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_sticker_width);
        mImgHeight = getResources().getDimensionPixelSize(R.dimen.enhancer_sticker_height);
        
        mGridView = (HtcGridView) findViewById(R.id.gridview);
        // Every public R.drawable field whose name begins with the prefix becomes one grid item,
        // so the grid order follows the order returned by Class.getFields.
        mGridView.setAdapter(new StickerAdapter().addSources(R.drawable.class, "mattingshotandpaste_stickers"));
        mGridView.setOnItemClickListener(mOnItemClickListener);
        
        // This directory holds both the thumbnail PNGs, named by resource field name, and the
        // stickers.properties timestamp file.
        mStickerCachePath = this.getCacheDir();
        
        
        // Sets the column count for the starting orientation; later rotations come through
        // onConfigurationChanged. Any orientation other than landscape or portrait leaves the
        // count unchanged.
        reLayout(getResources().getConfiguration().orientation);
        
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
        	mBIRecorder.add("sticker");
        	mBIRecorder.writeLog(this);
        }
    }
	
	/**
	 * Worked example: a 64 MB heap gives 65536 KB, so the cache holds 8192 KB. One 300x300
	 * ARGB_8888 thumbnail is 360000 bytes, or 351 KB, so about 23 thumbnails fit before the least
	 * recently used ones are evicted.
	 */
	private void initMemCache() {
		// Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (bitmap.getByteCount()) / 1024;
            }
        };
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the cache gone, both getBitmapFromMemCache and addBitmapToMemoryCache become no-ops
		// for tasks that finish after destruction.
		mMemoryCache = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        reLayout(newConfig.orientation);
    }
	
	private void reLayout(int orientation) {        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridView.setNumColumns(numcol_landscape);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGridView.setNumColumns(numcol_portrait);
        }       
    }
	
	/**
	 * The item is read from the view tag set in getView, because the adapter's getItem returns
	 * null. The launching intent is reused as the result data.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
			ImageSource source = (ImageSource)itemView.getTag();
			
			Log.d(TAG, "onItemClick, name = " + source.getName());
			
			Intent data = getIntent();
			data.putExtra("sticker_filepath", source.toString());
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};
	
	private Bitmap getBitmapFromMemCache(String key) {
        Bitmap ret = null;
        
        if (mMemoryCache != null) {
        	ret = mMemoryCache.get(key);
        }
        
        return ret;
    }
	
	/**
	 * Returns null for an empty name, and also when no readable file exists for that name, because
	 * decodeFile yields null in that case. A null result tells the load task to rebuild the
	 * thumbnail.
	 */
	private Bitmap getBitmapFromCache(String fileName) {
		Bitmap bitmap = null;
		
		if (!TextUtils.isEmpty(fileName)) {
	        try {
	        	String fullCachePath = mStickerCachePath.getAbsolutePath()
	        			+ File.separator
	        			+ fileName;
	            
	            bitmap = BitmapFactory.decodeFile(fullCachePath);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}

        return bitmap;
    }
	
	/**
	 * Writes the thumbnail as PNG, where the quality argument has no effect. An existing file of
	 * the same name is overwritten. Returns false if opening, writing or closing fails.
	 */
	private boolean saveBitmapToCache(Bitmap bmp, String fileName) {
        boolean ret = true;
        OutputStream out = null;
        try {
            File file = new File(mStickerCachePath, fileName);
            out = new FileOutputStream(file);
            
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        }
        
        return ret;
    }
	
	/**
	 * The null check is repeated inside the lock, so concurrent callers create and load the
	 * properties only once. A missing or unreadable file leaves an empty Properties object, so
	 * every thumbnail is then treated as stale. mPropertiesFile is set only here, so this must run
	 * before cacheImageLastModifiedTime stores anything.
	 */
	private void initStickerProperties() {
		synchronized(mPropertiesLock) {
	        if (mStickerProperties == null) {
	            Log.d(TAG, "initStickerProperties");
	            mStickerProperties = new Properties();
	            mPropertiesFile = new File(mStickerCachePath, "stickers.properties");            
	            if (!mPropertiesFile.exists()) {
	                Log.d(TAG, "initStickerProperties: file doesn't exist");
	            } else {
	                FileInputStream fin = null;
	                try {
	                    fin = new FileInputStream(mPropertiesFile);
	                    mStickerProperties.load(fin);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                } finally {
	                    if (fin != null) {
	                        try {
	                            fin.close();
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }
	        }
		}
    }
	
	/**
	 * A name with no record reads as "-1", which never matches a real update time, so a
	 * never-recorded thumbnail is invalid. Otherwise the check is an exact string match of the
	 * stored millisecond value.
	 */
	private boolean isThumbnailValid(ImageSource source) {
        boolean ret = false;
        
        if (source != null) {
            if (mStickerProperties == null) {
                initStickerProperties();
            }
            
            long lastModifiedTime = source.getLastModifiedTime();
            
            synchronized(mPropertiesLock) {
	            try {
	                String recordTime = mStickerProperties.getProperty(source.getName(), "-1");
	                ret = String.valueOf(lastModifiedTime).equals(recordTime);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
            }
        }
        
        return ret;
        
    }
	
	/**
	 * Records the source's current update time and then rewrites the whole properties file, so
	 * every regenerated thumbnail costs one full file write under the lock.
	 */
	private long cacheImageLastModifiedTime(ImageSource source) {
        long ret = 0;
        if (source == null) {
            return ret;
        }
        
        if (mStickerProperties == null) {
            initStickerProperties();
        }

        ret = source.getLastModifiedTime();

        synchronized(mPropertiesLock) {
	        mStickerProperties.setProperty(source.getName(), String.valueOf(ret));
	        FileOutputStream fos = null;
	        try {
	            fos = new FileOutputStream(mPropertiesFile);
	            mStickerProperties.store(fos, "last_modified_time");
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (fos != null) {
	                try {
	                    fos.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }     
        }

        return ret;
    }
	
	/**
	 * Existing views are cleared first, so repeated setup calls don't add the text view twice. The
	 * ActionBarText is built once and reused. The back-up arrow finishes without setting a result,
	 * so the caller receives RESULT_CANCELED.
	 */
	@Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        mActionContainer = actionBarContainer;
        mActionContainer.removeAllViews();
        
        mActionContainer.setBackUpEnabled(true);
        mActionContainer.setBackUpOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[actionbar onClick] ");
                finish();
            }
        });
        
        if (mActionItemBack == null) {
        	mActionItemBack = new ActionBarText(this);
        	mActionItemBack.setPrimaryText(getResources().getString(R.string.photo_enhancer_sticker_actionbar_left_text));
        	mActionItemBack.setSecondaryVisibility(View.GONE);
        }
        
        mActionContainer.addStartView(mActionItemBack);
        
    }
	
	/**
	 *  simple sticker adapter
	 *
	 */
	private class StickerAdapter extends BaseAdapter {
		
		private ArrayList<ImageSource> mSources = new ArrayList<ImageSource>();
		
		public StickerAdapter() {
			
			
			
		}
		
		/**
		 * Any field whose int value can't be read is logged and skipped. The method returns the
		 * adapter so it can be chained into setAdapter.
		 */
		public StickerAdapter addSources(Class<?> clz, String startsWith) {
			
			Field[] fields = clz.getFields();
			
	        for (Field f:fields) {
	        	
	        	String name = f.getName();
	        	
	        	if (name.startsWith(startsWith)) {
	        		
	        		try {
						mSources.add(new ResourceImageSource(f.getName(), f.getInt(null)));
					} catch (Exception e) {
						e.printStackTrace();
					}
	        		
	        	}
	        }
	        
	        return this;
		}
		
		@Override
		public int getCount() {
			return mSources.size();
		}

		/**
		 * getItem and getItemId are placeholders; callers get the item from the view tags instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.specific_enhancer_sticker_image_item, parent, false);
	        }
			
			ImageSource source = mSources.get(position);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.sticker_image);
			
			Bitmap cacheBmp = getBitmapFromMemCache(source.getName());
			// On a memory hit the view is retagged before its image is set. Any task still running
			// for this recycled view then fails its tag check and leaves the new image alone.
			if (cacheBmp != null) {
				// retag so a pending task for a recycled view doesn't overwrite this image
				imageView.setTag(source);
				imageView.setImageBitmap(cacheBmp);
			}else {
				
				// This clears the image a recycled view showed for its previous position before
				// the async load starts.
				imageView.setImageBitmap(null);
				// set image tag so we can use it
		        imageView.setTag(source);
		        
		        LoadImageTask task = new LoadImageTask(imageView);
		        task.execute(source);
			}
	        
	        // onItemClick reads this tag to decide which sticker to return.
	        convertView.setTag(source);
	        
	        return convertView;
		}
		
	}
	
	/*
	 * Image Loading Task
	 */
	private class LoadImageTask extends AsyncTask<ImageSource, Void, Bitmap> {

        /**
         * source is assigned in doInBackground and compared again in onPostExecute. It stays null
         * only when params was null, and then the result is null too.
         */
        ImageSource source;
        ImageView imageView;
        
        public LoadImageTask(ImageView v) {
            super();
            imageView = v;
        }
        
        @Override
        protected Bitmap doInBackground(ImageSource... params) {
            Bitmap bmp = null;
            
            if (params == null) {
            	Log.w(TAG, "doInBackground: params is null");
                return bmp;
            }
           
            source = params[0]; 
            
            String imageName = source.getName();
            
            // ImageSource doesn't override equals, so this is an identity check. The task stops
            // early if the view was rebound to another sticker before the task ran.
            if (!imageView.getTag().equals(source)) {
                return null;
            }
            
            if (mStickerProperties == null) {
                initStickerProperties();
            }
            
            bmp = getBitmapFromCache(imageName);
            
            // Rebuilding happens when the PNG is missing or when the recorded time no longer
            // matches the package update time. Reinstalling or updating the app therefore
            // refreshes every thumbnail.
            if (bmp == null || !isThumbnailValid(source)) {
            	int[] imageSize = source.getDimensions();
                if (imageSize == null || imageSize.length < 2) {
                	Log.w(TAG, "doInBackground: imageSize is null");
                    return null;
                }
                
                int originalWidth = imageSize[0];
                int originalHeight = imageSize[1];
                
                if ( originalWidth == 0 || originalHeight == 0 ) {
                	Log.w(TAG, "doInBackground: Incorrect width/height! "
                			+ "originalWidth= " + originalWidth
                			+ ", originalHeight= " + originalHeight);
                    return null;
                }
                
                int width, height;
                // The image is fitted inside the mImgWidth by mImgHeight box with its aspect ratio
                // kept. For a 300x300 box, 600x400 gives 300x200, and 400x800 gives 150x300.
                // Square images take the else branch and come out as 300x300.
                if (originalWidth > originalHeight) {
                    width = mImgWidth;
                    height = (int) ((double) mImgHeight * originalHeight / originalWidth);
                } else {
                    height = mImgHeight;
                    width = (int) ((double) mImgWidth * originalWidth / originalHeight);
                }
                
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                	String msg = String.format("imageName: %s, originalWidth: %d, originalHeight: %d, width: %d, height: %d", 
                			imageName, originalWidth, originalHeight, width, height);
                	Log.d(TAG, msg);
                }
                
                // The rebuilt thumbnail is saved to disk before its timestamp is recorded. A
                // failed save still records the time, but the next load sees the missing file and
                // rebuilds it anyway.
                bmp = source.decodeBitmap(width, height, Bitmap.Config.ARGB_8888);                
                saveBitmapToCache(bmp, imageName);
                cacheImageLastModifiedTime(source);
            }
        
            
            return bmp;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            
            if (result == null) {
                return;
            }
            
            // A result for a view that has since been rebound is dropped, not cached. The memory
            // cache is filled only when the image is actually shown.
            if (imageView != null && imageView.getTag().equals(source)) {
                addBitmapToMemoryCache(source.getName(), result);
                imageView.setImageBitmap(result);
            }
        }
        
        /**
         * An existing entry for the key is kept and the new bitmap is not stored.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (mMemoryCache != null && getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }
	
	/**
	 * The name doubles as the memory-cache key, the thumbnail file name and the properties key.
	 * Names must therefore be unique, which holds for resource field names.
	 */
	private abstract class ImageSource {

        private final String mName;
        
        protected ImageSource(String name) {
            mName = name;
        }
        
        public String getName() {
            return mName;
        }
        
        public abstract Bitmap decodeBitmap(int w, int h, android.graphics.Bitmap.Config config);
        
        public abstract int[] getDimensions();
        
        public abstract long getLastModifiedTime();
    }
	
	
	private class ResourceImageSource extends ImageSource {
        
        /**
         * Resource images are bundled in the package, so their change time is the package's
         * lastUpdateTime. That value is fetched lazily and kept here.
         */
        private int mResourceId;
        private long mLastUpdateTime = 0;
        
        public ResourceImageSource(String name, int resId) {
            super(name);
            
            mResourceId = resId;
        }    
        
        @Override
        public Bitmap decodeBitmap(int w, int h, android.graphics.Bitmap.Config config) {
            return ImageUtil.resizeImage(getResources(), mResourceId, w, h, config);
        }
        
        @Override
        public int[] getDimensions() {
            return ImageUtil.getImageSizeFromResource(getResources(), mResourceId);
        }
        
        @Override
        public long getLastModifiedTime() {
            // Zero means not fetched yet. If the package lookup fails the value stays 0, and the
            // lookup is retried on the next call.
            if (0 == mLastUpdateTime) {
                requestLastUpdateTime();
            }
            return mLastUpdateTime;
        }
        
        @Override
        public String toString() {
            String ret = "resid://" + mResourceId;
            
            return ret;
        }
        
        private void requestLastUpdateTime() {
            PackageManager packageManager = getPackageManager();
            PackageInfo p;
            try {
                p = packageManager.getPackageInfo(getPackageName(), 0);
                mLastUpdateTime = p.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
               
                e.printStackTrace();
            }
        }
    }
}
