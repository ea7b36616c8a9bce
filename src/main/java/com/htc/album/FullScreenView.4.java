package com.htc.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.widget.EaseOutCubic;
import java.util.ArrayList;
import java.util.Iterator;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {
    static int mScreenW, mScreenH;

    private static int sScrollOffset;

    static final int[] sOrder_adjacents= { 0, 1, -1 };

    private static final int sOrder_Left [] = { 0, -1};
    private static final int sOrder_Right[] = { 0, 1 };
    private static final int sOrder_Current[] = { 0 };

    public static int sZoomBarTouchOffset = 50;
    private static int sPadding = 5;
    private static int sBaseScrollDuration = 1200;

    private static ZoomButtonsController mZoomButtonsController = null;
    protected static int mNewOrientation = -1;

    int mImageLoadOrder[] = sOrder_adjacents;
    int mCurrentPosition = 0;
    int mCurrentDirection = 0; // -1 = left, 1 = right

    private SharedPreferences mPrefs;
    private ScrollHandler mScroller;

    private Paint mDrmMsgPaint = new Paint();

    private boolean mFirst = true;
    private boolean mLayoutComplete = false;
    private boolean mDisableOtionsMenu = false;

    private ImageViewTouch mImageViews[] = new ImageViewTouch[3];

    private Runnable mDeleteRunnable;
    private Runnable mRotateRunnable;

    //physics
    private EaseOutCubic mPhysics = new EaseOutCubic();

    private int mDrmRequestPos = -1;

    private String mCurrentAlbumCatagory;
    //online
    private boolean mIsOnlineAlbum;
    private OnlineDataCenter mDataCenter;
    private Prefetcher mAlbumPrefetch = null;
    private String mAlbumId;

    private CachePhoto mOnlinePhotos[];
    private String mOnlineService;
    private String mOnlineUserName;
    private MenuManager mFullScreenMenu;
    private boolean mLeaveFullScreen = false;
    private boolean mAllowScroll = false;

    private Activity mContext = null;
    private ImageGetter mGetter;
    private ImageManager.IImageList mAllImages;

    private OnlineAlbumTask mOnlineAlbumTask;
    private Bitmap mDrmSmallLock;
    private Bitmap mDrmBigLock;
    private Bitmap mCorruptIndicator;
    private Bitmap mVideoIndicator;
    private Bitmap mLoadingIndicator;

    boolean isReqLoadFullImage = false;

    private HQDecodeThread mHQDecodeTh;
    private PartialDecodeThread mPartialDecodeTh;

    private ArrayList<AlbumImage> mLoadedPosList = new ArrayList<AlbumImage>();

    private ChangeExifToFitRunnable mChangeExifToFitRunnable = new ChangeExifToFitRunnable();
    private PartialDecodeCB mPartialDecodeCB = new PartialDecodeCB();

    private HQDecodeCB mHQDecodeCB = new HQDecodeCB();
    UpdateZoomControlsRunnable mUpdateZoomControlsRunnable = null;

    private CommentFetcher mCommentFetcher = null;

    Runnable mReqLoadFullImage =  new Runnable() {
        @Override
        public void run() {
            startLoadFull(mCurrentPosition);
        }
    };

    /**
     * Returns the slot in mLoadedPosList of the loaded image farthest behind the direction of
     * travel, or -1 when the list is null or empty or there is no direction. The result is a list
     * slot, not an image index.
     */
    private int getFarestPosition(AlbumImage albumImg) {
        int retPos = -1;
        if (mLoadedPosList == null) {
            retPos = -1;
        } else {
            synchronized (mLoadedPosList) {
                // Moving right, the smallest index is farthest behind. For loaded indices [4, 5,
                // 6] this returns the slot holding 4.
                if (mCurrentDirection == 1) {
                    int temp = -1;
                    int farestId = -1;
                    int count = mLoadedPosList.size();
                    // find smallest index
                    for (int i = 0; i < count; i++) {
                        // A value of -1 marks that nothing has been seen yet. Image indices start
                        // at 0, so the first entry always replaces it.
                        if (temp == -1) {
                            temp = mLoadedPosList.get(i).index;
                            retPos = i;
                        } else {
                            farestId = mLoadedPosList.get(i).index;
                            if (farestId < temp) {
                                temp = farestId;
                                retPos = i;
                            }
                        }
                    }
                } else if (mCurrentDirection == -1) {
                    int temp = -1;
                    int farestId = -1;
                    int count = mLoadedPosList.size();
                    // find largest index
                    for (int i = 0; i < count; i++) {
                        if (temp == -1) {
                            temp = mLoadedPosList.get(i).index;
                            retPos = i;
                        } else {
                            farestId = mLoadedPosList.get(i).index;
                            if (farestId > temp) {
                                temp = farestId;
                                retPos = i;
                            }
                        }
                    }
                } else {
                    retPos = -1;
                }
            }
        }
        return retPos;
    }

    /**
     * Does nothing when the index is already loaded or is outside 0..count-1.
     */
    void loadBitmap(int index) {
        if (checkExists(index) == false && index >= 0 && index < mAllImages.getCount()) {
            ImageManager.IImage image = mAllImages.getImageAt(index);

            AlbumImage albumImg = new AlbumImage();
            albumImg.setInfo(image, index);

            String path = image.getDataPath();
            Bitmap b = null;
            if(albumImg.bDrm==false) {
                // The 1x1 bitmap is a placeholder target that LoadImage fills. When the library
                // sets bOtherDecoder instead, the placeholder is recycled below.
                b = Bitmap.createBitmap(1,1, Bitmap.Config.RGB_565);
                ScaladoLib.sInstance().LoadImage(path, albumImg.degree, b, albumImg);
                if(albumImg.bOtherDecoder==false) {
                    albumImg.b = b;
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Reads only the image size, so no pixels are allocated for an image this
                    // decoder path does not keep.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    albumImg.width = opts.outWidth;
                    albumImg.height = opts.outHeight;
                    b.recycle();
                    b=null;
                }
            }else{
                // DRM images never go through LoadImage. They are marked for the other decoder and
                // get no bitmap here.
                albumImg.bOtherDecoder = true;
            }

            save(albumImg);
            // Only a bitmap that is still live is passed on, so recycled placeholders and DRM
            // entries never reach changeExifToFit.
            if(b!=null && b.isRecycled() == false) {
                changeExifToFit(b,index);
            }
        }
    }

    /**
     * View slots 0, 1 and 2 show positions current-1, current and current+1. The bitmap is handed
     * on only when the view showing that index has mbExif set.
     */
    void changeExifToFit(Bitmap b, int index) {
        if(mScroller!=null && mImageViews!=null) {
            if(index==mCurrentPosition && mImageViews[1]!=null && mImageViews[1].mbExif && b !=null && mChangeExifToFitRunnable != null) {
                mChangeExifToFitRunnable.execute(b, index);
            } else if(index==mCurrentPosition+1 && mImageViews[2]!=null && mImageViews[2].mbExif && b!=null && mChangeExifToFitRunnable != null) {
                mChangeExifToFitRunnable.execute(b, index);
            } else if(index==mCurrentPosition-1 && mImageViews[0]!=null && mImageViews[0].mbExif && b!=null && mChangeExifToFitRunnable != null) {
                mChangeExifToFitRunnable.execute(b, index);
            }
        }
    }

    private void makeGetter() {
        mGetter = new ImageGetter();
    }

    public int getCurrPosition() {
        return mCurrentPosition;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        if (mAllowScroll && !mLeaveFullScreen && null != mImageViews && null != mImageViews[1]) {
            mImageViews[1].handleTouchEvent(m);
        }

        super.dispatchTouchEvent(m);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        // While scrolling is not allowed, Back closes the screen directly. Otherwise only key-down
        // events reach the center view.
        if(mAllowScroll == false
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            consumed = true;
        } else if (mAllowScroll && !mLeaveFullScreen && null != mImageViews && null != mImageViews[1]
            && event.getAction() == KeyEvent.ACTION_DOWN) {
            consumed = mImageViews[1].handleKeyEvent(event);
        }
        return consumed;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent m) {
        if (mAllowScroll && !mLeaveFullScreen && null != mImageViews && null != mImageViews[1]) {
            mImageViews[1].handleTrackballEvent(m);
        }

        return true;
    }

    void loadQualityImage(boolean bFull, boolean bHQ) {
        loadFullImage(bFull);
        loadHQImage(bHQ);
    }

    void loadHQImage(boolean load) {
        if(load) {
            mImageViews[1].startDecodeHQ();
        } else {
            mHQDecodeTh.cancel();
        }
    }

    /**
     * isReqLoadFullImage keeps at most one delayed full load posted. The 50 ms delay means a quick
     * reversal can cancel the load before it starts.
     */
    void loadFullImage(boolean load) {
        if(load) {
            if(mHandler!=null && isReqLoadFullImage == false) {
                isReqLoadFullImage = true;
                mHandler.postDelayed(mReqLoadFullImage,50);
            }
        } else {
            if(mHandler!=null && isReqLoadFullImage == true) {
                isReqLoadFullImage = false;
                mHandler.removeCallbacks(mReqLoadFullImage);
            }
        }
    }

    private void animateScrollTo(int xNewScroll, int yNewScroll) {
        mScroller.startScrollTo(xNewScroll, yNewScroll);
    }

    void storeIndex() {
        if (mPrefs != null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putInt("position", mCurrentPosition);
            edit.commit();
        }
    }

    private void computeCurrScreenSize() {
        if ( mContext != null ) {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display  = windowManager.getDefaultDisplay();
            if ( display != null ) {
                mScreenW = display.getWidth();
                mScreenH = display.getHeight();
            }

            ScaladoLib.sInstance().OnConfigChange(mScreenW, mScreenH);
        	// One scroll page is a screen width plus the padding between views. For example, 480
        	// wide gives 485.
        	sScrollOffset = mScreenW + sPadding;
            sZoomBarTouchOffset = 50;

            ImageManager.sScreenWidth = mScreenW;
            ImageManager.sScreenHeight = mScreenH;

            // A square screen leaves the previous duration unchanged.
            if (mScreenW > mScreenH) {
                sBaseScrollDuration = 1500; // Landscape mode
            } else if ( mScreenW < mScreenH) {
                sBaseScrollDuration = 1200; // Portrait mode
            }
        }
    }

    private void setOrientation() {
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("android.intent.extra.screenOrientation")) {
                int orientation = i.getIntExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // The orientation is only set when it differs from the current request.
                if (orientation != mContext.getRequestedOrientation()) {
                    mContext.setRequestedOrientation(orientation);
                }
            } else {
                requestOrientation(mContext, mPrefs);
            }
        }
    }

    private void recalcMatrix() {
        if (null == mImageViews || null == mImageViews[1]) {
            return ;
        }

        ImageViewTouch ivt = mImageViews[1];

        // The full bitmap is preferred. The thumbnail is used only when no live full bitmap
        // exists, and the last argument tells the view which one it got.
        if (ivt.mFullBitmap != null && !ivt.mFullBitmap.isRecycled()) {
            ivt.setImageBitmapResetBase(ivt.mFullBitmap, true, false);
        }
        else if(ivt.mThumbBitmap != null && !ivt.mThumbBitmap.isRecycled()) {
            ivt.setImageBitmapResetBase(ivt.mThumbBitmap, true, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: Begin");
        
        // Get the new orientation through configuration.
        if (null != newConfig) {
            // If newConfig is null, the orientation from the last change is kept, because the
            // field is static.
            mNewOrientation = newConfig.orientation;
        }
        else {
            Log.w("FullScreenView", "newConfig is null!!");
        }
        
        // Screen size and scroll offset must be updated before the center view re-fits its bitmap
        // below.
        computeCurrScreenSize();

        if (Configuration.ORIENTATION_LANDSCAPE == mNewOrientation) {
            Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: ORIENTATION_LANDSCAPE");
        }
        else if (Configuration.ORIENTATION_PORTRAIT == mNewOrientation) {
            Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: ORIENTATION_PORTRAIT");
        }
        else {
            Log.w("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: not supported!");
        }

        if (mImageViews != null && mImageViews[1] != null) {
            mImageViews[1].switchBitmap(0);
        }

        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: End");
    }

    /**
     * Ask orientation manager to select the right orientation
     * depends on the user settings and intent.
     * 
     * @param activity The current displaying activity.
     * @param prefs user settings
     */
    static void requestOrientation(Activity activity, SharedPreferences prefs) {
        requestOrientation(activity, prefs, false);
    }

    private static void requestOrientation (Activity activity, SharedPreferences prefs, boolean ignoreIntentExtra) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][requestOrientation]: Begin");
        // -1 means no saved preference, which falls back to SCREEN_ORIENTATION_USER. An
        // orientation extra in the intent overrides both unless ignoreIntentExtra is set.
        int defaultOrientation = prefs.getInt("nuorientation", -1);

        defaultOrientation = (-1 == defaultOrientation) ? ActivityInfo.SCREEN_ORIENTATION_USER : defaultOrientation;
        if (!ignoreIntentExtra) {
            defaultOrientation = activity.getIntent().getIntExtra("android.intent.extra.screenOrientation", defaultOrientation);
        }

        activity.setRequestedOrientation(defaultOrientation);
    }

    private void orientationChangeAnimation() {
    	
    }
    
    /**
     * Does nothing until layout has completed. The direction is worked out before mCurrentPosition
     * is overwritten: -1 when moving to a lower position, 1 for a higher one, 0 for the same.
     */
    void setImage(final int pos, boolean bAnimation) {
        if (mLayoutComplete) {
            int direction = 0; // no movement

            if (mCurrentPosition > pos) direction = -1; // left
            else if (mCurrentPosition < pos) direction = 1; // right

            //DRM
            resetDrmState();

            mCurrentDirection = direction;
            mCurrentPosition = pos;

            int count = 0;
            if (mIsOnlineAlbum) {
                count = getPhotosCountOnline();
            } else {
                if (mAllImages != null) {
                    count = mAllImages.getCount();
                    // An empty local list closes the screen. finish is posted rather than called,
                    // so it runs after this call returns.
                    if (count <= 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                return;
                            }
                        });
                        return;
                    }
                }
            }
            if (mImageViews != null){
            	for (ImageViewTouch v : mImageViews) {
            		// If any of the three views is missing, nothing is updated.
            		if ( v == null) return;
            		v.disableDrawing = false;
            	}
            	
            	long dt = System.currentTimeMillis();
                if (!mFirst) {
            	switch (direction) {
	            	case 0: // same frame
	                        // At the first or last position there is no neighbour, so that side's
	                        // view is emptied and not drawn.
	                        if (pos <= 0) {
	                            mImageViews[0].recycleBitmaps();
	                            mImageViews[0].disableDrawing = true;
	                        }

	                        if (pos >= count-1) {
	                            mImageViews[2].recycleBitmaps();
	                            mImageViews[2].disableDrawing = true;
	                        }
	                        // The load order holds offsets from pos. Staying put reloads only the
	                        // current image.
	                        mImageLoadOrder = sOrder_Current;
	                        break;
	                    
	                case -1:
	                	// Moving left shifts the three views one slot right. Only pos and pos-1
	                	// then need loading.
	                	mImageViews[2].copyFrom(mImageViews[1]); // save.
	                    mImageViews[1].copyFrom(mImageViews[0]);
	                    mImageLoadOrder = sOrder_Left;
	
	                    if (pos <= 0) {
	                        mImageViews[0].recycleBitmaps();
	                        mImageViews[0].disableDrawing = true;
	                    }	                    	
	                    break;
	                    
	                case 1:
	                    // Moving right shifts the three views one slot left. Only pos and pos+1
	                    // then need loading.
	                    mImageViews[0].copyFrom(mImageViews[1]); // save.
	                    mImageViews[1].copyFrom(mImageViews[2]);
	                    mImageLoadOrder = sOrder_Right;
	
	                    if (pos >= count-1) {
	                        mImageViews[2].recycleBitmaps();
	                        mImageViews[2].disableDrawing = true;
	                    }
	                    break;
	                    
	                default:
	                    break;
	            }
                }
                else
                {
                    // The first display has nothing to shift, so pos, pos+1 and pos-1 are all
                    // loaded.
                    mImageLoadOrder = sOrder_adjacents;
                    if (pos <= 0) {
                        mImageViews[0].recycleBitmaps();
                        mImageViews[0].disableDrawing = true;
                    }
                    if (pos >= count - 1) {
                        mImageViews[2].recycleBitmaps();
                        mImageViews[2].disableDrawing = true;
                    }
                }
                dt = System.currentTimeMillis();
                for (   ImageViewTouch v : mImageViews ) {
                	v.mIsZooming = false;
                }
	            scrollToView(direction, bAnimation);
                // A full-size bitmap is requested only for the position that asked for DRM
                // content.
                if (pos == mDrmRequestPos) {
                    if (null != mGetter)
                        mGetter.mLoadFullBitmap = true;
                } else {
                    if (null != mGetter)
                        mGetter.mLoadFullBitmap = false;
                }
                isReqLoadFullImage = false;
                if (null != mGetter) {
                    mGetter.setPosition(pos, cb);
                }
            }
        }
    }

    private void scrollToView(int direction, boolean bAnimation) {
        int toX = 0;
        int toY = 0;
        int fromX;
        int fromY;
        int w = mImageViews[1].getWidth();
        int h = mImageViews[1].getHeight();

        // The target is the center view: one view width plus padding. For w=480 that is 485.
        toX = w + sPadding;

        if (mFirst || direction == 0) {
            fromY = 0;
            fromX = toX;
        } else
        {
            // The views were just shifted by one slot, so the start point is moved by one page in
            // the opposite direction. This keeps the same picture on screen as the animation
            // starts. For example, with w=480 and a right move from scrollX 970, the animation
            // starts at 485.
            if (direction == -1) {
                fromX = sPadding + w + mScroller.getScrollX();
            } else {
                fromX = mScroller.getScrollX() - (sPadding + w);
            }
            fromY = 0;
        }

        toY = 0;
        
    	// With no direction the scroll position is left as it is.
    	if (direction != 0){
            if(bAnimation) {
                mScroller.startScroll(fromX, fromY, toX, toY, getScrollDuration(w, h), mPhysics);
            } else {
                mScroller.scrollTo(toX, toY);
            }
    	}
    }

    private int getScrollDuration(int w, int h) {
        int duration = sBaseScrollDuration;

        // A view wider than tall takes 1.5 times the base duration: 1500 gives 2250 and 1200 gives
        // 1800.
        if (w > h) {
            duration = sBaseScrollDuration * 3 / 2;    
        }

        return duration; 
    }

    public void pausePrefetcher() {
        if (null != mAlbumPrefetch) {
            mAlbumPrefetch.pausePrefetch();
        }
    }

    public void resumePrefetcher(){
        if (null != mAlbumPrefetch) {
            mAlbumPrefetch.resumePrefetch();
        }
    }

    public void resumePrefetcherAtPos(int position){
        if (null != mAlbumPrefetch) {
            mAlbumPrefetch.resumePrefetch();
            mAlbumPrefetch.get(position);
        }
    }

    public void stopPrefetcher(){
        if (null != mAlbumPrefetch) {
            mAlbumPrefetch.stopPrefetch();
        }
    }

    /**
     * Decode threads and the prefetcher are signalled to stop first and joined later, so they can
     * wind down while the other cleanup runs. Handler callbacks are removed before mHandler is
     * cleared at the end.
     */
    public void release(){
        if (null != mAlbumPrefetch) {
            mAlbumPrefetch.preStopPrefetch();
        }
        if (mHQDecodeTh != null) {
            mHandler.removeCallbacks(mHQDecodeCB);
            mHQDecodeTh.preStop();
        }
        if (mPartialDecodeTh != null) {
            mHandler.removeCallbacks(mPartialDecodeCB);
            mPartialDecodeTh.exit();        
        }
        if (mGetter != null) {
            mGetter.setFinishWithoutNotify();
            mGetter.cancelCurrent();
        }

        raiseDestroyedThreadPriority();
        // The position is saved while mPrefs is still set. It is cleared further down.
        storeIndex();

        mCurrentAlbumCatagory = null;
        mDrmRequestPos = -1;
        if (mDeleteRunnable != null) mHandler.removeCallbacks(mDeleteRunnable);
        if (mRotateRunnable != null) mHandler.removeCallbacks(mRotateRunnable);
        if (mFullScreenMenu != null) {
            mFullScreenMenu.onDestroy();
            mFullScreenMenu = null;
        }        

        if (mAllImages != null) {
            if (mAllImages instanceof ImageManager.SingleImageList) {
                mAllImages.deactivate();
            }
        }

        removeRunnable();

        DrmManager.onEnd();

        if (null != mOnlineAlbumTask) {
            mDataCenter.cancelAllDL(mOnlineAlbumTask);
        }
        
        if ( mGetter != null ) {
        	mGetter.cancelCurrent();        	
        	mGetter.stop();
        	mGetter = null;
        }

        if (mPartialDecodeTh != null) {
            try {
                // The thread is joined before its callback is dropped, so the thread no longer
                // runs when the field becomes null.
                mPartialDecodeTh.join();
            } catch (InterruptedException e) {}
            mPartialDecodeTh = null;
            mPartialDecodeCB = null;
        }

        if (mHQDecodeTh != null) {
            try {
                mHQDecodeTh.join();
            } catch (InterruptedException e) {}
            mHQDecodeTh.exit();
            mHandler.removeCallbacks(mHQDecodeCB);
            mHQDecodeTh = null;
            mHQDecodeCB = null;
        }

        if(mCommentFetcher != null) {
            mCommentFetcher.cancel();
            mCommentFetcher = null;
        }
        
        if ( mChangeExifToFitRunnable != null ) {
            mHandler.removeCallbacks(mChangeExifToFitRunnable);
            mChangeExifToFitRunnable = null;
        }

        if (null != mAlbumPrefetch) {
            stopPrefetcher();
            mAlbumPrefetch = null;
        }
        
        if ( mZoomButtonsController != null ) {
        	mZoomButtonsController.setVisible(false);
        	mZoomButtonsController = null;
        }

        if (mScroller != null) {
            mScroller.release();
            mScroller = null;
        }
        if (mImageViews != null) {
            // All three views must exist here, because release is called on each one without a
            // null check.
            mImageViews[1].release();
            mImageViews[0].release();
            mImageViews[2].release();
            mImageViews = null;
        }
        if (mPrefs != null) {
            mPrefs = null;
        }
        if (mDrmMsgPaint != null) {
            mDrmMsgPaint = null;
        }
        if( mVideoIndicator != null ) {
            mVideoIndicator.recycle();
            mVideoIndicator = null;
        }
        if( mLoadingIndicator != null ) {
            mLoadingIndicator.recycle();
            mLoadingIndicator = null;
        }
        if( mDrmBigLock != null ){
            mDrmBigLock.recycle();
            mDrmBigLock = null;
        }
        if( mCorruptIndicator != null ){
            mCorruptIndicator.recycle();
            mCorruptIndicator = null;
        }
        if( mDrmSmallLock != null ){
            mDrmSmallLock.recycle();
            mDrmSmallLock = null;
        }
        // Each loaded image is released before the native library is released below.
        if (mLoadedPosList != null) {
            AlbumImage albumImg = null;
            Iterator<AlbumImage> itr = mLoadedPosList.iterator();
            while (itr.hasNext()) {
                albumImg = itr.next();
                albumImg.release();
            }
            mLoadedPosList.clear();
            mLoadedPosList = null;
        }
        
        ScaladoLib.sInstance().Release();

        if (null != mOnlineService) {
            mOnlineService = null;
        }
        if (null != mOnlineUserName) {
            mOnlineUserName = null;
        }
        
        if (null != mDataCenter) {
        	mDataCenter.unregisterThumbCB(mAlbumId, mOnlineAlbumTask);        
        	mDataCenter = null;
        }
        if(null != mOnlineAlbumTask) {
            mOnlineAlbumTask = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }

        if (mContext != null) {
            mContext = null;
        }
        
        System.gc();
    }
    
    private void removeRunnable()
    {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateZoomControlsRunnable);
        }
    }
    
    public void setDisableOptionsMenu(boolean bIsDisable) {
        mDisableOtionsMenu = bIsDisable;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu, boolean createNewMenu, boolean bViewLocalPhoto) {

        // Returning false reports the menu as not prepared while it is disabled.
        if ( true == mDisableOtionsMenu ) {
            return false;
        }

        if (mIsOnlineAlbum) {
            Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onPrepareOptionsMenu]: online!");
            mFullScreenMenu.createOnlinePhotoMenu(menu, mOnlinePhotos, mCurrentPosition, 2048, 0);
        } else {
            Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onPrepareOptionsMenu]: local!");
            ImageManager.IImage curImage = mAllImages.getImageAt(mCurrentPosition);
            createMenu(curImage, menu);
        }
        return true;
    }
}
