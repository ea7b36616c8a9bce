package com.htc.album;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.GIFImageParser;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.widget.EaseOutCubic;
import java.util.ArrayList;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {
    /**
     * Callback used by the image getter. offset is relative to pos and is used as offset + 1 to
     * index mImageViews, so it must stay within -1..1.
     */
    interface ImageGetterCallback {
        boolean wantsThumbnail(int pos, int offset);
        boolean wantsFullImage(int pos, int offset);
        int fullImageSizeToUse(int pos, int offset);
        int[] loadOrder();
        void imageLoaded(int pos, int offset, Bitmap bitmap,
                                    boolean isThumb,
                                    boolean isCorrupt, boolean isExif, AlbumImage albumImg);
        void drmImageLoaded(int pos, int offset, Bitmap bitmap, boolean isThumb, AlbumImage albumImg);
        void onlineImageLoaded(int pos, int offset, Bitmap bitmap, boolean isThumb, short nIndicatorState, AlbumImage albumImg);
        void completed(boolean wasCanceled);
    }

    static final int DIR_LEFT = -1;
    static final int DIR_RETAIN = 0;
    static final int DIR_RIGHT = 1;
    static final int sOnlineThumbBitmapDownloaded = 1;
    static final int sOnlineFullBitmapDownloaded = 2;
    /**
     * Default load order: the current image first, then the one to the right, then the one to the
     * left.
     */
    static final int sOrder_adjacents[] = { 0, 1, -1 };
    static final String TAG = "FullScreenView";
    static int mScreenW, mScreenH;
    protected static final int DURATION = 1000;

    public static final float SMART_ZOOM_DURATION = 600;
    private static final String MEDIA_PROVIDER_AUTH = "media";
    private static final String DRM_PROVIDER_AUTH = "drm";
    private static final String GMAIL_PROVIDER_AUTH = "gmail-ls";
    private static final String URI_SCHEMA = "content";
    private static final int sAllowStartScrollImage = 10001;
    private static int sPadding = 5;
    private static final boolean sEnablePanning = true;
    /**
     * Always false: the false literal wins whatever sEnablePanning holds.
     */
    private static final boolean sUseBounce = (false && sEnablePanning);
    private static boolean mUseBestFit;
    /**
     * Computed once at class load from the initial sPadding, so 5 * 2 = 10; later changes to
     * sPadding do not affect it.
     */
    private static final int sHysteresis = sPadding * 2;
    private static int sBaseScrollDuration = 1200;
    private static int sScrollOffset;
    private static final int sOrder_Left[] = { 0, -1 };
    private static final int sOrder_Right[] = { 0, 1 };
    private static final int sOrder_Current[] = { 0 };
    private static final boolean sEnableMultiTouch = true;
    private static final int sDefaultReusedBmpCount = 3;
    protected static final int IMAGE_VIEW_SIZE = LayoutConstants.NON_HQ_BIG_IMAGE_SIZE;
    public static int sZoomBarTouchOffset = 50;
    private static final long ZOOM_BUTTONS_DISMISS_DURATION = 3000;
    /**
     * Static, so one controller is shared by every instance of this view.
     */
    private static ZoomButtonsController mZoomButtonsController = null;
    protected static final long ZOOM_BUTTON_UPDATE_UI_DURATION = 750; //ms
    protected static int mNewOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private static GIFImageParser sGIFParser = new GIFImageParser();
    static long sPreviousUpTime = 0L;
    static int sEventGap = 450;
    static boolean sDownConfirm = false;
    static boolean sCheckScroll = true;
    public static double mLastRatio = 1.0;

    int[] mImageLoadOrder = sOrder_adjacents;
    int mCurrentPosition = 0;
    int mCurrentDirection = DIR_RETAIN;
    private boolean mFirst = true;
    private boolean mLayoutComplete = false;
    private boolean mDisableOtionsMenu = false;

    private static final int sCacheSize = 7;
    private static final int sReuseBitmapCacheSize = 12;
    private static final int sOnlineCacheSize = 21;
    private static int sNeedLoadCacheBeforeScroll = 4;
    /**
     * Index 0 holds the left neighbour, 1 the current image and 2 the right neighbour, matching
     * offsets -1, 0 and 1.
     */
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];

    private int mDrmRequestPos = -1;

    private String mAlbumId;
    private int mLatestPrefetchLeftPos;
    private int mLatestPrefetchRightPos;
    private ImageManager.IImageList mAllImages;
    private Activity mContext;
    private String mCurrentAlbumCatagory;
    private boolean mViewSingleImage;
    private MenuManager mFullScreenMenu;
    protected int mLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private boolean mIsFromOutSideAp = false;
    private boolean mIsOnlineAlbum;
    private OnlineAlbumTask mOnlineAlbumTask;
    private OnlineDataCenter mDataCenter;
    private CachePhoto[] mOnlinePhotos;
    private String mOnlineService;
    private String mOnlineUserName;
    private Prefetcher mAlbumPrefetch = null;
    private Bitmap mDrmBigLock;
    private Bitmap mDrmSmallLock;
    private Bitmap mCorruptIndicator;
    private Bitmap mVideoIndicator;
    private Bitmap mLoadingIndicator;
    private int mDrmTapViewLandscapeX;
    private int mDrmTapViewPortraitX;
    private Object[] mDrmTapToViewMsgLandscape;
    private Object[] mDrmTapToViewMsgPortrait;
    private boolean mLeaveFullScreen = false;
    private boolean mAllowScroll = false;
    private boolean mbStartImageGetter = false;
    boolean isReqLoadFullImage = false;
    private boolean mChangePrefetchToLow = false;
    private ArrayList<AlbumImage> mLoadedPosList = new ArrayList<AlbumImage>();
    private ChangeExifToFitRunnable mChangeExifToFitRunnable = new ChangeExifToFitRunnable();
    private ScrollHandler mScroller;

    PhotoJob mLocalAlbumTask = new PhotoJob() {
        @Override
        public void load(final int pos) {
            if (mAllImages != null) {
                loadBitmap(pos);
            }

            // Records how far prefetch has reached on each side; a load at the current position
            // updates neither bound.
            if (pos > mCurrentPosition) {
                mLatestPrefetchRightPos = pos;
            } else if (pos < mCurrentPosition) {
                mLatestPrefetchLeftPos = pos;
            }
        }

        @Override
        public void remove(int pos) {
        }
    };

    private ImageGetter mGetter;
    private HQDecodeThread mHQDecodeTh;
    private Runnable mDeleteRunnable;
    private Runnable mRotateRunnable;
    ImageGetterCallback mImageGetterCallBackInst = null;
    private PartialDecodeThread mPartialDecodeTh;
    private PartialDecodeCB mPartialDecodeCB = new PartialDecodeCB();
    private HQDecodeCB mHQDecodeCB = new HQDecodeCB();

    class PartialDecodeCB implements Runnable {
        Bitmap b;

        /**
         * Hands the bitmap to mHandler's thread, because the view may only be touched there. Only
         * the last bitmap stored in b is applied when the runnable runs.
         */
        public void execute(Bitmap bitmap) {
            b = bitmap;
            if (mHandler != null) {
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            if (mImageViews != null && mImageViews[1] != null) {
                mImageViews[1].setPartialDecodeBitmap(b);
            }
        }
    }

    class HQDecodeCB implements Runnable {
        Bitmap b;

        public void execute(Bitmap bitmap) {
            b = bitmap;
            if (mHandler != null) {
                // Drops any pending run first, so only one application of the latest bitmap stays
                // queued.
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            // The high-quality bitmap is applied only while zoomed past 1x and the ZOOM flag is
            // clear; otherwise the decode thread is cancelled.
            if ((mImageViews != null && mImageViews[1] != null && mImageViews[1].getScale() > 1) && !ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                mImageViews[1].setHQBitmap(b);
            } else if (mHQDecodeTh != null) {
                mHQDecodeTh.cancel();
            }
        }
    }

    private EaseOutCubic mPhysics = new EaseOutCubic();
    private Paint mDrmMsgPaint = new Paint();
    private boolean mIsGmailPreview = false;
    private Handler mMainActivityHandler;
    private SharedPreferences mPrefs;

    private static final int MSG_UPDATE_COMMENT_COUNT = 2345;
    private static final int MSG_UPDATE_PHOTO_DESCRIPTION = 2346;

    private CommentFetcher mCommentFetcher = null;
    private boolean mCancelImgViewTouchClick = false;

    private DrmManager.OnRenewRightListener mRenewRightListener = new DrmManager.OnRenewRightListener() {
        @Override
        public void onAbort() {
            if (mIsFromOutSideAp) {
                mContext.finish();
            }
        }

        @Override
        public void onRenewRight() {
            if (mIsFromOutSideAp) {
                final Uri uri = mContext.getIntent().getData();
                if (uri != null) {
                    // The query is stripped so the intent URI can match an entry in the list. If
                    // it is not found, the first image is shown.
                    Uri parsedUri = uri.buildUpon().query(null).build();
                    mCurrentPosition = findPositionInList(parsedUri, mAllImages);
                    if (mCurrentPosition < 0) {
                        mCurrentPosition = 0;
                    }
                }
            }
            // mAllImages must be non-null here; there is no check.
            ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
            if (null != image && image.isDrm()) {
                ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
                checkDrmProcess((ImageManager.DrmMedia) image, mCurrentPosition);
            }
            // Only when opened from inside the app: clears the pending DRM request and plays the
            // content at the screen centre.
            if (!mIsFromOutSideAp && mImageViews[1] != null) {
                mDrmRequestPos = -1;
                mImageViews[1].playContent(mScreenW / 2, mScreenH / 2);
            }
        }
    };

    UpdateZoomControlsRunnable mUpdateZoomControlsRunnable = null;
    /**
     * Built without an explicit Looper, so it runs on the thread that constructs this view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == sOnlineThumbBitmapDownloaded) {
                // Download notices carry the position in arg1 and are ignored unless it is still
                // the image on screen.
                if (msg.arg1 == mCurrentPosition && mGetter != null) {
                    mGetter.setPosition(msg.arg1, cb);
                }
            } else if (msg.what == sAllowStartScrollImage) {
                mAllowScroll = true;
            } else if (msg.what == sOnlineFullBitmapDownloaded) {
                if (msg.arg1 == mCurrentPosition && mGetter != null) {
                    // Must be set before setPosition so that this pass loads the full bitmap.
                    mGetter.mLoadFullBitmap = true;
                    mGetter.setPosition(msg.arg1, cb);
                }
            } else if (msg.what == MSG_UPDATE_COMMENT_COUNT) {
                int pos = msg.arg1;
                int count = msg.arg2;
                View v = FullScreenView.this.findViewById(R.id.commentbar);

                // Counts that arrive after the user has moved to another image are discarded.
                if (pos == mCurrentPosition) {
                    if (v != null && v.getVisibility() == View.VISIBLE) {
                        TextView tv = (TextView) FullScreenView.this.findViewById(R.id.count);
                        if (tv != null) {
                            tv.setText(Integer.valueOf(count).toString());
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (msg.what == MSG_UPDATE_PHOTO_DESCRIPTION) {
                int pos = msg.arg1;
                View v = FullScreenView.this.findViewById(R.id.commentbar);

                if (pos == mCurrentPosition && v != null && v.getVisibility() == View.VISIBLE
                        && mPrefs != null && !ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                    fetchCommentTitle();
                    showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                }
            }
        }
    };

    class UpdateZoomControlsRunnable implements Runnable {
        private long mDismiss = 0;

        @Override
        public void run() {
            if (mZoomButtonsController != null) {
                updateZoomButtonsEnabled();
                if ((mImageViews[1] != null) && (mImageViews[1].getScale() <= 1.0f)) {
                    if (mZoomButtonsController.isVisible()) {
                        // Each tick adds 750 ms while the buttons are visible at or below 1x.
                        // After 3000 / 750 = 4 ticks they are hidden. Zooming in restarts the
                        // count.
                        mDismiss = mDismiss + ZOOM_BUTTON_UPDATE_UI_DURATION;
                        if (mDismiss >= ZOOM_BUTTONS_DISMISS_DURATION) {
                            mZoomButtonsController.setVisible(false);
                            mDismiss = 0;
                        }
                    }
                } else {
                    mDismiss = 0;
                }
            }
            // Reschedules itself every 750 ms for as long as mHandler exists.
            if (mHandler != null) {
                mHandler.postDelayed(this, ZOOM_BUTTON_UPDATE_UI_DURATION);
            }
        }

        void resetDismissTimer() {
            mDismiss = 0;
        }
    }

    private DrmManager.OnDrmItemClickListener mDrmClickListener = new DrmManager.OnDrmItemClickListener() {
        @Override
        public void onDrmItemClick(int type) {
            // Type 0 loads the current DRM image. An animated GIF goes to the GIF player.
            // Otherwise mDrmRequestPos is set so that wantsFullImage lets the full decode through.
            if (type == 0) {
                if (mAllImages != null) {
                    ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
                    if (image != null && image.isDrm()) {
                        String mime = image.getMimeType();
                        if (mime != null && mime.equals("image/gif") && ((ImageManager.DrmMedia) image).getFrameCount() > 1) {
                            changeToGifPlayer(image, true);
                        } else {
                            mDrmRequestPos = mCurrentPosition;
                            startLoadFull(mCurrentPosition);
                        }
                    }
                }
            } else if (type == 1) {
                // Type 1 has no null check on mAllImages.
                changeToVideoView(mAllImages.getImageAt(mCurrentPosition));
            }
        }

        @Override
        public boolean onCancel() {
            return true;
        }
    };

    Runnable mReqLoadFullImage = new Runnable() {
        @Override
        public void run() {
            startLoadFull(mCurrentPosition);
        }
    };

    ImageGetterCallback cb = new ImageGetterCallback() {
        // Set once the main activity has been told the first image is shown
        private boolean mAniDisapper = false;

        @Override
        public void completed(boolean wasCanceled) {
            // Runs whether or not loading was cancelled.
            mImageViews[1].setFocusableInTouchMode(true);
            mImageViews[1].requestFocus();
        }

        @Override
        public boolean wantsThumbnail(int pos, int offset) {
            // Online albums always take thumbnails here and never full images; full bitmaps arrive
            // through onlineImageLoaded instead.
            if (mIsOnlineAlbum) {
                return true;
            }
            ImageViewTouch ivt = mImageViews[offset + 1];
            return ivt.mThumbBitmap == null || ivt.mThumbBitmap.isRecycled();
        }

        @Override
        public boolean wantsFullImage(int pos, int offset) {
            if (mIsOnlineAlbum) {
                return false;
            }
            // Only the centre view ever gets a full image.
            if (offset != 0) {
                return false;
            }
            ImageViewTouch ivt = mImageViews[offset + 1];
            String mimeType = mAllImages.getImageAt(pos).getMimeType();
            ImageManager.IImage image = mAllImages.getImageAt(pos);
            if (image.isDrm()) {
                if (mimeType != null && (mimeType.startsWith("video") || mimeType.equals("image/gif"))
                        && ((ImageManager.DrmMedia) image).getFrameCount() > 1) {
                    return false;
                }
                // A DRM image is decoded in full only if its DRM type is not 1 and this position
                // was explicitly requested through the DRM click listener.
                if (((ImageManager.DrmMedia) image).getDrmType() == 1 || mDrmRequestPos != pos) {
                    return false;
                }
            } else {
                if (mimeType != null && (mimeType.startsWith("video") || mimeType.equals("image/gif"))) {
                    return false;
                }
                // Skipped when the view already shows a non-thumbnail bitmap, to avoid a second
                // decode.
                if (ivt.mBitmapDisplayed != null && !ivt.mBitmapIsThumbnail) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int fullImageSizeToUse(int pos, int offset) {
            return IMAGE_VIEW_SIZE;
        }

        @Override
        public int[] loadOrder() {
            return mImageLoadOrder;
        }

        @Override
        public void imageLoaded(int pos, int offset, Bitmap bitmap, boolean isThumb, boolean isCorrupt, boolean isExif,
                AlbumImage albumImg) {
            // A full image for the centre view is dropped while it is at exactly 1x or the ZOOM
            // flag is set.
            if (offset == 0 && !isThumb && (mImageViews[1].getScale() == 1.0f
                    || ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM))) {
                Log.d(TAG, "drop full image.");
                return;
            }
            ImageViewTouch ivt = mImageViews[offset + 1];
            // Index of the image shown in this view; for example, pos 4 with offset -1 is image 3
            // in the left view.
            int imageNumber = pos + offset;
            if (isThumb) {
                int width;
                int height;
                if (albumImg == null) {
                    ImageManager.IImage image = mAllImages.getImageAt(imageNumber);
                    if (image != null) {
                        width = image.getWidth();
                        height = image.getHeight();
                        // If the stored size is missing or not positive, the size of the decoded
                        // bitmap is used, provided it is still usable.
                        if ((width <= 0 || height <= 0) && bitmap != null && !bitmap.isRecycled()) {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        }
                        ivt.setImageInfo(image.getMimeType(), imageNumber, width, height, isCorrupt, isExif, albumImg);
                    }
                } else {
                    width = albumImg.width;
                    height = albumImg.height;
                    if ((width <= 0 || height <= 0) && bitmap != null && !bitmap.isRecycled()) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    ivt.setImageInfo(albumImg.mime, imageNumber, width, height, isCorrupt, isExif, albumImg);
                }
            }
            ivt.setImageBitmapResetBase(bitmap, isThumb, isThumb);
            // Scrolling is enabled 500 ms after an image lands. mAllowScroll starts out false.
            mHandler.sendEmptyMessageDelayed(sAllowStartScrollImage, 500L);
            // Notifies the main activity only once, on the first image loaded.
            if (!mAniDisapper && mMainActivityHandler != null) {
                mAniDisapper = true;
                mMainActivityHandler.sendEmptyMessage(10001);
            }
        }

        @Override
        public void drmImageLoaded(int pos, int offset, Bitmap bitmap, boolean isDrmThumb, AlbumImage albumImg) {
            ImageViewTouch ivt = mImageViews[offset + 1];
            ImageManager.IImage image = mAllImages.getImageAt(pos + offset);
            String mimeType = image.getMimeType();
            // Without a bitmap, the size stored for the image is used.
            if (bitmap == null) {
                ivt.setImageInfo(mimeType, pos + offset, image.getWidth(), image.getHeight(), false, false, albumImg);
            } else {
                ivt.setImageInfo(mimeType, pos + offset, bitmap.getWidth(), bitmap.getHeight(), false, false, albumImg);
            }
            if (albumImg == null) {
                // If the image is not DrmMedia, these defaults are used: type 1 and no frames.
                int drmType = 1;
                int frameCount = 0;
                if (image instanceof ImageManager.DrmMedia) {
                    drmType = ((ImageManager.DrmMedia) image).getDrmType();
                    frameCount = ((ImageManager.DrmMedia) image).getFrameCount();
                }
                ivt.setDrmInfo(true, drmType, bitmap == null, isDrmThumb, frameCount);
            } else {
                ivt.setDrmInfo(true, albumImg.drmType, bitmap == null, isDrmThumb, albumImg.gifFrame);
            }
            ivt.setImageBitmapResetBase(bitmap, false, isDrmThumb);
            mHandler.sendEmptyMessageDelayed(sAllowStartScrollImage, 500L);
            if (!mAniDisapper && mMainActivityHandler != null) {
                mAniDisapper = true;
                mMainActivityHandler.sendEmptyMessage(10001);
            }
            // Clears any pending single tap on all three views after a DRM image is loaded.
            if (mImageViews != null) {
                if (mImageViews[0] != null) {
                    mImageViews[0].mSingleTapUp = false;
                }
                if (mImageViews[1] != null) {
                    mImageViews[1].mSingleTapUp = false;
                }
                if (mImageViews[2] != null) {
                    mImageViews[2].mSingleTapUp = false;
                }
            }
        }

        @Override
        public void onlineImageLoaded(int pos, int offset, Bitmap bitmap, boolean isThumb, short nIndicatorState,
                AlbumImage albumImg) {
            ImageViewTouch ivt = mImageViews[offset + 1];
            if (ivt != null) {
                int width = 0;
                int height = 0;
                if (bitmap != null) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                // Online images are always reported as JPEG. The size is 0 x 0 when no bitmap
                // arrived.
                ivt.setImageInfo("image/jpeg", pos + offset, width, height, false, false, null);
                ivt.setOnlineIndicator(nIndicatorState);
                // The second argument is true for every indicator state except 8.
                ivt.setImageBitmapResetBase(bitmap, nIndicatorState != 8, isThumb);
                mHandler.sendEmptyMessageDelayed(sAllowStartScrollImage, 500L);
            }
        }
    };

    public FullScreenView(Activity context) {
        super(context);
        // This constructor marks the view as launched from outside the app. It is the only
        // constructor that starts prefetch immediately.
        mIsFromOutSideAp = true;
        initLocalPhoto(context, null, null, null, null);
        startPrefetch();
    }

    public FullScreenView(Activity context, Bundle extrasforOnline, Handler mainActivityHandler, int currentPosition) {
        super(context);
        // Online mode cannot start without its information bundle.
        if (null == extrasforOnline) {
            throw new IllegalArgumentException("online information bundle didn't assign");
        }

        mCurrentPosition = currentPosition;
        initOnLinePhoto(context, extrasforOnline, mainActivityHandler);
    }

    public FullScreenView(Activity context, ImageManager.IImageList allImages, Handler mainActivityHandler, String catagory, Uri uri, AlbumImage ai) {
        super(context);
        // A null image is ignored; otherwise it is recorded as already loaded.
        if (null != ai) {
            mLoadedPosList.add(ai);
        }

        initLocalPhoto(context, allImages, mainActivityHandler, catagory, uri);
    }

    /**
     * Adds to the same list as the constructor. Duplicates are not checked.
     */
    public void assignedFirstImage(AlbumImage ai) {
        if (null != ai) {
            mLoadedPosList.add(ai);
        }
    }
}
