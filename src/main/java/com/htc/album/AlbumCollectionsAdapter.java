/*
 * Builds the rows of a ListView of album collections. It queries the media store and DRM providers
 * for each media-type bit in the constructor's mask and groups the rows into smart collections,
 * per-bucket folder collections and divider entries, all in one ordered list. With a file cache
 * present, the constructor shows the cached list and then rescans on an AsyncTask, whose result
 * replaces the list only when names, counts or first-item times differ; without one, it loads
 * synchronously. A thumbnail thread started by resumeAdapter loads bitmaps and asks the UI to
 * refresh, and the shared released flag stops it. onDestroy cancels and waits for the scan,
 * recycles bitmaps and drops its references, after which posted work sees a null context and does
 * nothing.
 */
package com.htc.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.DrmStore;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.htc.album.util.AlbumObjectManager;
import com.htc.album.widget.AlphabetIndexer;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * AlbumCollectionsAdapter is used to create adapter for the album collections.
 * the main function contains initiazeAdapter(), loadDbData(), getItem(), getView() functions.
 */

public class AlbumCollectionsAdapter extends BaseAdapter implements SectionIndexer
{

	private static final String PREFIX = "CollectAdapter";
    private static final String tag = "AlbColAdap";

    /**
     * Static and shared by every instance. searchFileCache sets it, and the constructor reads it
     * to choose between a cached start with a background rescan and a synchronous load.
     */
    public static boolean mIsExistFileCache = false;              //Use to Determine CollectionsActivity en/disable progress cursor
    /**
     * When false, searchFileCache always reports no cache and loadDbData skips writing the
     * collection list back to the cache file.
     */
    public static boolean mIsUseFileCache = true;                  //Use to Determine whether to turn on FileCache

    /**
     * Backing list for getCount, getItem and getView. The finished scan clears and refills it in
     * place on the UI thread, and the thumbnail thread iterates over a copy of it.
     */
    private ArrayList<AlbumCollection> mCollections = null;
    private Activity mContext = null;
    private ContentResolver mResolver = null;
    /**
     * True stops the thumbnail loop and keeps getView from setting thumbnails. It starts true, so
     * no thumbnails are drawn until resumeAdapter sets it false.
     */
    private boolean released = true;
    /**
     * While this equals SCROLL_STATE_FLING, the refreshes that the thumbnail thread posts are
     * skipped so a fling is not interrupted.
     */
    private int mScrollerState = 0;

    /**
     * Each flag is set when loadDbData adds the matching divider entry; getVaildCount subtracts
     * one for each flag that is set.
     */
    private boolean mHavePhoneCollections = false;
    private boolean mHaveLocalCollections = false;

    /**
     * Bit mask of media sources: 0x1 images and 0x10 videos; 0x2, 0x4 and 0x8 select DRM images
     * with delivery_type '1', '2' and '3'; 0x20, 0x40 and 0x80 do the same for DRM videos.
     */
    private int mIncludeMediaTypes = 0;

    private LayoutInflater mInflater = null;
    /**
     * The background rescan task. loadDbDataIntoCollections polls its cancelled state, and
     * onDestroy synchronizes on it to wait for doInBackground.
     */
    private AsyncTask mAsyncFileCache = null;
    /**
     * The thumbnail loader started by resumeAdapter; releaseResources and a later resumeAdapter
     * join it after setting released.
     */
    private Thread mThumbLoader = null;
    
    /**
     * The constructor of AlbumCollectionsAdapter.
     * @param ctx                the activity calling the adapter
     * @param type               the media type(IMAGE, VIDEO...) adapter will contain
     */
    public AlbumCollectionsAdapter(Activity ctx, int type)
    {
		// The media mask is stored before initializeResources and any load, because loadDbData
		// reads it to pick which providers to query.
		mIncludeMediaTypes = type;
        mContext = ctx;
        mResolver = ctx.getContentResolver();
        mCollections = new ArrayList<AlbumCollection>();
        
        Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][AlbumCollectionsAdapter]: "  
        		+ mIsExistFileCache);

        initializeResources();

        // Cached path: the list is filled from the file at once so the screen has content, then
        // the scan is created inside runOnUiThread, which runs the block at once on the UI thread
        // or posts it there otherwise, the thread where AsyncTask expects execute to be called.
        if( ( true == mIsExistFileCache )  )
        {
        	Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][AlbumCollectionsAdapter]: Refresh FileList - ExistFileCache ");
        	initiazeFileCache();
        	ctx.runOnUiThread(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			// If a NullPointerException arises while reporting the scanning state, the
        			// block returns and no rescan is started.
        			try
        			{
						if (mContext instanceof CollectionsActivity) 
						{
							boolean bMediaScanning = isMediaScanerScanning();
		                    ((CollectionsActivity) mContext).setMediaScanning(bMediaScanning);
						}
        			}
        			catch (NullPointerException e)
					{
        				Log.e(tag, "mContext is null while trying to create AlbumCollectionAdapter in thread");
        				return;
					}
        			// The three integer arguments are ignored by doInBackground; the task's result
        			// reaches the screen through onPostExecute2.
        			mAsyncFileCache = new asyncReqAlbumFolderList().execute(0, 0, 0);
        		}
        	});

        }else {
        	// Uncached path: the whole query and grouping runs on the calling thread, between
        	// turning the progress cursor on and off.
        	Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][AlbumCollectionsAdapter]: Refresh FileList - No ExistFileCache ");
        	if (mContext instanceof CollectionsActivity) 
        	{
        		boolean bMediaScanning = isMediaScanerScanning();
        	    ((CollectionsActivity) mContext).setMediaScanning(bMediaScanning);
        	}
            ((CollectionsActivity) mContext).setProgressCursor(true);
            // loadDbData appends to mCollections, which is still the empty list created above at
            // this point.
            initiazeAdapter();
            ((CollectionsActivity) mContext).setProgressCursor(false);
        }
    }


    /**
     * Set whether the adapter need to turn on file cache
     * @param value             whether turn on or turn off
     */
    public static void setFileCacheEnable(boolean value)
    {
    	// Takes effect only on later searchFileCache and loadDbData calls; an already computed
    	// mIsExistFileCache is left as it is.
    	mIsUseFileCache = value;
    	Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][setFileCacheEnable]: Set CacheEnable:" + mIsUseFileCache );
    }

    /**
     * Check whether the cache data already exits
     */
    public static void searchFileCache(Context context)
    {
    	// Must run before the adapter is constructed, since the constructor only reads the flag
    	// this sets.
    	if (mIsUseFileCache) {
	    	mIsExistFileCache = FileCacheManager.isFileCacheExist(context, FileCacheManager.CACHE_LOCAL, FileCacheManager.CACHE_LOCAL,
	    			FileCacheManager.EXTENSION_CACHEFOLDERLIST);
    	} else {
    		mIsExistFileCache = false;
    	}
    	Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][searchFileCache]: " + mIsExistFileCache);
    }

    public static boolean isExistFileCache()
    {
    	return mIsExistFileCache;
    }

    /**
     * True only from the start of doInBackground until onPostExecute2 runs. It is false while the
     * task is queued or in onPreExecute, because mIsRunning is set false there.
     */
    public boolean isThreadScanning()
    {
    	boolean bResult = false;
    	if( mAsyncFileCache != null )
    	{
    		asyncReqAlbumFolderList aThread = (asyncReqAlbumFolderList)mAsyncFileCache;
    		if (aThread.isRunning())
    			bResult = true;
    	}
    	return bResult;
    }

    /**
     * Returns true when either the external or the phone storage state string equals "checking";
     * the constructor passes the result to CollectionsActivity.
     */
    public boolean isMediaScanerScanning() {
    	String strStateExternalStorage = DeviceStorageManager.getExternalStorageState(true, mContext.getContentResolver());
        String strStatePhoneStorage = DeviceStorageManager.getPhoneStorageState(true);
        Log.d(tag, "[HTCAlbum][LocalFolderAdapter][isMediaScanerScanning]: Storge State : " + strStateExternalStorage + ", PhoneStorge State : " + strStatePhoneStorage);
        
        return ("checking".equals(strStateExternalStorage))
        || ("checking".equals(strStatePhoneStorage));        
    }

    /**
     * Initialize the resources needed by adapter
     */
    public void initializeResources()
    {
        //init for the alphabets used in AlphabetIndexer (framework string resource)
        mAlphabet = mContext.getString(17040244);

        //init for the smart collections strings
        mSmartCollection = new String[5];
        // The five titles are stored in the same order in which moveSmartCollections places the
        // smart entries at the head of the list, and every AlphabetIndexer built here receives
        // this array.
        mSmartCollection[0] = mContext.getString(R.string.smart_camera_shots);
        mSmartCollection[1] = mContext.getString(R.string.smart_my_favorite);
        mSmartCollection[2] = mContext.getString(R.string.smart_all_photo);
        mSmartCollection[3] = mContext.getString(R.string.smart_all_video);
        mSmartCollection[4] = mContext.getString(R.string.smart_all_downloads);

        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Get the cache data to fill the adapter
     */
    public void initiazeFileCache()
    {
		// The deserialized list may be null, for example when reading fails, and is then replaced
		// by an empty list so later size checks work.
		mCollections = (ArrayList<AlbumCollection>)FileCacheManager.getFromFileCache(mContext,
									FileCacheManager.CACHE_LOCAL, FileCacheManager.CACHE_LOCAL,
									FileCacheManager.EXTENSION_CACHEFOLDERLIST);
		if( mCollections == null )
			mCollections = new ArrayList<AlbumCollection>();
    	// Each cached collection is given the current activity through setContext before use.
    	for (int nIndex = 0; mCollections.size() > nIndex; nIndex++) {
    		mCollections.get(nIndex).setContext(mContext);
    	}

		// The indexer is rebuilt over the cached list so section lookups match what is shown
		// before the rescan finishes.
		mIndexer = new AlphabetIndexer(mCollections, mAlphabet, mSmartCollection);
    }

    
    /**
     * Function used to setup the adapter, the adapter need the collections for showing a list of
     * photo collections
     */
    public void initiazeAdapter()
    {
        loadDbData(mCollections);
        mIndexer = new AlphabetIndexer(mCollections, mAlphabet, mSmartCollection);
    }

    /**
     * Function used to load image data from the database and then instantiate associated
     * photo collections.
     */
    private void loadDbData(ArrayList<AlbumCollection> tempCollections)
    {
        // Both maps are keyed by bucket id for folder collections and by smart-collection key for
        // smart ones, so every row for the same bucket or smart set lands in one entry.
        HashMap<String, AlbumCollection> collectionsLocal = new HashMap<String, AlbumCollection>();
        HashMap<String, AlbumCollection> collectionsPhone = new HashMap<String, AlbumCollection>();

	    // Read once so the queries and the divider layout below agree on whether phone storage
	    // exists.
	    boolean bSupportPhoneStorage = DeviceStorageManager.isSupportPhoneStorage();
	
	    // Each mask bit group triggers one query per storage: images and videos query external
	    // storage and, if supported, phone storage; DRM items are queried once and always grouped
	    // as local.
	    if ((mIncludeMediaTypes & 1) != 0) {
		    loadDbDataIntoCollections(1, DeviceStorageManager.getExternalPhotosUri(), collectionsLocal, "com.htc.HTCAlbum.LOCAL_FOLDER");
	        if( bSupportPhoneStorage ) {
	            loadDbDataIntoCollections(1, DeviceStorageManager.getPhonePhotosUri(), collectionsPhone, "com.htc.HTCAlbum.PHONE_STORAGE");
	        }
	    }
	
	    if ((mIncludeMediaTypes & 0x10) != 0) {
		    loadDbDataIntoCollections(16, DeviceStorageManager.getExternalVideosUri(), collectionsLocal, "com.htc.HTCAlbum.LOCAL_FOLDER");
	        if( bSupportPhoneStorage ) {
	            loadDbDataIntoCollections(16, DeviceStorageManager.getPhoneVideosUri(), collectionsPhone, "com.htc.HTCAlbum.PHONE_STORAGE");
	        }
	    }
	
	    // Any of the bits 0x2, 0x4 or 0x8 gives one DRM image query with mediaType 14. Its base
	    // Uri is null because that branch queries the DrmStore Uri itself; the same holds for DRM
	    // video with 224.
	    if ((mIncludeMediaTypes & 0xe) != 0) {
		    loadDbDataIntoCollections(14, null, collectionsLocal, null);
	    }
	
	    if ((mIncludeMediaTypes & 0xe0) != 0) {
		    loadDbDataIntoCollections(224, null, collectionsLocal, null);
	    }
		
		// Final order: smart collections, then phone divider and sorted phone folders, then local
		// divider and sorted local folders. Example with both storages: [Camera shots, All photos,
		// divider, phoneA, phoneB, divider, localA, localB].
		moveSmartCollections(collectionsLocal, collectionsPhone, tempCollections);

		// Reset on every load so the flags describe only the list being built now.
		mHavePhoneCollections = false;
		mHaveLocalCollections = false;
		// Dividers exist only when phone storage is supported; otherwise sorted local folders
		// follow the smart entries directly and getVaildCount subtracts nothing.
		if (bSupportPhoneStorage) {
	        if( collectionsPhone.size() > 0 )    //judge if the phone storage is empty
	        {
	            // A divider entry carries the dummy name and the storage type; getView uses the
	            // type to choose the divider text, and isEnabled returns false for the dummy name.
	            AlbumCollection cDummy = new AlbumCollection(null, mContext, "com.htc.HTCAlbum.PHONE_STORAGE", "com.htc.HTCAlbum.DUMMY", null, 0, null);
	            tempCollections.add(cDummy);
	            mHavePhoneCollections = true;

	            ArrayList<AlbumCollection> listPhone = new ArrayList<AlbumCollection>();
	            listPhone.addAll(collectionsPhone.values());
	            // Collections.sort orders by AlbumCollection's own compareTo, so folder order
	            // within each storage comes from that class.
	            Collections.sort(listPhone);
	            tempCollections.addAll(listPhone);
	        }
	
	        if( collectionsLocal.size() > 0 )
	        {
	            AlbumCollection cDummy = new AlbumCollection(null, mContext, "com.htc.HTCAlbum.LOCAL_FOLDER", "com.htc.HTCAlbum.DUMMY", null, 0, null);
	            tempCollections.add(cDummy);
	            mHaveLocalCollections = true;
	        }
		}
		
        ArrayList<AlbumCollection> listLocal = new ArrayList<AlbumCollection>();
        listLocal.addAll(collectionsLocal.values());
        Collections.sort(listLocal);
        tempCollections.addAll(listLocal);

        // The whole list, dividers included, is written to the cache. In the cached start path
        // this runs on the AsyncTask's background thread.
        if(mIsUseFileCache)
	        FileCacheManager.putToFileCacheList(mContext, FileCacheManager.CACHE_LOCAL, FileCacheManager.CACHE_LOCAL, tempCollections, FileCacheManager.EXTENSION_CACHEFOLDERLIST);
    }


    /**
     * For each of the five smart keys in a fixed order, removes the entry from both maps so it is
     * not sorted in with the folders again. It appends the local entry if present and the phone
     * entry otherwise; when both exist, only the phone count is added to the local one. Example:
     * local camera shots 10 and phone 4 give one entry with 14.
     */
    private void moveSmartCollections(HashMap<String, AlbumCollection> collectionsLocal, HashMap<String, AlbumCollection> collectionsPhone, ArrayList<AlbumCollection> tempCollections)
    {
		AlbumCollection cL = collectionsLocal.remove("com.htc.HTCAlbum.CAMERA_SHOTS");
        AlbumCollection cP = collectionsPhone.remove("com.htc.HTCAlbum.CAMERA_SHOTS");
        if (cL != null)
            tempCollections.add(cL);
        else if (cP != null)
            tempCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.MY_FAVORITES");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.MY_FAVORITES");
        if (cL != null)
            tempCollections.add(cL);
        else if (cP != null)
            tempCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_PHOTOS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_PHOTOS");
        if (cL != null)
            tempCollections.add(cL);
        else if (cP != null)
            tempCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_VIDEOS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_VIDEOS");
        if (cL != null)
            tempCollections.add(cL);
        else if (cP != null)
            tempCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_DOWNLOADS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_DOWNLOADS");
        if (cL != null)
            tempCollections.add(cL);
        else if (cP != null)
            tempCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());
    }

    /**
     * Same merge as above, but appends to mCollections itself instead of to a list passed in.
     */
    private void moveSmartCollections(HashMap<String, AlbumCollection> collectionsLocal, HashMap<String, AlbumCollection> collectionsPhone)
    {
        AlbumCollection cL = collectionsLocal.remove("com.htc.HTCAlbum.CAMERA_SHOTS");
        AlbumCollection cP = collectionsPhone.remove("com.htc.HTCAlbum.CAMERA_SHOTS");
        if (cL != null)
            mCollections.add(cL);
        else if (cP != null)
            mCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.MY_FAVORITES");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.MY_FAVORITES");
        if (cL != null)
            mCollections.add(cL);
        else if (cP != null)
            mCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_PHOTOS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_PHOTOS");
        if (cL != null)
            mCollections.add(cL);
        else if (cP != null)
            mCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_VIDEOS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_VIDEOS");
        if (cL != null)
            mCollections.add(cL);
        else if (cP != null)
            mCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());

        cL = collectionsLocal.remove("com.htc.HTCAlbum.ALL_DOWNLOADS");
        cP = collectionsPhone.remove("com.htc.HTCAlbum.ALL_DOWNLOADS");
        if (cL != null)
            mCollections.add(cL);
        else if (cP != null)
            mCollections.add(cP);
        if (cL != null && cP != null)
            cL.addPhotoCount(cP.getPhotoCount());
    }
    
    /**
     * Function used to load image data from the given Uri and instantiate associated
     * photo collections with the retrieved data.
     * @param mediaType            the media type to which the source belongs
     * @param baseUri              the source(Uri) issued for the database
     * @param collections          stores the collections instantiated
     * @param collectionsType      type of the collections
     */
    private void loadDbDataIntoCollections(int mediaType, Uri baseUri,
            HashMap<String, AlbumCollection> collections, String collectionsType)
    {
        // Returns at once after onDestroy has cleared the context or resolver, so a scan still
        // running then adds nothing.
        if(!(mContext != null && mResolver != null)) return;

        //should drop and return if needed
        if(mAsyncFileCache != null && mAsyncFileCache.isCancelled())
        {
        	Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][loadDbDataIntoCollections]: break it 1");
        	return;
        }

        //init the needed variables
        String where = AlbumObjectManager.getSupportedMediaFormatWhereClause(mediaType);
        int includeTypes = mIncludeMediaTypes;
        long time1 = System.currentTimeMillis();
        Cursor cur = null;

        //formulate SQL query and retrieve the items to be shown into cursor
        if(mediaType == 1)
        {
        	if(mResolver != null)
            {
	            try {
	                cur = MediaStore.Images.Media.query(mResolver, baseUri,
	                                AlbumCollection.SC_IMAGES_PROJECTION,
	                                where, null, MediaStore.Images.Media.DATE_MODIFIED + " ASC");
	            } catch (Exception e) {
	    			Log.e(tag, "[HTCAlbum][AlbumCollectionAdapter][loadDbDataIntoCollections]: " + e.getMessage());
	    		}
            }
        }else if(mediaType == 16)
        {
        	if(mResolver != null)
            {
	            try {
	                cur = mResolver.query(baseUri, AlbumCollection.SC_VIDEOS_PROJECTION,
	                                where, null, MediaStore.Video.Media.DATE_MODIFIED + " ASC");
	            } catch (Exception e) {
	    			Log.e(tag, "[HTCAlbum][AlbumCollectionAdapter][loadDbDataIntoCollections]: " + e.getMessage());
	    		}
            }
        }else if(mediaType == 14)
        {
	        // DRM rows are limited to those whose existence column is 'exist', with the clause
	        // appended to or replacing the format clause.
	        if(where != null && where.length() > 0)
            {
	        	where += "AND (existence= 'exist')";
            }
            else if(where != null)
            {
            	where = "(existence= 'exist')";
            }

            // A delivery-type filter is added only when not all three DRM image bits are set.
            // Example: mask 0x6 gives "(delivery_type= '1' OR delivery_type= '2')", while 0xe adds
            // no filter because every type is wanted.
            if( (includeTypes & 0xe) != 14)
            {
            	String temp = null;
            	if( (includeTypes & 2) != 0)
            	{
            		temp = "delivery_type= '1'";
            	}

            	if( (includeTypes & 4) != 0)
            	{
            		if(temp == null)
            		{
            			temp = "delivery_type= '2'";
            		}else {
            			temp += " OR " + "delivery_type" + "= '2'";
            		}
            	}

            	if((includeTypes & 8) != 0)
            	{
            		if(temp == null)
            		{
            			temp = "delivery_type= '3'";
            		}else {
            			temp += " OR " + "delivery_type" + "= '3'";
            		}
            	}
            	where +=" AND (" + temp +")";
            }

            if(mResolver != null)
            {
            try {
                cur = mResolver.query(DrmStore.Images.CONTENT_URI,
                                AlbumCollection.SC_DRM_IMAGES_PROJECTION,
                                where, null, "date_modified ASC");
            } catch (Exception e) {
    			Log.e(tag, "[HTCAlbum][AlbumCollectionAdapter][loadDbDataIntoCollections]: " + e.getMessage());
    		}
            }
        }else if(mediaType == 224)
        {
            if(where != null && where.length() > 0)
            {
	        	where += "AND (existence= 'exist')";
            }
            else if(where != null)
            {
            	where = "(existence= 'exist')";
            }
            // Same delivery-type filter for DRM video, built from bits 0x20, 0x40 and 0x80; a mask
            // with all three adds no filter.
            if( (includeTypes & 0xe0) != 224)
            {
            	String temp = null;
            	if( (includeTypes & 0x20) != 0)
            	{
            		temp = "delivery_type= '1'";
            	}

            	if( (includeTypes & 0x40) != 0)
            	{
            		if(temp == null)
            		{
            			temp = "delivery_type= '2'";
            		}else {
            			temp += " OR " + "delivery_type" + "= '2'";
            		}
            	}

            	if((includeTypes & 0x80) != 0)
            	{
            		if(temp == null)
            		{
            			temp = "delivery_type= '3'";
            		}else {
            			temp += " OR " + "delivery_type" + "= '3'";
            		}
            	}
            	where +=" AND (" + temp + ")";
            }

            if(mResolver != null)
            {
            try {
                cur = mResolver.query(DrmStore.Video.CONTENT_URI,
                                AlbumCollection.SC_DRM_VIDEOS_PROJECTION,
                                where, null, "date_modified ASC");
            } catch (Exception e) {
    			Log.e(tag, "[HTCAlbum][AlbumCollectionAdapter][loadDbDataIntoCollections]: " + e.getMessage());
    		}
            }
        }

        //no cursor then jump out of it.
        if( (cur == null) || (cur.getCount() == 0))
        {
        	if(cur != null) cur.close();
        	return;
        }

        long time2 = System.currentTimeMillis();
        Log.d(tag, "query: time used to query images " + (time2-time1));

        //should drop and return
        if(mAsyncFileCache != null && mAsyncFileCache.isCancelled())
        {
        	Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][loadDbDataIntoCollections]: break it 2");
        	cur.close();
        	return;
        }

        //get setting parameters to determine whether the smart collections needed
        if (mContext != null)
        {
        	// Each smart-collection switch defaults to shown when the user has never set it;
        	// camera shots has no switch.
        	SharedPreferences smart = PreferenceManager.getDefaultSharedPreferences(mContext);

            boolean showMyFavs = smart.getBoolean("smart_collection_my_favorite", true);
            boolean showAllPhotos = smart.getBoolean("smart_collection_all_photos", true);
            boolean showAllVideos = smart.getBoolean("smart_collection_all_videos", true);
            boolean showAllDLs = smart.getBoolean("smart_collection_all_downloads", true);
            int fav = 0;

            //formulate the smart collections' names
            String cameraShots = mContext.getString(R.string.smart_camera_shots);
            String myFavorites = mContext.getString(R.string.smart_my_favorite);
            String allPhotos = mContext.getString(R.string.smart_all_photo);
            String allVideos = mContext.getString(R.string.smart_all_video);
            String allDownloads = mContext.getString(R.string.smart_all_downloads);

            //go through the cursor and distribute items into different collections
            while (cur.moveToNext())
            {
            	//if task was cancelled or skipped, then break it
            	if(mAsyncFileCache != null && mAsyncFileCache.isCancelled()){
                	Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][loadDbDataIntoCollections]: break it 3");
                	break;
            	}

                //get each item's related data
                String filePath = cur.getString(0);
                String bucketId = cur.getString(1);
                String folderName = cur.getString(2);
                long time = cur.getLong(3);
                if(time == 0) time = cur.getLong(5);
                String mimeType = cur.getString(6);

                //DRM items always get the maximum time
	            if(mediaType == 14 || mediaType == 224)
	            {
	            	// Every DRM row is given Long.MAX_VALUE as its time, whatever the provider
	            	// stored.
	            	time = Long.MAX_VALUE;
	            }

                // fav is read only when the favourites collection is shown; otherwise it stays 0
                // and no row goes to favourites.
                if (showMyFavs)
                {
                    fav = cur.getInt(4);
                }

                //for camera shots collection, judge the file path
                boolean inCameraShots = false;
                // The checks are case-insensitive substring matches against the camera and
                // download paths of both storages, so any file under those folders, subfolders
                // included, matches.
                String path = filePath.toLowerCase();
                if (path.contains(DeviceStorageManager.getExternalStorageCameraPath().toLowerCase())
                        || path.contains(DeviceStorageManager.getPhoneStorageCameraPath().toLowerCase()))
                {
                    inCameraShots = true;
                }

                //for all downloads collection, also checking the path
                boolean inAllDownloads = false;
                if (path.contains(DeviceStorageManager.getExternalStorageDownloadPath().toLowerCase())
                		|| path.contains(DeviceStorageManager.getPhoneStorageDownloadPath().toLowerCase()))
                {
                	inAllDownloads = true;
                }

                //distribute each item into the right collection
                if (inCameraShots)
                    addToSmartCollections("com.htc.HTCAlbum.CAMERA_SHOTS", collections, filePath, cameraShots, time, mediaType, mimeType);
                if (showMyFavs && fav == 1)
                    addToSmartCollections("com.htc.HTCAlbum.MY_FAVORITES", collections, filePath, myFavorites, time, mediaType, mimeType);
                if (showAllPhotos && (mediaType == 1 || mediaType == 14))
                    addToSmartCollections("com.htc.HTCAlbum.ALL_PHOTOS", collections, filePath, allPhotos, time, mediaType, mimeType);
                if (showAllVideos && (mediaType == 16 || mediaType == 224))
                    addToSmartCollections("com.htc.HTCAlbum.ALL_VIDEOS", collections, filePath, allVideos, time, mediaType, mimeType);
                if (showAllDLs && inAllDownloads)
                    addToSmartCollections("com.htc.HTCAlbum.ALL_DOWNLOADS", collections, filePath, allDownloads, time, mediaType, mimeType);
                if (!inCameraShots && !inAllDownloads)
                {
                	// Only the phone-storage queries pass the phone type; DRM queries pass null
                	// and fall to local folders.
                	if(collectionsType != null && collectionsType.equals("com.htc.HTCAlbum.PHONE_STORAGE"))
            			addToPhoneStorageCollections(collections, filePath, bucketId, folderName, time, mediaType, mimeType);
                	else
                		addToLocalCollections(collections, filePath, bucketId, folderName, time, mediaType, mimeType);
                }
            }

            cur.close();

            long time3 = System.currentTimeMillis();
            Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][loadDbDataIntoCollections]: " + (time3-time2));
        }else {
    		// Without a context no collection can be created, so the rows are dropped after
    		// closing the cursor.
    		if(cur != null)
    		{
    			cur.close();
    		}
    		return;
        }
    }

    /**
     * Function used to add an item into the associated local collection
     * @param collections          all available photo collections
     * @param filePath             item file path
     * @param bucketId             the associated collection's bucket ID
     * @param folderName           the collections' name,(the folder name normally)
     * @param time                 item's modified time
     * @param fileType             media type of the item
     * @param mimetype             item's mime type
    */
    private void addToLocalCollections(HashMap<String, AlbumCollection> collections, String filePath, String bucketId, String folderName, long time, int fileType, String mimetype)
    {
        // The first row for a bucket creates its collection and later rows call incPhotoCnt. Every
        // row is offered to setFirstItem with its time, and setContainType records that the
        // collection holds this media type.
        AlbumCollection c = collections.get(bucketId);
        if (mContext != null)
        {
	        if( c == null )
	        {
	            //create new collection
	            c = new AlbumCollection(bucketId, mContext, "com.htc.HTCAlbum.LOCAL_FOLDER", folderName, filePath, mIncludeMediaTypes, mimetype);
	            collections.put(bucketId, c);
	        }
	        else
	        {
	            //utilize the old collection
	            c.incPhotoCnt();
	        }
	
	        c.setFirstItem(fileType, filePath, time, mimetype);
	        c.setContainType(true, fileType);
        }
    }

    /**
     * Function used to add an item into the associated phone storage collection
     * @param collections          all available photo collections
     * @param filePath             item file path
     * @param bucketId             the associated collection's bucket ID
     * @param folderName           the collections' name,(the folder name normally)
     * @param time                 item's modified time
     * @param fileType             media type of the item
     * @param mimetype             item's mime type
    */
    private void addToPhoneStorageCollections(HashMap<String, AlbumCollection> collections, String filePath, String bucketId, String folderName, long time, int fileType, String mimetype)
    {
        // Same as addToLocalCollections except that new collections are tagged as phone storage,
        // which loadDbData relies on to sort them under the phone divider.
        AlbumCollection c = collections.get(bucketId);
        if (mContext != null)
        {
	        if( c == null )
	        {
	            //create new collections
	            c = new AlbumCollection(bucketId, mContext, "com.htc.HTCAlbum.PHONE_STORAGE", folderName, filePath, mIncludeMediaTypes, mimetype);
	            collections.put(bucketId, c);
	        }
	        else
	        {
	            //utilize the old collection
	            c.incPhotoCnt();
	        }
	
	        c.setFirstItem(fileType, filePath, time, mimetype);
	        c.setContainType(true,fileType);
        }
    }

    /**
     * Function used to add an item into the associated smart collection
     * @param type                 type of the smart collection
     * @param collections          all available photo collections
     * @param filePath             item file path
     * @param folderName           the collections' name,(the folder name normally)
     * @param time                 item's modified time
     * @param fileType             media type of the item
     * @param mimetype             item's mime type
    */
    private void addToSmartCollections(String type, HashMap<String, AlbumCollection> collections,
            String filePath, String folderName, long time, int fileType, String mimetype)
    {
        // Smart collections are keyed by their own type string and named with the localized title
        // passed as folderName; unlike folder collections, no file path is given when one is
        // created.
        AlbumCollection c = collections.get(type);
        if (mContext != null)
        {
        	if ( c == null )
	        {
	            //create new collection
	            c = new AlbumCollection(type, mContext, type, folderName, null, mIncludeMediaTypes, mimetype);
	            collections.put(type, c);
	        }
	        else
	        {
	            //utilize the old collection
	            c.incPhotoCnt();
	        }
	
	        c.setFirstItem(fileType, filePath, time, mimetype);
	        c.setContainType(true,fileType);
        }
    }

    //Fields used to implement AlphabetIndexer for the collection ListView
    private AlphabetIndexer mIndexer;
    /**
     * Set by initializeResources, passed to every AlphabetIndexer built here, and cleared by
     * onDestroy.
     */
    private String mAlphabet;
    private String[] mSmartCollection;

	/**
	 * Function used to release adapter resources
	 */
	public synchronized void releaseResources()
	{
		// The released flag is set before joining so the thumbnail loop sees it and exits; bitmaps
		// are recycled only after the join, so the loader is no longer working when they are
		// freed. A second call does nothing until resumeAdapter clears the flag.
		if(!released){
		    released = true;
    		int count = mCollections.size();
    		if( mThumbLoader != null )
    		{
    			try {
    				mThumbLoader.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}

			// Each bitmap is recycled and its reference nulled, so getBitmap must produce a new
			// one after a later resume.
			for(int i=0; i < count; i++)
			{
			    AlbumCollection c = mCollections.get(i);
			    if (c.mBitmap != null) {
			        c.mBitmap.recycle();
			        c.mBitmap = null;
			    }
			}
		}
	}

	public void onDestroy()
	{
		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onDestroy]: Begin");
	
		// Waiting happens only for a task in the RUNNING state; a pending or finished task is just
		// dropped.
		if(mAsyncFileCache != null)
			if(AsyncTask.Status.RUNNING == mAsyncFileCache.getStatus())
			{
				// cancel(true) makes the isCancelled() checks in loadDbDataIntoCollections stop
				// the scan early. get() would throw at once on a cancelled task, so the wait takes
				// the task's lock, which doInBackground holds until it returns.
				mAsyncFileCache.cancel(true);
				try {
					Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onDestroy]: Waits...");
					synchronized (mAsyncFileCache) {}
					Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onDestroy]: Waits ends");
				} catch (Exception e) {
					Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][onDestroy]: " + e.getMessage());
				}
			}

		// Dropping the task here also stops the cancellation checks in any later
		// loadDbDataIntoCollections call.
		mAsyncFileCache = null;
		
		// Stops and joins the thumbnail thread and recycles bitmaps before the list they belong to
		// is cleared.
		if (!released)
			releaseResources();

		if (mCollections != null)
		{
		    mCollections.clear();
		}
		// Clearing the context makes loadDbDataIntoCollections return at once, makes the thumbnail
		// thread stop posting refreshes, and makes a pending onPostExecute2 discard its results.
		mContext = null;
		mResolver = null;
		released = true;
		mIndexer = null;
	    mAlphabet = null;
	
	    if (mSmartCollection != null)
	    {
	        int cnt = mSmartCollection.length;
	        for (int i = 0; i < cnt; i++)
	        {
	            mSmartCollection[i] = null;
	        }
	        mSmartCollection = null;
	    }
		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onDestroy]: End");
	}

    public int getCount()
    {
        // Counts divider entries too, since they are real rows that getView draws.
        return mCollections.size();
    }

    public int getVaildCount()
    {
        // Example: 3 smart entries, 1 phone divider, 2 phone folders, 1 local divider and 4 local
        // folders give a count of 11 and a valid count of 9.
        int size = mCollections.size();
        if(mHavePhoneCollections)
         size--;       
        if(mHaveLocalCollections)
         size--;
        return size;
    }

    public AlbumCollection getItem(int position)
    {
        return mCollections.get(position);
    }

    public long getItemId(int position)
    {
        // Every row reports id 0, so callers have to go by position.
        return 0;
    }

	public int getMediaType()
	{
		return mIncludeMediaTypes;
	}

	@Override
	public boolean isEnabled(int position)
	{
		//which will not be enabled are those items whose mCollections is empty, or the divider items
        boolean bResult = false;
		// Returns false for out-of-range positions, null entries and divider entries, so dividers
		// cannot be tapped.
		if (mCollections == null) return bResult;
		if (mCollections.size() <= position) return bResult;
		AlbumCollection acItem = mCollections.get(position);
		if (acItem == null) return bResult;
		String sItemName = acItem.getName();
		if (sItemName.equals("com.htc.HTCAlbum.DUMMY")) return bResult;
		bResult = true;

		return bResult;
	}

    public View getView(int pos, View convertView, ViewGroup parent)
    {
        View view = null;
        // Returns null for a position outside the list.
        if (pos >= 0 && pos < mCollections.size())
        {
            //retrieve the item on the indicated position
            AlbumCollection c = mCollections.get(pos);

            //if the item should be signed as the divider
            if(c.getName().equals("com.htc.HTCAlbum.DUMMY"))
            {
                CollectionViewHolder viewHolder = null;
                // A recycled view is reused only if its holder has the same section id (2 for
                // dividers, 1 for collections); otherwise a new view of the right kind is inflated
                // and tagged.
                if(convertView == null || ((CollectionViewHolder)convertView.getTag()).getSectId() != 2)
                {
                    convertView = mInflater.inflate(33751122, parent, false);
                    viewHolder = new CollectionViewHolder(convertView, 2, false);
                    convertView.setTag(viewHolder);
                }
                else
                	viewHolder = (CollectionViewHolder)convertView.getTag();

                //set title for the divider
                if (c.getFolderType().equals("com.htc.HTCAlbum.PHONE_STORAGE"))
                	viewHolder.getDivider().setText(R.string.divider_phone_storage);
                if (c.getFolderType().equals("com.htc.HTCAlbum.LOCAL_FOLDER"))
                	viewHolder.getDivider().setText(R.string.divider_external_storage);
                view = convertView;
            }else{
                CollectionViewHolder viewHolder = null;
                if(convertView == null || ((CollectionViewHolder)convertView.getTag()).getSectId() != 1)
                {
                    convertView = mInflater.inflate(33751093, null);
                    viewHolder = new CollectionViewHolder(convertView, 1, true);
                    convertView.setTag(viewHolder);
                }
                else
                	viewHolder = (CollectionViewHolder)convertView.getTag();

                // setAlbumTitle measures the title only when given width 0, and its result is
                // handed back to the collection through setNameString.
                c.setNameString(viewHolder.setAlbumTitle(c.getName(), c.getPhotoCntStr(), c.getNameStrWidth()));

                // The UI thread asks for the bitmap with getBitmap(false) while the loader thread
                // uses getBitmap(true); a null result shows the placeholder drawable.
                if( released == false)
                {
                	Bitmap temp = c.getBitmap(false);
                	if( temp != null )
                	{
                		viewHolder.getAlbumThumb().setImageBitmap(temp);
                	}else {
                		viewHolder.getAlbumThumb().setImageResource(R.drawable.not_reach_list);
                	}
                }

                view = convertView;
            }
        }
        return view;
    }

    public void resumeAdapter()
    {
    	// A running loader is stopped first: released set true ends its loop, and join waits for
    	// it, so two loaders never run at once.
    	if( mThumbLoader != null )
    	{
    	    released = true;
    		try {
    			mThumbLoader.join();
    		} catch (InterruptedException e) {
    		}
    	}

    	// released must be false before start, or the new loop would end at once.
    	released = false;
    	mThumbLoader = new Thread(new Runnable(){
    	
    		@Override
    		public void run()
    		{
                // The loader iterates over its own copy, so a later refill of mCollections on the
                // UI thread does not change this pass.
                ArrayList<AlbumCollection> mSourceCollection = new ArrayList<AlbumCollection>();
                mSourceCollection.addAll(mCollections);
    
        		int nCount = mSourceCollection.size();
    			AlbumCollection acItem = null;
    			// The loop exits as soon as releaseResources, onDestroy or another resumeAdapter
    			// sets released.
    			for(int nIndex=0; nCount > nIndex && !released; nIndex++)
    			{
    				try {
    					acItem = mSourceCollection.get(nIndex);
    					if( acItem == null ) continue;
    				} catch (Exception e1) {
    					Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][run]: Exception: "+ nIndex);
    				}
    
    				if( acItem != null )
    				{
    					// getBitmap(true) is called on this background thread, outside the UI
    					// thread.
    					acItem.getBitmap(true);
    				}
    				
    				// One refresh is posted per collection, and it is skipped while the list is
    				// flinging, so thumbnails loaded during a fling appear at the next refresh.
    				if( mContext != null )
    				mContext.runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						if( mScrollerState != ListView.OnScrollListener.SCROLL_STATE_FLING )
    							notifyDataSetChanged();
    					}
    				});
    			}
       		    mSourceCollection.clear();
    		}
    	});
    	
    	mThumbLoader.setName("collections-thumbloader");
    	mThumbLoader.start();
    }

    public void setScrollingState( int state )
    {
    	// The list's scroll listener is expected to pass its state here; the thumbnail thread
    	// reads it when deciding whether to refresh.
    	mScrollerState = state;
    }

    public int getScrollingState()
    {
    	return mScrollerState;
    }

    /**
     * Function can be used to avoid showing mixed language for the items when re-entering the activity
     * after changing system language.
     */
    public void resetOnConfigurationChanged()
    {
        // Every collection is told to reset, so text built under the previous locale is rebuilt.
        int cnt = mCollections.size();
        for (int i = 0; i < cnt; i++)
        {
            AlbumCollection c = mCollections.get(i);
            c.resetOnConfigurationChanged();
        }
    }

    /**
     * Function used to register an observer to different content providers used in local database, so
     * when the database changes, the observer will be called.
     * @param ctx                  the activity calling the adapter, used to get the content resolver
     * @param observer             the observer registered
     */
    public void registerContentObserver(Context ctx, ContentObserver observer)
    {
        // Registers one observer on each provider that loadDbData would query for this mask, with
        // descendants included, so any change in those sources notifies it.
        ContentResolver resolver = ctx.getContentResolver();
        boolean bSupportPhoneStorage = DeviceStorageManager.isSupportPhoneStorage();
        if ((mIncludeMediaTypes & 1) != 0) {
	        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
	        if( bSupportPhoneStorage ) {
	            resolver.registerContentObserver(DeviceStorageManager.getPhonePhotosUri(), true, observer);
	        }
        }
        if ((mIncludeMediaTypes & 0x10) != 0) {
	        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
	        if( bSupportPhoneStorage ) {
	            resolver.registerContentObserver(DeviceStorageManager.getPhoneVideosUri(), true, observer);
	        }
        }
        if ((mIncludeMediaTypes & 0xe) != 0) {
	        resolver.registerContentObserver(DrmStore.Images.CONTENT_URI, true, observer);
        }
        if ((mIncludeMediaTypes & 0xe0) != 0) {
	        resolver.registerContentObserver(DrmStore.Video.CONTENT_URI, true, observer);
        }
    }

	@Override
	public Object[] getSections()
	{
		// Returns null until an indexer has been built.
		return mIndexer != null ? mIndexer.getSections() : null;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Every position reports section 0.
		return 0;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Builds the indexer on first use if none exists yet, and returns 0 only when there is no
		// list to index.
		if( mIndexer == null )
		{
			if( mCollections == null )
			{
				return 0;
			}
			mIndexer = new AlphabetIndexer(mCollections, mAlphabet, mSmartCollection);
		}
		return mIndexer.indexOf(section);
	}


    /**
     * View holder of the CollectionListView
     * used to store associated item's view objects.
     *
     */
    public static class CollectionViewHolder implements HtcListItemSeparable
    {
        /**
         * Child views are looked up in baseView on first access and cached, so later rows avoid
         * repeated findViewById calls.
         */
        private View baseView = null;
        private ImageView albumThumb = null;
        private TextView albumName = null;
        private TextView albumCount = null;
        private boolean shouldDraw = true;
        private int sectionId = 1;

        /**
         * sectNum is the row kind used by getView's recycle check and by shouldSeparate; draw is
         * returned by shouldDrawOnThis.
         */
        public CollectionViewHolder(View base, int sectNum, boolean draw)
        {
            sectionId = sectNum;
            shouldDraw = draw;
            baseView = base;
        }

        public ImageView getAlbumThumb()
        {
            if (albumThumb == null)
                albumThumb = (ImageView)baseView.findViewById(R.id.hg_grid_thumbnail);
            return albumThumb;
        }

        public TextView getAlbumName()
        {
            if (albumName == null)
                albumName = (TextView)baseView.findViewById(R.id.hg_caption_left);
            return albumName;
        }

        public TextView getAlbumCount()
        {
            // The count view is made visible on its first lookup.
            if (albumCount == null) {
	            albumCount = (TextView)baseView.findViewById(R.id.hg_caption_right);
	            albumCount.setVisibility(View.VISIBLE);
            }
            return albumCount;
        }

        /**
         * With a nonzero width, that width is applied directly. With 0, the budget is window width
         * minus count width, thumbnail size and the resolution buffer; a title wider than that is
         * capped at the budget minus the buffer again. Example: window 480, count 40, thumbnail
         * 100, buffer 20 give budget 320; a 350-wide title is capped at 300 and 300 is returned,
         * while a 200-wide title returns 320.
         */
        public int setAlbumTitle(String name, String count, int nameWidth)
        {
            getAlbumName().setText(name);
            getAlbumCount().setText(count);
            if( nameWidth != 0 )
            {
            	albumName.setMaxWidth(nameWidth);
            }else {
            // The cap is lifted to 2000 before measuring so the title's full natural width is
            // measured, not an earlier row's cap.
            albumName.setMaxWidth(2000);
            // A measure spec of 0 is UNSPECIFIED with size 0, so both views report their natural
            // text width.
            albumName.measure(0, 0);
            albumCount.measure(0, 0);
            int budget = LayoutConstants.WINDOW_DISP_WIDTH - albumCount.getMeasuredWidth() -
            		LayoutConstants.SQR_THUMBNAIL_SIZE - LayoutConstants.MAX_ROW_BUDGET_BUFFER[LayoutConstants.getResolution()];
            int textWidth = albumName.getMeasuredWidth();
            if (textWidth > budget)
            {
                budget = budget - LayoutConstants.MAX_ROW_BUDGET_BUFFER[LayoutConstants.getResolution()];
                albumName.setMaxWidth(budget);
            }
            nameWidth = budget;
            }
            return nameWidth;
        }

        /**
         * Divider rows reuse the left caption view for their text.
         */
        public TextView getDivider()
        {
            return getAlbumName();
        }

        public void setSectionId(int sectNum)
        {
            sectionId = sectNum;
        }

		@Override
		public int getSectId()
		{
			return sectionId;
		}

		@Override
		public boolean shouldDrawOnThis()
		{
			return shouldDraw;
		}

		@Override
		public boolean shouldSeparate(Object arg0) {
            // Rows are separated unless the other object is a holder with the same section id;
            // null or any other type always separates.
            boolean separate = true;
            if (arg0 != null && (arg0 instanceof CollectionViewHolder)) {
                separate = ((CollectionViewHolder) arg0).sectionId != this.sectionId;
            }
            return separate;
		}
    }

    //this asynchronized task is used to load decode/declare file lists needed by the photo collections.
    private class asyncReqAlbumFolderList extends AsyncTask<Integer, Integer, Integer>
    {
    	/**
    	 * mSourceCollection is the list shown when the task started, copied on the UI thread in
    	 * onPreExecute; mTempCollection is the new list that loadDbData builds in the background.
    	 */
    	private ArrayList<AlbumCollection> mSourceCollection = new ArrayList<AlbumCollection>();
    	private ArrayList<AlbumCollection> mTempCollection = new ArrayList<AlbumCollection>();

    	/**
    	 * Read by isThreadScanning; set true at the start of doInBackground and false in
    	 * onPreExecute and onPostExecute2.
    	 */
    	private boolean mIsRunning = false;
    	
    	public boolean isRunning()
    	{
    		return mIsRunning;
    	}

    	@Override
    	protected void onPreExecute()
    	{
    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPreExecute]: Begin");
    		if (mContext != null)
    		{
	    		mIsRunning = false;
	            ((CollectionsActivity) mContext).setProgressCursor(true);
	    		mSourceCollection.addAll(mCollections);
	    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPreExecute]: End");
    		}
    	}

    	@Override
    	protected synchronized Integer doInBackground(Integer... urls) {
    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][asyncReqAlbumFolderList]: doInBackground 1");
    		mIsRunning = true;
    		// Builds the new list into mTempCollection, never into mCollections, so the shown list
    		// changes only on the UI thread in onPostExecute2.
    		loadDbData(mTempCollection);
    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][asyncReqAlbumFolderList]: doInBackground 2");
    		
    		if (mContext != null) 
    		{
    			// The result is posted directly with runOnUiThread instead of through
    			// onPostExecute, so it runs even after cancel(true); onPostExecute2 then relies on
    			// a null mContext to discard the result.
    			mContext.runOnUiThread(new Runnable(){
    				@Override
    				public void run() {
    					onPostExecute2(new Integer(1));
    				}
    			});
    		}
    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][asyncReqAlbumFolderList]: doInBackground 3");
    		return new Integer(1);
    	}

    	protected void onPostExecute2(Integer result)
    	{
    		// Runs on the UI thread. Both temporary lists are cleared on every path so the task
    		// keeps no collections after it ends.
    		Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPostExecute2]: Begin");
    		mIsRunning = false;

    		if( mContext == null)
    		{
    			Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPostExecute2]: cancelled or skipped..." );
          		mSourceCollection.clear();
          		mTempCollection.clear();
    			return;
    		}

    		// The shown list is replaced only when the scan differs from what was shown at start;
    		// otherwise the cached rows stay, and both branches show the activity and hide the
    		// progress cursor.
    		if( isAlbumCollectionDiffers(mTempCollection, mSourceCollection) )
    		{
    		    mCollections.clear();
    		    mCollections.addAll(mTempCollection);

                mSourceCollection.clear();
                mTempCollection.clear();

	            ((CollectionsActivity) mContext).show();
	            ((CollectionsActivity) mContext).setProgressCursor(false);
	            Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPostExecute2]: End");
    		}
    		else {
                Log.d(tag, "[HTCAlbum][AlbumCollectionsAdapter][onPostExecute2]: no change skip...  " );
         		mSourceCollection.clear();
          		mTempCollection.clear();

    			((CollectionsActivity) mContext).show();
	            ((CollectionsActivity) mContext).setProgressCursor(false);
    		}
    	}

		/**
		 * Left empty; the result is applied through onPostExecute2.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
		}
    }

    /**
     * This function is used to check whether the data was changed in the new collections.
     * @param tempCollection1                 the collection newly decoded
     * @param tempCollection2                 the old collection passed in
     * @return                                true if they are different, false otherwise
     */
    public boolean isAlbumCollectionDiffers(ArrayList<AlbumCollection> tempCollection1, ArrayList<AlbumCollection> tempCollection2 )
    {
    	// Compares the two lists position by position, checking name, photo count and first-item
    	// time, and returns true at the first mismatch or on different sizes. Example: old [Camera
    	// 10, A 3] against new [Camera 11, A 3] differs at index 0. The same collections in
    	// another order also count as different.
    	boolean bResult = true;
    	int nCount1 = tempCollection1.size();
    	int nCount2 = tempCollection2.size();

    	if( nCount1 == nCount2 )
    	{
    		for(int nIndex = 0; nCount1 > nIndex; nIndex++)
    		{
    			if( !tempCollection1.get(nIndex).getName().equals(tempCollection2.get(nIndex).getName()) )
    			{
    				Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][isAlbumCollectionDiffers]: name differs");
    				return bResult;
    			}

    			if( tempCollection1.get(nIndex).getPhotoCount() != tempCollection2.get(nIndex).getPhotoCount() )
    			{
    				Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][isAlbumCollectionDiffers]: count differs");
    				return bResult;
    			}

                if ( tempCollection1.get(nIndex).getFirstItemTime() != tempCollection2.get(nIndex).getFirstItemTime() )
                {
    				Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][isAlbumCollectionDiffers]: item time differs");
                	return bResult;
                }
    		}
    		bResult = false;
    	}else {
            Log.w(tag, "[HTCAlbum][AlbumCollectionsAdapter][isAlbumCollectionDiffers]: size differs");
    	}

    	return bResult;
    }
}
