/*
 * Shows an album one image at a time, with a previous, current and next pane side by side in a
 * horizontally scrolled strip, for either a local ImageManager image list or an online CachePhoto
 * array served by an OnlineDataCenter. A low-priority ImageGetter thread loads thumbnails, and
 * full images on request, for the offsets in mImageLoadOrder, and posts every result to mHandler,
 * where the cb callback installs it into a pane. A Prefetcher fills the shared mLoadedPosList
 * cache of decoded AlbumImage entries. HQDecodeThread decodes a full-resolution view while the
 * centre image is zoomed. setImage moves to a position: it shifts pane contents, scrolls the strip
 * and repositions the getter, but does nothing until the scroller's first layout callback sets
 * mLayoutComplete. release() tells the worker threads to stop and joins several of them before it
 * clears the fields they read.
 */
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
import android.graphics.BitmapFactory;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.htc.album.onlineAlbum.OnlinePhotosAdapter;
import com.htc.album.util.AbstractPhotosAdapter;
import com.htc.album.util.AlbumObjectManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import java.util.Iterator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import com.htc.album.util.MapperHelper;
import android.graphics.Matrix;
import android.os.Process;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.ExifUtil;
import java.io.File;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.widget.LinearLayout;
import com.htc.widget.EasingFunction;
import com.htc.widget.HtcScroller;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {

    /**
     * Direction codes with the same values setImage stores in mCurrentDirection: -1 for a move to
     * a smaller position, 0 for no move, 1 for a move to a larger position.
     */
    static final int DIR_LEFT = -1;
    static final int DIR_RETAIN = 0;
    static final int DIR_RIGHT = 1;
    /**
     * mHandler message codes for online downloads. arg1 carries the album position, and mHandler
     * ignores the message unless that position is still mCurrentPosition.
     */
    static final int sOnlineThumbBitmapDownloaded = 1;
    static final int sOnlineFullBitmapDownloaded = 2;
    /**
     * Offsets from the current position in the order they load: the centre pane first, then the
     * next image, then the previous one. Used on the first pass and to reload neighbours after a
     * delete.
     */
    static final int sOrder_adjacents[] = { 0, 1, -1 };
    static final String TAG = "FullScreenView";
    protected static final int DURATION = 1000;

    public static final float SMART_ZOOM_DURATION = 600;
    private static final String MEDIA_PROVIDER_AUTH = "media";
    private static final String DRM_PROVIDER_AUTH = "drm";
    private static final String GMAIL_PROVIDER_AUTH = "gmail-ls";
    private static final String URI_SCHEMA = "content";
    /**
     * mHandler message code that sets mAllowScroll. Each image install sends it 500 ms later, so
     * touch and key input reach the panes only after an image has been shown.
     */
    private static final int sAllowStartScrollImage = 10001;
    /**
     * Gap in pixels between neighbouring panes in the scroll strip. Pane i is laid out at x = i ×
     * (width + sPadding), so the centre pane sits at width + sPadding.
     */
    private static int sPadding = 5;
    private static final boolean sEnablePanning = true;
    private static final boolean sUseBounce = (false && sEnablePanning);
    /**
     * Slack for the D-pad handler, 10 px with the default padding. A zoomed image must be panned
     * this far past its edge before a D-pad press moves to the neighbouring image.
     */
    private static final int sHysteresis = sPadding * 2;
    /**
     * Base duration in ms for a page scroll. computeCurrScreenSize sets 1500 for a landscape
     * screen and 1200 for a portrait one; getScrollDuration and startScrollTo scale from it.
     */
    private static int sBaseScrollDuration = 1200;
    /**
     * Load orders that setImage picks by direction: after a shift only the centre pane and the
     * newly exposed side may need loading, and after a same-position refresh only the centre.
     */
    private static final int sOrder_Left[] = { 0, -1 };
    private static final int sOrder_Right[] = { 0, 1 };
    private static final int sOrder_Current[] = { 0 };
    private static final boolean sEnableMultiTouch = true;
    private static final int sDefaultReusedBmpCount = 3;
    protected static final int IMAGE_VIEW_SIZE = LayoutConstants.NON_HQ_BIG_IMAGE_SIZE;
    public static int sZoomBarTouchOffset = 50;
    private static final long ZOOM_BUTTONS_DISMISS_DURATION = 3000;
    /**
     * Static, so it is shared by every FullScreenView instance in the process. release hides the
     * buttons and clears this field.
     */
    private static ZoomButtonsController mZoomButtonsController = null;
    protected static final long ZOOM_BUTTON_UPDATE_UI_DURATION = 750; //ms
    /**
     * Latest orientation from onConfigurationChanged. The layout callback copies it into
     * mLastOrientation, and ImageViewTouch.isTurnOffRotate also reads it.
     */
    protected static int mNewOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private static GIFImageParser sGIFParser = new GIFImageParser();
    static long sPreviousUpTime = 0L;
    static int sEventGap = 450;
    static boolean sDownConfirm = false;
    static boolean sCheckScroll = true;
    public static double mLastRatio = 1.0;

    /**
     * The offsets the ImageGetter visits for each position, read through cb.loadOrder(). setImage
     * replaces it on every move.
     */
    int[] mImageLoadOrder = sOrder_adjacents;
    /**
     * Album index shown by the centre pane (mImageViews[1]). ImageGetter has its own field with
     * the same name, which means the getter's requested position.
     */
    int mCurrentPosition = 0;
    /**
     * True until a getter pass completes without being cancelled, or until a swipe or D-pad move
     * clears it. While true, setImage loads all three panes instead of shifting bitmaps between
     * them.
     */
    private boolean mFirst = true;
    /**
     * setImage returns at once until the scroller's layout callback sets this, because pane widths
     * are needed to scroll and to fit bitmaps.
     */
    private boolean mLayoutComplete = false;
    private boolean mDisableOtionsMenu = false;

    private static final int sCacheSize = 7;
    private static final int sReuseBitmapCacheSize = 12;
    private static final int sOnlineCacheSize = 21;
    /**
     * Static, and lowered to the list count when a list has fewer than 4 items. Nothing shown
     * raises it again within the process.
     */
    private static int sNeedLoadCacheBeforeScroll = 4;
    /**
     * Index 0 shows position − 1, index 1 the current position and index 2 position + 1. The
     * getter writes a result for offset k into mImageViews[k + 1].
     */
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];

    /**
     * Position whose protected content the user asked to view in full, or -1 for none.
     * wantsFullImage allows a full decode of a DRM item only at this position.
     */
    private int mDrmRequestPos = -1;

    private String mAlbumId;
    /**
     * Farthest positions the local prefetch job has loaded to the right and to the left of
     * mCurrentPosition.
     */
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
    private boolean mAllowScroll = false;
    private boolean mbStartImageGetter = false;
    /**
     * True while an mReqLoadFullImage post is queued, so that repeated loadFullImage(true) calls
     * queue only one. setImage clears it on every move.
     */
    boolean isReqLoadFullImage = false;
    private boolean mChangePrefetchToLow = false;
    /**
     * Cache of decoded AlbumImage entries, written by the prefetch job and read by the getter and
     * the UI thread. Every access locks the list, and save keeps at most 7 entries.
     */
    private ArrayList<AlbumImage> mLoadedPosList = new ArrayList<AlbumImage>();
    private ChangeExifToFitRunnable mChangeExifToFitRunnable = new ChangeExifToFitRunnable();
    private ScrollHandler mScroller;

    /**
     * Prefetch job for local albums. It decodes one position into the cache through loadBitmap and
     * records how far prefetching has reached on each side of the current image.
     */
    PhotoJob mLocalAlbumTask = new PhotoJob() {
        @Override
        public void load(final int pos) {
            if (mAllImages != null) {
                loadBitmap(pos);
            }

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

    /**
     * Carries a bitmap from the partial-decode thread to the UI thread. Every execute overwrites b
     * before posting, so when several posts are queued each run applies the latest bitmap.
     */
    class PartialDecodeCB implements Runnable {
        Bitmap b;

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

    /**
     * Same hand-off as PartialDecodeCB for the HQ decoder, except that any pending post is removed
     * first, so at most one install is waiting at a time.
     */
    class HQDecodeCB implements Runnable {
        Bitmap b;

        public void execute(Bitmap bitmap) {
            b = bitmap;
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            // The full-resolution bitmap is installed only while the centre pane is zoomed above 1
            // and no zoom fast-draw is active. Otherwise the decoder is cancelled and this bitmap
            // is not shown.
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

    /**
     * Receives the result of a DRM rights renewal started by DrmManager. onAbort ends an
     * externally launched viewer; onRenewRight checks the current item again.
     */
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
                    // Query parameters are removed so that the URI can equal an entry's
                    // fullSizeImageUri in findPositionInList. A URI that is not in the list falls
                    // back to position 0.
                    Uri parsedUri = uri.buildUpon().query(null).build();
                    mCurrentPosition = findPositionInList(parsedUri, mAllImages);
                    if (mCurrentPosition < 0) {
                        mCurrentPosition = 0;
                    }
                }
            }
            ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
            if (null != image && image.isDrm()) {
                ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
                checkDrmProcess((ImageManager.DrmMedia) image, mCurrentPosition);
            }
            // Inside this app, clearing mDrmRequestPos first keeps playContent from returning
            // early. The screen-centre point is where detectTapIn looks for the play indicator, so
            // the call acts like a tap on it.
            if (!mIsFromOutSideAp && mImageViews[1] != null) {
                mDrmRequestPos = -1;
                mImageViews[1].playContent(mScreenW / 2, mScreenH / 2);
            }
        }
    };

    UpdateZoomControlsRunnable mUpdateZoomControlsRunnable = null;
    /**
     * UI-thread handler that receives every background result: getter posts, online download
     * notices, the delayed scroll enable, and caption and comment-count updates from
     * CommentFetcher.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A thumbnail finished downloading for the image on screen, so the getter runs again
            // at the same position and picks the new file up from disk.
            if (msg.what == sOnlineThumbBitmapDownloaded) {
                if (msg.arg1 == mCurrentPosition && mGetter != null) {
                    mGetter.setPosition(msg.arg1, cb);
                }
            } else if (msg.what == sAllowStartScrollImage) {
                mAllowScroll = true;
            } else if (msg.what == sOnlineFullBitmapDownloaded) {
                if (msg.arg1 == mCurrentPosition && mGetter != null) {
                    // The full photo is now on disk, so the next getter pass is forced to include
                    // full bitmaps.
                    mGetter.mLoadFullBitmap = true;
                    mGetter.setPosition(msg.arg1, cb);
                }
            } else if (msg.what == MSG_UPDATE_COMMENT_COUNT) {
                int pos = msg.arg1;
                int count = msg.arg2;
                View v = FullScreenView.this.findViewById(R.id.commentbar);

                // A count that arrives after the user has moved to another position, or while the
                // comment bar is hidden, is dropped.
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

                // The caption is refreshed only when the position still matches, the comment bar
                // is visible, preferences are still available and no zoom fast-draw is running.
                if (pos == mCurrentPosition && v != null && v.getVisibility() == View.VISIBLE
                        && mPrefs != null && !ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                    fetchCommentTitle();
                    showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                }
            }
        }
    };

    /**
     * Polls every 750 ms. While the centre image is at scale 1 or less and the zoom buttons are
     * visible, mDismiss grows by 750 per poll, and the buttons hide once it reaches 3000, i.e. on
     * the fourth poll. Zooming above 1 restarts the count. The runnable reposts itself, so it
     * keeps running until removeRunnable removes it.
     */
    class UpdateZoomControlsRunnable implements Runnable {
        private long mDismiss = 0;

        @Override
        public void run() {
            if (mZoomButtonsController != null) {
                updateZoomButtonsEnabled();
                if ((mImageViews[1] != null) && (mImageViews[1].getScale() <= 1.0f)) {
                    if (mZoomButtonsController.isVisible()) {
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
            if (mHandler != null) {
                mHandler.postDelayed(this, ZOOM_BUTTON_UPDATE_UI_DURATION);
            }
        }

        /**
         * Restarts the hide countdown. showOnScreenControls calls it each time the buttons are
         * shown.
         */
        void resetDismissTimer() {
            mDismiss = 0;
        }
    }

    /**
     * Acts on the choice made in DrmManager's dialog. Type 0 shows the image: multi-frame GIFs
     * open in GifPlayer, and other items get a full DRM decode at the current position. Type 1
     * plays the item as video.
     */
    private DrmManager.OnDrmItemClickListener mDrmClickListener = new DrmManager.OnDrmItemClickListener() {
        @Override
        public void onDrmItemClick(int type) {
            if (type == 0) {
                if (mAllImages != null) {
                    ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
                    if (image != null && image.isDrm()) {
                        String mime = image.getMimeType();
                        if (mime != null && mime.equals("image/gif") && ((ImageManager.DrmMedia) image).getFrameCount() > 1) {
                            changeToGifPlayer(image, true);
                        } else {
                            // Marking the position is what lets wantsFullImage approve the full
                            // DRM decode that startLoadFull requests next.
                            mDrmRequestPos = mCurrentPosition;
                            startLoadFull(mCurrentPosition);
                        }
                    }
                }
            } else if (type == 1) {
                changeToVideoView(mAllImages.getImageAt(mCurrentPosition));
            }
        }

        @Override
        public boolean onCancel() {
            return true;
        }
    };

    /**
     * Posted with a 50 ms delay by loadFullImage. It reads mCurrentPosition when it runs, not when
     * it was posted.
     */
    Runnable mReqLoadFullImage = new Runnable() {
        @Override
        public void run() {
            startLoadFull(mCurrentPosition);
        }
    };

    /**
     * Getter callback: its want methods run on the getter thread and choose what to load for each
     * pane; its result methods run on the UI thread through mHandler and install bitmaps and
     * metadata into the panes.
     */
    ImageGetterCallback cb = new ImageGetterCallback() {
        // Set once the main activity has been told the first image is shown
        private boolean mAniDisapper = false;

        @Override
        public void completed(boolean wasCanceled) {
            // After every getter pass the centre pane takes focus, so key events reach its
            // handleKeyEvent.
            mImageViews[1].setFocusableInTouchMode(true);
            mImageViews[1].requestFocus();
        }

        @Override
        public boolean wantsThumbnail(int pos, int offset) {
            // Online panes always report wanting a thumbnail, so every pass checks the local files
            // again and can switch from loading state to the downloaded photo.
            if (mIsOnlineAlbum) {
                return true;
            }
            // A local pane wants a thumbnail only when it has none or its thumbnail has been
            // recycled.
            ImageViewTouch ivt = mImageViews[offset + 1];
            return ivt.mThumbBitmap == null || ivt.mThumbBitmap.isRecycled();
        }

        @Override
        public boolean wantsFullImage(int pos, int offset) {
            // Full images are loaded only for local albums and only for the centre pane (offset
            // 0). Video and GIF items are never decoded as full stills here.
            if (mIsOnlineAlbum) {
                return false;
            }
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
                // A DRM item qualifies only when its DRM type is not 1 and the user asked to view
                // this position (mDrmRequestPos).
                if (((ImageManager.DrmMedia) image).getDrmType() == 1 || mDrmRequestPos != pos) {
                    return false;
                }
            } else {
                if (mimeType != null && (mimeType.startsWith("video") || mimeType.equals("image/gif"))) {
                    return false;
                }
                // A non-DRM pane already showing a non-thumbnail bitmap needs no reload.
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
            // A full image for the centre pane is discarded while it sits at exactly scale 1 or a
            // zoom fast-draw is in progress. At fit size the thumbnail is enough, and
            // afterZoomAnimation asks for the full image again through loadQualityImage.
            if (offset == 0 && !isThumb && (mImageViews[1].getScale() == 1.0f
                    || ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM))) {
                Log.d(TAG, "drop full image.");
                return;
            }
            ImageViewTouch ivt = mImageViews[offset + 1];
            // Album index of the image that was loaded, e.g. position 10 with offset -1 refers to
            // image 9.
            int imageNumber = pos + offset;
            if (isThumb) {
                int width;
                int height;
                if (albumImg == null) {
                    ImageManager.IImage image = mAllImages.getImageAt(imageNumber);
                    if (image != null) {
                        width = image.getWidth();
                        height = image.getHeight();
                        // When the list reports no size (width or height 0 or less), the loaded
                        // bitmap's own size is used instead.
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
            // The same flag is passed for resetSupp and for low-quality mode. A thumbnail
            // therefore resets the user's zoom, while a full image replaces the bitmap under the
            // current zoom.
            ivt.setImageBitmapResetBase(bitmap, isThumb, isThumb);
            // Posted after every install; the first one to fire enables input through
            // mAllowScroll.
            mHandler.sendEmptyMessageDelayed(sAllowStartScrollImage, 500L);
            // mAniDisapper makes sure the main activity's handler gets this message only for the
            // first installed image.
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
            // If no bitmap came back, the size recorded for the pane comes from the image list.
            if (bitmap == null) {
                ivt.setImageInfo(mimeType, pos + offset, image.getWidth(), image.getHeight(), false, false, albumImg);
            } else {
                ivt.setImageInfo(mimeType, pos + offset, bitmap.getWidth(), bitmap.getHeight(), false, false, albumImg);
            }
            if (albumImg == null) {
                // Defaults for an item that is not DrmMedia: DRM type 1 and no frame count.
                int drmType = 1;
                int frameCount = 0;
                if (image instanceof ImageManager.DrmMedia) {
                    drmType = ((ImageManager.DrmMedia) image).getDrmType();
                    frameCount = ((ImageManager.DrmMedia) image).getFrameCount();
                }
                // bExpire is set when no bitmap came back; onDraw then draws the big lock and the
                // tap-to-view message instead of an image.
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
            // Clears every pane's tap flag, so the next confirmed single tap can leave full screen
            // again.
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
                // Online photos are always recorded as image/jpeg, sized by the downloaded bitmap,
                // or 0 × 0 when there is none.
                ivt.setImageInfo("image/jpeg", pos + offset, width, height, false, false, null);
                ivt.setOnlineIndicator(nIndicatorState);
                // The zoom is reset unless the indicator state is 8, the same state canZoom
                // requires before an online image can be zoomed.
                ivt.setImageBitmapResetBase(bitmap, nIndicatorState != 8, isThumb);
                mHandler.sendEmptyMessageDelayed(sAllowStartScrollImage, 500L);
            }
        }
    };

    /**
     * Used when another app opens the viewer. No list is passed, so initLocalPhoto builds one from
     * the intent, and prefetching starts here only if that produced a list.
     */
    public FullScreenView(Activity context) {
        super(context);
        mIsFromOutSideAp = true;
        initLocalPhoto(context, null, null, null, null);
        if (mAllImages != null) {
            startPrefetch();
        }
    }

    /**
     * Online album constructor. The bundle carries the service type, album id and user name;
     * currentPosition must be set before initOnLinePhoto, which prefetches and shows that
     * position.
     */
    public FullScreenView(Activity context, Bundle extrasforOnline, Handler mainActivityHandler, int currentPosition) {
        super(context);
        if (null == extrasforOnline) {
            throw new IllegalArgumentException("online information bundle didn't assign");
        }

        mCurrentPosition = currentPosition;
        initOnLinePhoto(context, extrasforOnline, mainActivityHandler);
    }

    /**
     * Local album constructor. A pre-decoded first image, if given, seeds the cache so that the
     * getter and loadBitmap find it without decoding it again.
     */
    public FullScreenView(Activity context, ImageManager.IImageList allImages, Handler mainActivityHandler, String catagory, Uri uri, AlbumImage ai) {
        super(context);
        if (null != ai) {
            mLoadedPosList.add(ai);
        }

        initLocalPhoto(context, allImages, mainActivityHandler, catagory, uri);
    }

    /**
     * Adds an already decoded image to the cache after construction, with the same effect as the
     * ai argument of the local constructor.
     */
    public void assignedFirstImage(AlbumImage ai) {
        if (null != ai) {
            mLoadedPosList.add(ai);
        }
    }










    

    /**
     * Reads the saved position, adopts the given list or builds one from the intent, and resolves
     * the starting position. If no non-empty list results, the viewer closes through finish().
     */
    private void initLocalPhoto(Activity context, ImageManager.IImageList allImageList, Handler handler,
            String catagory, Uri specifiedUri)
    {
        ScaleFastBitmapDrawble.ClearUsingFastDrawble();
        if(null == context) 
        {
            throw new IllegalArgumentException("You must sepcify context when you call this function");
        }

        mIsOnlineAlbum = false;
        initFullScreenView(context, handler);

        // Saved by storeIndex. It is -1 when nothing was ever stored, and then initWithImageList
        // does not adopt the list, so the viewer closes.
        int pos = mPrefs.getInt("position", -1);
        Log.d("FullScreenView", "init position "+pos);

        // Renewal results arrive later through mRenewRightListener.
        DrmManager.registerRenewRightListener(mRenewRightListener);

        if(allImageList!=null) 
        {
            initWithImageList(allImageList, pos, catagory);
        } 
        else 
        {
            initWithoutImageList(catagory, specifiedUri);
        }

        if(mAllImages!=null)
        {
            final int listCount = mAllImages.getCount();
            if(listCount>0)
            {
                // An explicit URI overrides the saved position, and the resolved position is saved
                // back.
                if(specifiedUri!=null)
                {
                    comparePath(specifiedUri);
                    storeIndex();
                }
                
                Log.d("FullScreenView", "is it view single image? "+mViewSingleImage);
                // Short lists lower the static threshold, e.g. a 2-item list lowers it from 4 to
                // 2.
                if(mAllImages != null && listCount < sNeedLoadCacheBeforeScroll)
                {
                    sNeedLoadCacheBeforeScroll = listCount;
                }
                return;
            }
        }


        // Reached when the list is missing or empty.
        finish();
    }

    /**
     * Adopts the list only for a non-negative position. If no image exists at the saved position,
     * e.g. after items were removed, the last item is used instead.
     */
    private void initWithImageList(ImageManager.IImageList imageList, int position, String catagory)
    {
        if(imageList!=null && position>=0)
        {
            mAllImages = imageList;
            mCurrentAlbumCatagory = catagory;
            mCurrentPosition = position;
            ImageManager.IImage img = mAllImages.getImageAt(mCurrentPosition);
            if(img==null) 
            {
                mCurrentPosition = mAllImages.getCount()-1;
                img = mAllImages.getImageAt(mCurrentPosition);
            }
            if (img!=null && img.isDrm())
            {
                // A DRM item at the start position is marked as requested, so its full decode is
                // allowed. The recorded value is the saved position, even when the index was moved
                // to the last item.
                mDrmRequestPos = position;
            }
        }
    }

    /**
     * Builds the list from the launching intent's data URI, choosing the source by category. The
     * sort preference pref_gallery_sort_key gives 1 for "ascending" and 2 for anything else,
     * including no value.
     */
    private void initWithoutImageList(String catagory, Uri destinate)
    {
        final Uri uri = getIntent().getData();
        if((uri!=null)||(mContext==null))
        {
            // Query parameters are removed before matching and building the list.
            final Uri parsedUri = uri.buildUpon().query(null).build();
            final String uriSchema = parsedUri.getScheme();
            final String uriAuthority = parsedUri.getAuthority();
            final ImageManager.IImageList thisImageList;
            
            final String sh = mPrefs.getString("pref_gallery_sort_key", null);
            final int sort;
            final boolean b = sh!=null ? sh.equals("ascending") : false;
            if (b)
            {
                sort=1;
            }
            else
            {
                sort=2;
            }
            mCurrentAlbumCatagory = catagory;
            // These five categories all build a category list through AlbumObjectManager with the
            // CAMERA_SHOTS type.
            if (catagory!=null && (catagory.equals("com.htc.HTCAlbum.CAMERA_SHOTS") || catagory.equals("com.htc.HTCAlbum.ALL_PHOTOS") 
                    || catagory.equals("com.htc.HTCAlbum.ALL_VIDEOS") || catagory.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")
                    || catagory.equals("com.htc.HTCAlbum.MY_FAVORITES"))) 
            {
                thisImageList = AlbumObjectManager.makeList(mContext, catagory, "com.htc.HTCAlbum.CAMERA_SHOTS");
            } 

            else if(catagory!=null && catagory.equals("com.htc.HTCAlbum.LOCAL_FOLDER")) 
            {
                String folderId = getIntent().getStringExtra("folderId");
                thisImageList = AlbumObjectManager.makeList(mContext, folderId, "com.htc.HTCAlbum.LOCAL_FOLDER");
            }
            else if(catagory!=null && catagory.equals("com.htc.HTCAlbum.PHONE_STORAGE"))
            {
                String folderId = getIntent().getStringExtra("folderId");
                thisImageList = AlbumObjectManager.makeList(mContext, folderId, "com.htc.HTCAlbum.PHONE_STORAGE");
            }
            else
            {
                mViewSingleImage = getIntent().getBooleanExtra("viewSingleImage", false);
                boolean bShareAndDelete = getIntent().getBooleanExtra("shareAndDelete",false);
                boolean filterAlbumArt = !getIntent().getBooleanExtra("external_viewer", false);// hide album art from external viewers
                // When the intent did not ask for single-image mode, it is derived from the URI:
                // non-content schemes and content from providers other than media and drm open on
                // their own, while media and drm URIs get the full list.
                if (!mViewSingleImage && parsedUri!=null)
                {

                    if(!"content".equals(uriSchema))
                    {
                        mViewSingleImage = true;
                    }
                    else if ("media".equals(uriAuthority) || "drm".equals(uriAuthority))
                    {
                        mViewSingleImage = false;
                    }
                    else
                    {
                        mIsGmailPreview = "gmail-ls".equals(uriAuthority);
                        mViewSingleImage = true;
                    }
                }
                thisImageList = ImageManager.makeImageList(uri, mContext, sort, mViewSingleImage, bShareAndDelete, filterAlbumArt);
            }
            

            if(thisImageList!=null)
            {
                final int listCount = thisImageList.getCount();
                if(listCount>0)
                {
                    Log.v("FullScreenView", "full screen list count = "+listCount);
                    mAllImages = thisImageList;
                    // With a destination URI, initLocalPhoto resolves the position itself, so no
                    // matching happens here.
                    if(destinate!=null)
                    {
                        Log.d("FullScreenView", "has specify destinate uri "+destinate);
                        return;
                    }
                        
                    // Without a destination, the position comes from the intent URI.
                    comparePath(parsedUri);
                    return;
                }
            }
            Log.e("FullScreenView", "can not create image list or list has no image");
        }
    }

    /**
     * Sets mCurrentPosition to the URI's index, 0 when the URI is not in the list, and runs the
     * DRM check when that item is protected.
     */
    private void comparePath(Uri compare)
    {
        mCurrentPosition = findPositionInList(compare, mAllImages);
        if(mCurrentPosition<0) 
        {
            mCurrentPosition = 0;
        }

        ImageManager.IImage curImage = mAllImages.getImageAt(mCurrentPosition);
        if (curImage.isDrm())
        {
            checkDrmProcess((ImageManager.DrmMedia)curImage, mCurrentPosition);
        }
    }

    /**
     * Linear search. File URIs are compared by path against each item's getDataPath; other URIs
     * must equal fullSizeImageUri. Returns the first match or -1, and throws
     * IllegalArgumentException when the list or the URI is null.
     */
    public static int findPositionInList(Uri compare, ImageManager.IImageList imageList)
    {
        if(imageList==null || compare==null)
        {
            throw new IllegalArgumentException("you must called this after create image list or you " +
            "must sepcify what path need to be compared");
        }
        Log.i("FullScreenView", "compared path "+compare);
        int position = -1;
        final int listCount = imageList.getCount();
        // A file URI is matched on its path part, because the list's own URIs for the same file
        // may be content URIs.
        final boolean absFileType = compare.getScheme().equals("file");
        final String comparePath = absFileType ? compare.getPath() : null;
        for (int i = 0; i < listCount; i++) 
        {
            ImageManager.IImage curImage = imageList.getImageAt(i);
            if(absFileType && comparePath!=null)
            {
                if (curImage.getDataPath().equals(comparePath)) {
                    position = i;
                    break;
                }
            }
            else if(curImage.fullSizeImageUri().equals(compare))
            {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Local albums only. The prefetcher is created once with a size of 7, the same cap save keeps
     * on the cache, and is then asked to start from the current position.
     */
    public void startPrefetch()
    {
        if(!mIsOnlineAlbum)
        {
            if (mAlbumPrefetch == null) {
                mAlbumPrefetch = new Prefetcher(7, mLocalAlbumTask, mAllImages.getCount());
            }
            if (mAlbumPrefetch != null) {
                mAlbumPrefetch.get(mCurrentPosition);
            }
        }
    }

    /**
     * Sets up an online album: takes the photos from the main activity's adapter, connects to the
     * service's data center, starts the prefetcher and the comment fetcher, and wires the comment
     * controls. With no photos or no data center it closes the viewer.
     */
    private void initOnLinePhoto(Activity context, Bundle bundle, Handler handler)
    {
        ScaleFastBitmapDrawble.ClearUsingFastDrawble();
        mIsOnlineAlbum = bundle.getBoolean("online_album", false);
        initFullScreenView(context, handler);
        if(!mIsOnlineAlbum)
        {
            Log.e("FullScreenView", "this is not online album");
            finish();
            return;
        }


        AbstractPhotosAdapter adapter;
        mLoadingIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.downloading);
        // The context must be the MainActivity, whose adapter holds the photos. An adapter that is
        // not an OnlinePhotosAdapter leaves mOnlinePhotos null, and the count check below closes
        // the viewer.
        adapter = ((MainActivity)context).mAdapter;
        try 
        {
            if(adapter instanceof OnlinePhotosAdapter) 
            {
                mOnlinePhotos = ((OnlinePhotosAdapter)adapter).getPhotos();
            }

        } 
        catch (ClassCastException e) 
        {
            Log.e("FullScreenView", "class cast error when get photos", e);
        } 
        catch (NullPointerException e) 
        {
            Log.e("FullScreenView", "can not get online photos", e);
        }

        int nImageCount = 0;
        if(mOnlinePhotos!=null)
        {
            nImageCount = mOnlinePhotos.length;
        }

        if(nImageCount==0)
        {
            Log.e("FullScreenView", "there is no online photos in this serivce");
            finish();
            return;
        }

        mOnlineUserName = bundle.getString("itemName");
        mAlbumId = bundle.getString("albumId");
        try 
        {
            mOnlineService = bundle.getString("servicetype");
            mDataCenter = OnlineDataCenter.getDataCenter(mOnlineService, context);
        }
        catch (Exception e)
        {
            Log.e("FullScreenView", "create online service fail", e);
        }
        if (mDataCenter == null)
        {
            finish();
            return;
        }
        // The task receives mHandler, the handler that processes the sOnlineThumbBitmapDownloaded
        // and sOnlineFullBitmapDownloaded messages.
        mOnlineAlbumTask = new OnlineAlbumTask(mDataCenter, mOnlinePhotos, mHandler);

        mDataCenter.registerThumbCB(mAlbumId, mOnlineAlbumTask);

        // Online prefetch window of 21, the same value as sOnlineCacheSize.
        mAlbumPrefetch = new Prefetcher(21, mOnlineAlbumTask, nImageCount);
        mAlbumPrefetch.get(mCurrentPosition);

        ImageButton btn = (ImageButton)findViewById(R.id.btncomment);
        if(null!=btn)
        {
            btn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Setting this flag keeps the image view's tap-confirm handler from also
                    // leaving full screen for this click.
                    mCancelImgViewTouchClick = true;
                    mFullScreenMenu.doMenuAction(com.htc.album.R.id.menu_comments, null);
                }
            });
        }
        ImageView iv = (ImageView)findViewById(R.id.commentbg);
        if(iv!=null){
            iv.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    View cv=findViewById(R.id.commentbar);
                    if(null!=cv&&cv.getVisibility()==View.VISIBLE)
                    {
                        mCancelImgViewTouchClick = true;
                        mFullScreenMenu.doMenuAction(com.htc.album.R.id.menu_comments, null);
                    }
                }
            });
        }
        // Captions start shown each time an online album opens.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("showCaption", true);
        editor.commit();
        mCommentFetcher= new CommentFetcher();
        mCommentFetcher.start();
        // Does nothing yet, since mLayoutComplete is still false; the layout callback calls
        // setImage again once the panes have sizes.
        setImage(mCurrentPosition, true);
    }

    public int getPhotosCountOnline()
    {
        int nCount = 0;
        if(mOnlinePhotos!=null)
        {
            nCount = mOnlinePhotos.length;
        }
        return nCount;
    }

    /**
     * Returns null when the index is at or past the number of photos.
     */
    public CachePhoto getPhotoOnline(int nIndex)
    {
        CachePhoto photo = null;
        int nCount = getPhotosCountOnline();
        if(nCount>0&&nCount>nIndex)
        {
            photo = mOnlinePhotos[nIndex];
        }
        return photo;
    }

    /**
     * Inside MainActivity the full-screen view is dismissed through backFromFullScreen, after the
     * current item's DRM state is reset. Any other host Activity is finished.
     */
    private void finish()
    {
        if(mContext==null)
        {
            Log.w("FullScreenView", "No context in fullscreen finish.");
        }
        else if(mContext instanceof MainActivity)
        {
            resetDrmState();
            ((MainActivity)mContext).backFromFullScreen();
        }
        else
        {
            mContext.finish();
        }
    }

    /**
     * Calls setDrmStateToNonCheck on the local item at the current position, if it is DRM.
     * setImage does this before every move and Tap2LeaveFullscreen before leaving.
     */
    private void resetDrmState()
    {
        if(!mIsOnlineAlbum && mAllImages!=null)
        {
            final ImageManager.IImage img = mAllImages.getImageAt(mCurrentPosition);
            if(img!=null&&img.isDrm())
            {
                ((ImageManager.DrmMedia)img).setDrmStateToNonCheck();
            }
        }
    }

     // Splits the DRM message into at most two lines for portrait and landscape widths
     private void measureDrmText(String pathName){
        if((pathName!=null) && (mDrmMsgPaint!=null)){
             mDrmMsgPaint.setColor(0xffffffff);
             mDrmMsgPaint.setTextSize(LayoutConstants.DRM_MESSAGE_SIZE);
             mDrmMsgPaint.setAntiAlias(true);
             int size = pathName.length();
             // Usable text widths: the shorter screen side minus a 10 px margin for portrait, the
             // longer side for landscape.
             int portraitW = (mScreenW<mScreenH) ? mScreenW - 10 : mScreenH - 10;
             int landW = (mScreenW<mScreenH) ? mScreenH - 10 : mScreenW - 10;
                 if (size > 0) {
                 int nameWidth = (int) mDrmMsgPaint.measureText(pathName);
                 // Average glyph width, used to estimate how many characters overflow a line.
                 int fontWidth = nameWidth / size;
                 ArrayList<String> list = new ArrayList<String>();
                 // measure portrait width
                 int w = nameWidth;
                 if (w < portraitW) {
                     // A message that fits on one line is centred.
                     mDrmTapViewPortraitX = (portraitW - w) / 2;
                 }
                 boolean enter = false;
                 if (w >= portraitW) {
                     // e.g. a message 500 px wide with 50 characters (10 px each) and portraitW
                     // 470: i = 3, so the first line keeps 47 characters and the last 3 go to the
                     // second line.
                     int i = (w - portraitW) / fontWidth;
                     int pos = size - i;
                     String firstLine = pathName.substring(0, pos);
                     list.add(firstLine);
                     if (!enter) {
                         int firstLineWidth = (int) mDrmMsgPaint.measureText(firstLine);
                         // The X offset centres the first line; both lines are drawn from this X.
                         mDrmTapViewPortraitX = (portraitW - firstLineWidth) / 2;
                     }
                     String secondLine = pathName.substring(pos, size);
                     w = (int) mDrmMsgPaint.measureText(secondLine);
                     // The second line is kept only if it fits itself; otherwise only the first
                     // line is drawn.
                     if (w < portraitW) {
                         list.add(secondLine);
                     }
                     enter = true;
                 }
                 if (!enter) {
                     list.add(pathName);
                 }
                 mDrmTapToViewMsgPortrait = list.toArray();
                 list.clear();
                 // measure landscape width
                 w = nameWidth;
                 // Same split, repeated for the landscape width.
                 if (w < landW) {
                     mDrmTapViewLandscapeX = (landW - w) / 2;
                 }
                 enter = false;
                 if (w >= landW) {
                     int i = (w - landW) / fontWidth;
                     int pos = size - i;
                     String firstLine = pathName.substring(0, pos);
                     list.add(firstLine);
                     if (!enter) {
                         int firstLineWidth = (int) mDrmMsgPaint.measureText(firstLine);
                         mDrmTapViewLandscapeX = (landW - firstLineWidth) / 2;
                     }
                     String secondLine = pathName.substring(pos, size);
                     w = (int) mDrmMsgPaint.measureText(secondLine);
                     if (w < landW) {
                         list.add(secondLine);
                     }
                     enter = true;
                 }
                 if (!enter) {
                     list.add(pathName);
                 }
                 mDrmTapToViewMsgLandscape = list.toArray();
             }
         }
     }


    /**
     * Static, so the last value set by useBestFit is shared by all instances; initFullScreenView
     * sets it to false.
     */
    private static boolean mUseBestFit = false;




    /**
     * Set when the user leaves full screen. It stops input dispatch to the panes and the layout
     * callback from doing further work.
     */
    private boolean mLeaveFullScreen = false; // leaving full screen mode



    //===================================================================================================================================
    private void initFullScreenView(Activity context, Handler handler) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][initFullScreenView]: Begin");

        mLeaveFullScreen = false;
        mContext = context;
        mMainActivityHandler = handler;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout supplies the image1, image2 and image3 panes, the scroller and the comment
        // views, attached directly to this view.
        inflate.inflate(R.layout.fullscreen_view, this, true);

        useBestFit(false);

        // Runs before measureDrmText, which needs mScreenW and mScreenH to split the message.
        computeCurrScreenSize();

        mVideoIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.playback_fullscreen);
        mDrmBigLock = BitmapFactory.decodeResource(getResources(), R.drawable.drm_fullscreen_no_thumb);
        mDrmSmallLock = BitmapFactory.decodeResource(getResources(), R.drawable.drm_small);
        String drmTapToViewMsg = getResources().getString(R.string.tap_to_view_protected_file);
        measureDrmText(drmTapToViewMsg);
        mCorruptIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.photo_fail_fullscreen);

        //
        // Initialise our image views
        //

        mImageViews[0] = (ImageViewTouch) findViewById(R.id.image1);
        mImageViews[0].setView(this);
        mImageViews[0].name = "image1";
        mImageViews[0].changeMode(mIsOnlineAlbum ? 1 : 0);

        mImageViews[1] = (ImageViewTouch) findViewById(R.id.image2);
        mImageViews[1].setView(this);
        mImageViews[1].name = "image2";

        // take the focus away from the decor's children and give it to the main ImageViewTouch
        FrameLayout myDecor = ((FrameLayout) context.getWindow().getDecorView());
        myDecor.clearChildFocus(null);

        mImageViews[1].setFocusable(true);
        mImageViews[1].setFocusableInTouchMode(true);
        mImageViews[1].requestFocus();

        mImageViews[1].changeMode(mIsOnlineAlbum ? 1 : 0);
        mImageViews[1].setEnableTrackballScroll(true);

        mImageViews[2] = (ImageViewTouch) findViewById(R.id.image3);
        mImageViews[2].setView(this);
        mImageViews[2].name = "image3";
        mImageViews[2].changeMode(mIsOnlineAlbum ? 1 : 0);

        if (mImageViews != null) {
            mImageViews[0].setUseBestFit(mUseBestFit);
            mImageViews[1].setUseBestFit(mUseBestFit);
            mImageViews[2].setUseBestFit(mUseBestFit);
        }

        mScroller = (ScrollHandler) findViewById(R.id.scroller);

        // hide the status bar
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mFirst = true;

        // While the strip is scrolling, the SCORLL fast-draw flag is on, so panes draw their
        // bitmaps directly with the matrix.
        mScroller.setOnStartListener(new Runnable() {
            @Override
            public void run() {
                ScaleFastBitmapDrawble.EnableUsingFastDrawble(ScaleFastBitmapDrawble.ScaleFastType.SCORLL, true);
            }
        });
        mScroller.setOnFinishAnimationListener(new Runnable() {
            @Override
            public void run() {
                // Stop Fast Render mode when scroll animation ended.
                ScaleFastBitmapDrawble.EnableUsingFastDrawble(ScaleFastBitmapDrawble.ScaleFastType.SCORLL, false);

                //fetch comment when scrolling end
                if (true == mIsOnlineAlbum && null != mCommentFetcher) {
                    // Comments load only once the page has settled at fit scale with no zoom in
                    // progress.
                    if (1.0f >= mImageViews[1].getScale() && !ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                        mCommentFetcher.append(mCurrentPosition);
                        fetchCommentTitle();
                        showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                    }
                }
            }
        });
        // ScrollHandler.onLayout runs this after every changed layout, i.e. the first layout and
        // each rotation.
        mScroller.setLayoutCompletedCallback(new Runnable() {
            @Override
            public void run() {
                if (mLeaveFullScreen) {
                    return;
                }

                if (null == mScroller ||
                        null == mImageViews ||
                        null == mImageViews[1]) {
                    return;
                }

                mLayoutComplete = true;

                // after the layout has completed, so we have a valid
                // left position for mImageViews[1] we can scroll to
                // the desired position
                mLastOrientation = mNewOrientation;
                // if animation wasn't finished when layout completed, we need to dispatch it to scroller.
                if (mScroller.isScrolling()) {
                    // A page scroll cut short by a relayout is restarted half a pane away on the
                    // same side, because the old coordinates do not match the new widths. e.g.
                    // pane width 480, left 485: a scroll that was still short of its target
                    // restarts from 245 to 485.
                    int xOffset = mScroller.getCurX() - mScroller.getFinalX();
                    mScroller.abortAnimation();

                    if (xOffset < 0) {
                        xOffset = -mImageViews[1].getWidth() / 2;
                    } else {
                        xOffset = mImageViews[1].getWidth() / 2;
                    }

                    // ScrollHandler.startScroll takes absolute targets in its dx and dy
                    // parameters, so this scroll ends at the centre pane's left edge.
                    mScroller.startScroll(mImageViews[1].getLeft() + xOffset, 0, mImageViews[1].getLeft(), 0, getScrollDuration(mImageViews[1].getWidth(), mImageViews[1].getHeight()), mPhysics);
                } else {
                    // Without an animation in progress, the strip snaps so that the centre pane
                    // fills the view.
                    mScroller.scrollTo(mImageViews[1].getLeft(), mImageViews[1].getTop());
                }

                // With sizes now known, the current position loads. A pending DRM request, or
                // single-image mode, forces a full-bitmap pass.
                if (mDrmRequestPos == mCurrentPosition) {
                    // DRM check to show full image
                    if (null != mGetter) {
                        mGetter.mLoadFullBitmap = true;
                        setImage(mCurrentPosition, false);
                    }
                } else {
                    if (null != mGetter) {
                        if (mViewSingleImage && null != cb) {
                            mGetter.mLoadFullBitmap = true;
                            mGetter.setPosition(mCurrentPosition, cb);
                        } else {
                            setImage(mCurrentPosition, false);
                        }
                    }
                }

                if (null == mImageViews) {
                    Log.e("FullScreenView", "full screen ImageViewTouch set is null, is released called before layout?");
                } else {
                    // Every pane's user zoom is cleared and its base matrix is rebuilt for the new
                    // size.
                    for (ImageViewTouch iv : mImageViews) {
                        if (null != iv) {
                            iv.mSuppMatrix.reset();
                            iv.setBaseMatrix(iv.mBitmapDisplayed, iv.mBaseMatrix);
                            iv.updateImageMatrix();
                        }
                    }

                    // For online albums the caption and comment count are refreshed after each
                    // layout.
                    if (mIsOnlineAlbum && null != mDataCenter) {
                        fetchCommentTitle();
                        showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                        mCommentFetcher.append(mCurrentPosition);
                    }
                }
            }
        });

        // All panes start empty; online panes do not get the last flag, which is true only for
        // local albums.
        if (mImageViews != null) {
            for (ImageViewTouchBase iv : mImageViews) {
                if (iv != null) iv.setImageBitmap(null, true, !mIsOnlineAlbum);
            }
        }
        // The getter thread starts here, before any setImage call can hand it a position.
        makeGetter();

        mHQDecodeTh = new HQDecodeThread();
        mHQDecodeTh.start();

        // setup menu manager
        mFullScreenMenu = new MenuManager(context, this);

        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][initFullScreenView]: End");
    }

    private void setupZoomButtonController(View rootView) {
        mZoomButtonsController = new ZoomButtonsController(rootView);
        View zoomControls = mZoomButtonsController.getZoomControls();

        // framework zoom in / zoom out buttons get framework backgrounds
        ImageButton zoomIn = (ImageButton) zoomControls.findViewById(16908848);
        zoomIn.setBackgroundResource(17301814);

        ImageButton zoomOut = (ImageButton) zoomControls.findViewById(16908849);
        zoomOut.setBackgroundResource(17301823);

        // Automatic dismissal is off; UpdateZoomControlsRunnable hides the buttons after its own
        // 3-second count.
        mZoomButtonsController.setAutoDismissed(false);
        mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    updateZoomButtonsEnabled();
                }
            }

            @Override
            public void onZoom(boolean zoomIn) {
                if (mZoomButtonsController != null && mZoomButtonsController.isVisible() && mImageViews != null && mImageViews[1] != null) {
                    if (zoomIn) {
                        mImageViews[1].zoomIn();
                        // Zooming in with the button also requests the full image and the
                        // full-resolution decode.
                        loadQualityImage(true, true);
                    } else {
                        mImageViews[1].zoomOut();
                    }

                    updateZoomButtonsEnabled();
                }
            }
        });
    }

    private void showOnScreenControls() {
        if (mZoomButtonsController != null) {
            mZoomButtonsController.setVisible(true);

            if (mUpdateZoomControlsRunnable != null) {
                mUpdateZoomControlsRunnable.resetDismissTimer();
            }

            updateZoomButtonsEnabled();
        }
    }

    /**
     * Zoom in is enabled while the scale is below the pane's max zoom, and zoom out while it is
     * above 1; both need canZoom.
     */
    private void updateZoomButtonsEnabled() {
        if (mZoomButtonsController != null && mZoomButtonsController.isVisible() && mImageViews != null && mImageViews[1] != null) {
            ImageViewTouch imageView = mImageViews[1];

            float scale = imageView.getScale();

            mZoomButtonsController.setZoomInEnabled(scale < imageView.getMaxZoom() && imageView.canZoom());
            mZoomButtonsController.setZoomOutEnabled(scale > 1.0f && imageView.canZoom());
        }
    }

    /**
     * Rebuilds the current item's menu and clears every pane's tap flag, so that a tap can leave
     * full screen after returning from another activity.
     */
    public void onResume() {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onResume]: Begin");

        ImageManager.IImage curImage = null;
        if (mAllImages != null) {
            curImage = mAllImages.getImageAt(mCurrentPosition);
        }
        if (curImage != null && mFullScreenMenu != null) {
            if (mIsOnlineAlbum) {
                mFullScreenMenu.createOnlinePhotoMenu(null, mOnlinePhotos, mCurrentPosition, -1, 0);
            } else {
                createMenu(curImage, null);
            }
        }
        // reset the single tap state of all image views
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

        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onResume]: End");
    }

    public void onPause() {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onPause]: Begin");
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onPause]: End");
    }

    private void useBestFit(boolean value) {
        mUseBestFit = value;
    }

    /**
     * Returns null when the view has no host Activity, e.g. after release.
     */
    private Intent getIntent() {
        return mContext == null ? null : mContext.getIntent();
    }

    /**
     * Saves the current local item's URI under "uri". A bucketId query parameter from the launch
     * URI is carried over, so the same folder list can be rebuilt.
     */
    public void onSaveInstanceState(Bundle b) {
        if (mIsOnlineAlbum == false) {
            ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
            if (image != null) {
                Uri uri = image.fullSizeImageUri();
                String bucketValue = null;
                if (getIntent() != null && getIntent().getData() != null) {
                    bucketValue = getIntent().getData().getQueryParameter("bucketId");
                }
                if (bucketValue != null) {
                    uri = uri.buildUpon().appendQueryParameter("bucketId", bucketValue).build();
                }
                b.putString("uri", uri.toString());
            }
        }
    }

    /**
     * Inside the app, a full-bitmap pass starts at once and the position is marked as requested.
     * checkDrmState then acts only for external launches.
     */
    private void checkDrmProcess(ImageManager.DrmMedia image, int pos) {
        if (mIsFromOutSideAp == false) {
            if (null != mGetter) {
                mGetter.mLoadFullBitmap = true;
                mGetter.setPosition(mCurrentPosition, cb);
            }
            mDrmRequestPos = pos;
        }
        checkDrmState(image);
    }

    /**
     * Only for external launches. An item in state 0 with DRM type 1 opens directly: video player,
     * GIF player or a full decode. Any other item shows DrmManager's message, and the user's
     * choice triggers the same actions.
     */
    private void checkDrmState(final ImageManager.DrmMedia image) {

        if (mIsFromOutSideAp) {
            int state = image.getDrmStateWithoutDialog();
            boolean mDoDrmHandle = true;

            if (image.isDrm() && state == 0) {
                if (image.getDrmType() != 1) {
                    mDoDrmHandle = true;
                } else {
                    mDoDrmHandle = false;
                }
            }

            if (!mDoDrmHandle) {
                if (image.isVideo()) {
                    changeToVideoView(image);
                } else if (image.getMimeType().equals("image/gif") && image.getFrameCount() > 1) {
                    // The _DRM_FL_GIF_PLAYED extra on the launch intent makes the GIF player, or
                    // the dialog, appear only once per launch intent.
                    if (!mContext.getIntent().getBooleanExtra("_DRM_FL_GIF_PLAYED", false)) {
                        mContext.getIntent().putExtra("_DRM_FL_GIF_PLAYED", true);
                        changeToGifPlayer(image, true);
                    }
                } else {
                    if (mGetter != null) {
                        mGetter.mLoadFullBitmap = true;
                        mGetter.setPosition(mCurrentPosition, cb);
                    }
                }
            } else {

                if (image.getMimeType().equals("image/gif") && image.getFrameCount() > 0) {
                    if (mContext.getIntent().getBooleanExtra("_DRM_FL_GIF_PLAYED", false)) {
                        return;
                    }
                    mContext.getIntent().putExtra("_DRM_FL_GIF_PLAYED", true);
                }

                DrmManager.showMessage(mContext, state, image, new DrmManager.OnDrmItemClickListener() {

                    @Override
                    public void onDrmItemClick(int index) {
                        if (image.isDrm()) {
                            if (index == 0) {
                                mDrmRequestPos = mCurrentPosition;
                                if (image.getMimeType().equals("image/gif") && image.getFrameCount() > 1) {
                                    changeToGifPlayer(image, true);
                                } else {
                                    if (mGetter != null) {
                                        mGetter.mLoadFullBitmap = true;
                                        mGetter.setPosition(mCurrentPosition, cb);
                                    }
                                }
                            } else {
                                changeToVideoView(mAllImages.getImageAt(mCurrentPosition));
                            }
                        }
                    }

                    @Override
                    public boolean onCancel() {
                        // Cancelling the dialog closes the viewer and clears every pane's tap
                        // flag.
                        finish();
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
                        return true;
                    }
                });
            }
        }
    }

    ImageManager.IImageList getFullScreenImage() {
        return mAllImages;
    }

    /**
     * Opens ViewVideo for the item, forced to landscape, with request code 2. The position is
     * saved first, so the viewer can start at the same image again.
     */
    private void changeToVideoView(ImageManager.IImage image) {
        Log.i("FullScreenView", "change from full screen to video player");

        Uri videoUri = image.fullSizeImageUri();
        Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
        intent.setClass(mContext.getApplicationContext(), ViewVideo.class);
        intent.putExtra("landscape", true);
        intent.putExtra("launcher", 3);

        storeIndex();

        mContext.startActivityForResult(intent, 2);
    }

    /**
     * Opens GifPlayer. Non-DRM items that are plain files or from the media provider are passed by
     * file path; DRM items and other content URIs are passed as the intent data.
     */
    private void changeToGifPlayer(ImageManager.IImage image, boolean isDrmFile) {
        Log.i("FullScreenView", "change from full screen to gif player");

        Intent intent = new Intent();
        intent.setClass(mContext.getApplicationContext(), GifPlayer.class);
        intent.putExtra("drm", isDrmFile);

        Uri uri = image.fullSizeImageUri();
        String src = null;
        String schemeURI = null;
        if (null != uri) {
            schemeURI = uri.getScheme();
            src = uri.getAuthority();
        }
        // plain files and media store items are passed by path, everything else by uri
        if (!image.isDrm() && (!"content".equals(schemeURI) || "media".equals(src))) {
            String path = image.getDataPath();
            intent.putExtra("path", path);
        } else {
            intent.setData(uri);
        }

        storeIndex();

        mContext.startActivity(intent);
    }

    /**
     * Forces the next getter pass to include full bitmaps and restarts the getter at the given
     * position.
     */
    void startLoadFull(int position) {
        if (null != mGetter &&
                null != cb) {
            mGetter.mLoadFullBitmap = true;
            mGetter.setPosition(position, cb);
        }
    }

    /**
     * Has no body; pauseThread still calls it alongside the other cancellations.
     */
    void cancelPartialDecode() {
    }

    void cancelHQDecode() {
        if (mHQDecodeTh != null) {
            mHQDecodeTh.cancel();
        }
    }

    /**
     * True when the cache holds an entry with this album index; linear scan under the list lock.
     */
    public boolean checkExists(int index) {
        if (mLoadedPosList == null) {
            return false;
        } else {
            synchronized (mLoadedPosList) {
                Iterator<AlbumImage> itr = mLoadedPosList.iterator();
                if (itr == null) {
                    return false;
                }

                while (itr.hasNext()) {
                    AlbumImage tmp = itr.next();
                    if (tmp.index == index) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the cached entry for this album index, or null; linear scan under the list lock.
     */
    public AlbumImage getItem(int index) {
        if (mLoadedPosList == null) {
            return null;
        } else {
            synchronized (mLoadedPosList) {
                Iterator<AlbumImage> itr = mLoadedPosList.iterator();
                if (itr == null) {
                    return null;
                }
                while (itr.hasNext()) {
                    AlbumImage tmp = itr.next();
                    if (tmp.index == index) {
                        return tmp;
                    }
                }
            }
        }
        return null;
    }

    public void save(AlbumImage img) {
        if (mLoadedPosList != null) {
            synchronized (mLoadedPosList) {
                mLoadedPosList.add(img);
                // keep at most 7 loaded images, dropping the one farthest away
                if (mLoadedPosList.size() > 7) {
                    // getFarestPosition chooses by scroll direction. With direction 0 it returns
                    // -1, nothing is evicted, and the list stays above 7 until a later save made
                    // while moving.
                    int itemIndex = getFarestPosition(img);
                    if (itemIndex != -1) {
                        AlbumImage tmp = mLoadedPosList.remove(itemIndex);
                        tmp.release();
                    }
                }
            }
        }
    }

    /**
     * Used after a delete. It drops the entry for the deleted index, then shifts every later index
     * down by one to match the shortened list, e.g. removing 4 turns cached 5 and 6 into 4 and 5.
     */
    public void remove(int index) {
        boolean isExisted = false;

        if (mLoadedPosList != null) {
            AlbumImage tmp = null;
            synchronized (mLoadedPosList) {
                Iterator<AlbumImage> itr = mLoadedPosList.iterator();
                if (itr == null) {
                    return;
                }

                while (itr.hasNext()) {
                    tmp = itr.next();
                    if (tmp.index == index) {
                        isExisted = true;
                        break;
                    }
                }
                if (isExisted == true) {
                    mLoadedPosList.remove(tmp);
                    tmp.release();
                }

                // shift the indexes of the images after the removed one
                itr = mLoadedPosList.iterator();
                while (itr.hasNext()) {
                    tmp = itr.next();
                    if (tmp.index > index) {
                        tmp.index--;
                    }
                }
            }
        }
    }

    /**
     * Drops and releases the entry for one index without shifting the others. Rename and rotate
     * use it before decoding the changed item again.
     */
    public void clear(int index) {
        boolean isExisted = false;

        if (mLoadedPosList != null) {
            AlbumImage tmp = null;
            synchronized (mLoadedPosList) {
                Iterator<AlbumImage> itr = mLoadedPosList.iterator();
                if (itr == null) {
                    return;
                }

                while (itr.hasNext()) {
                    tmp = itr.next();
                    if (tmp.index == index) {
                        isExisted = true;
                        break;
                    }
                }
                if (isExisted == true) {
                    mLoadedPosList.remove(tmp);
                    tmp.release();
                }
            }
        }
    }







    /**
     * Direction of the last setImage move. Eviction in getFarestPosition and
     * ImageGetter.resetPreNextState read it.
     */
    int mCurrentDirection = 0; // -1 = left, 1 = right






    //physics


    //online











    private int getFarestPosition(AlbumImage albumImg) {
        int retPos = -1;
        if (mLoadedPosList == null) {
            retPos = -1;
        } else {
            synchronized (mLoadedPosList) {
                if (mCurrentDirection == 1) {
                    int temp = -1;
                    int farestId = -1;
                    int count = mLoadedPosList.size();
                    // find smallest index
                    for (int i = 0; i < count; i++) {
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
     * Decodes one local position into the cache unless it is already cached or out of range.
     * Non-DRM images go through ScaladoLib.LoadImage into a new bitmap; if the entry then reports
     * bOtherDecoder, only the file bounds are read with BitmapFactory and no bitmap is kept. DRM
     * images are marked bOtherDecoder and not decoded here.
     */
    void loadBitmap(int index) {
        if (checkExists(index) == false && index >= 0 && index < mAllImages.getCount()) {
            ImageManager.IImage image = mAllImages.getImageAt(index);

            AlbumImage albumImg = new AlbumImage();
            albumImg.setInfo(image, index);

            String path = image.getDataPath();
            Bitmap b = null;
            if(albumImg.bDrm==false) {
                b = Bitmap.createBitmap(1,1, Bitmap.Config.RGB_565);
                ScaladoLib.sInstance().LoadImage(path, albumImg.degree, b, albumImg);
                if(albumImg.bOtherDecoder==false) {
                    albumImg.b = b;
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    albumImg.width = opts.outWidth;
                    albumImg.height = opts.outHeight;
                    b.recycle();
                    b=null;
                }
            }else{
                albumImg.bOtherDecoder = true;
            }

            // The entry is cached even when no bitmap was kept, so checkExists stops further
            // attempts for this index.
            save(albumImg);
            // A kept bitmap can replace an EXIF thumbnail that a pane is showing for the same
            // index.
            if(b!=null && b.isRecycled() == false) {
                changeExifToFit(b,index);
            }
        }
    }

    /**
     * Only a pane that still shows an EXIF thumbnail (mbExif) for this index, as the centre or a
     * direct neighbour, triggers the replacement. The runnable is posted at the front of the
     * handler queue.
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

    /**
     * Touches go to the centre pane's own handler, which pages, pans and zooms, once scrolling is
     * allowed. Normal dispatch still follows, and the event is always reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        if (mAllowScroll && !mLeaveFullScreen && null != mImageViews && null != mImageViews[1]) {
            mImageViews[1].handleTouchEvent(m);
        }

        super.dispatchTouchEvent(m);
        return true;
    }

    /**
     * Before scrolling is allowed, BACK closes the viewer directly. Afterwards key-down events go
     * to the centre pane, and its result decides consumption.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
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

    /**
     * Trackball events go to the centre pane once scrolling is allowed and are always reported as
     * consumed.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent m) {
        if (mAllowScroll && !mLeaveFullScreen && null != mImageViews && null != mImageViews[1]) {
            mImageViews[1].handleTrackballEvent(m);
        }

        return true;
    }

    /**
     * bFull queues or cancels a full-image request; bHQ starts or cancels the full-resolution
     * decode.
     */
    void loadQualityImage(boolean bFull, boolean bHQ) {
        loadFullImage(bFull);
        loadHQImage(bHQ);
    }

    /**
     * Starting needs a centre pane; cancelling needs the HQ thread.
     */
    void loadHQImage(boolean load) {
        if(load) {
            mImageViews[1].startDecodeHQ();
        } else {
            mHQDecodeTh.cancel();
        }
    }

    /**
     * Requests are merged: a true call while one is queued adds nothing, and a false call removes
     * the queued request.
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

    /**
     * Saves mCurrentPosition under "position", the value initLocalPhoto reads on the next start.
     */
    void storeIndex() {
        if (mPrefs != null) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putInt("position", mCurrentPosition);
            edit.commit();
        }
    }

    /**
     * Updates the static screen size shared by all panes, the scroll offset of the centre pane and
     * the base scroll duration, and passes the size to ScaladoLib and ImageManager.
     */
    private void computeCurrScreenSize() {
        if ( mContext != null ) {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display  = windowManager.getDefaultDisplay();
            if ( display != null ) {
                mScreenW = display.getWidth();
                mScreenH = display.getHeight();
            }

            ScaladoLib.sInstance().OnConfigChange(mScreenW, mScreenH);
        	// e.g. a 480 px wide screen gives 485, the scroll X at which the centre pane is in
        	// view.
        	sScrollOffset = mScreenW + sPadding;
            sZoomBarTouchOffset = 50;

            ImageManager.sScreenWidth = mScreenW;
            ImageManager.sScreenHeight = mScreenH;

            if (mScreenW > mScreenH) {
                // A square screen keeps the previous duration.
                sBaseScrollDuration = 1500; // Landscape mode
            } else if ( mScreenW < mScreenH) {
                sBaseScrollDuration = 1200; // Portrait mode
            }
        }
    }

    /**
     * An explicit orientation extra on the intent wins; otherwise the saved preference is applied.
     */
    private void setOrientation() {
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("android.intent.extra.screenOrientation")) {
                int orientation = i.getIntExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (orientation != mContext.getRequestedOrientation()) {
                    mContext.setRequestedOrientation(orientation);
                }
            } else {
                requestOrientation(mContext, mPrefs);
            }
        }
    }

    /**
     * Reinstalls the centre pane's full bitmap, or its thumbnail when no full bitmap is usable,
     * with the zoom reset.
     */
    private void recalcMatrix() {
        if (null == mImageViews || null == mImageViews[1]) {
            return ;
        }

        ImageViewTouch ivt = mImageViews[1];

        if (ivt.mFullBitmap != null && !ivt.mFullBitmap.isRecycled()) {
            ivt.setImageBitmapResetBase(ivt.mFullBitmap, true, false);
        }
        else if(ivt.mThumbBitmap != null && !ivt.mThumbBitmap.isRecycled()) {
            ivt.setImageBitmapResetBase(ivt.mThumbBitmap, true, true);
        }
    }

    /**
     * Records the new orientation, recomputes the screen size and calls switchBitmap(0) on the
     * centre pane, the same call used when zoom returns to scale 1. The layout callback that
     * follows refits the panes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][onConfigurationChanged]: Begin");
        
        // Get the new orientation through configuration.
        if (null != newConfig) {
            mNewOrientation = newConfig.orientation;
        }
        else {
            Log.w("FullScreenView", "newConfig is null!!");
        }
        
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

    /**
     * Reads the "nuorientation" preference, where -1 means unset and becomes
     * SCREEN_ORIENTATION_USER. The intent's screen-orientation extra overrides it unless
     * ignoreIntentExtra is set.
     */
    private static void requestOrientation (Activity activity, SharedPreferences prefs, boolean ignoreIntentExtra) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][requestOrientation]: Begin");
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
     * Moves the viewer to pos. The direction comes from comparing pos with the old position.
     * Bitmaps move between panes so the one already loaded stays on screen, panes beyond either
     * end are cleared, the strip scrolls, and the getter is repositioned. e.g. moving from 5 to 6:
     * pane 0 takes 5's content, pane 1 takes 6's, and order {0, 1} loads 6 if needed and then 7.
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
                    // An empty local list closes the viewer on the next message loop turn instead
                    // of inside this call.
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
            		// Returns without moving if any pane is missing, as after release.
            		if ( v == null) return;
            		v.disableDrawing = false;
            	}
            	
            	long dt = System.currentTimeMillis();
                if (!mFirst) {
            	switch (direction) {
	            	case 0: // same frame
	                        // Same position: panes that would lie before the first or after the
	                        // last image are cleared and hidden, and only the centre reloads.
	                        if (pos <= 0) {
	                            mImageViews[0].recycleBitmaps();
	                            mImageViews[0].disableDrawing = true;
	                        }

	                        if (pos >= count-1) {
	                            mImageViews[2].recycleBitmaps();
	                            mImageViews[2].disableDrawing = true;
	                        }
	                        mImageLoadOrder = sOrder_Current;
	                        break;
	                    
	                case -1:
	                	// Moving left: the right pane keeps the old centre and the centre takes
	                	// the old left pane; the getter then fills pane 0 for the new previous
	                	// image.
	                	mImageViews[2].copyFrom(mImageViews[1]); // save.
	                    mImageViews[1].copyFrom(mImageViews[0]);
	                    mImageLoadOrder = sOrder_Left;
	
	                    if (pos <= 0) {
	                        mImageViews[0].recycleBitmaps();
	                        mImageViews[0].disableDrawing = true;
	                    }	                    	
	                    break;
	                    
	                case 1:
	                    // Moving right: the left pane keeps the old centre and the centre takes
	                    // the old right pane; the getter then fills pane 2.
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
                    // On the first load all three panes are filled, and panes beyond either end
                    // are cleared.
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
                	// Clears every pane's zooming flag before the move.
                	v.mIsZooming = false;
                }
	            scrollToView(direction, bAnimation);
                // Full bitmaps are loaded automatically only for the position the user asked to
                // view as DRM; other positions wait for a zoom.
                if (pos == mDrmRequestPos) {
                    if (null != mGetter)
                        mGetter.mLoadFullBitmap = true;
                } else {
                    if (null != mGetter)
                        mGetter.mLoadFullBitmap = false;
                }
                // Lets the next loadFullImage queue a new request for this position.
                isReqLoadFullImage = false;
                if (null != mGetter) {
                    mGetter.setPosition(pos, cb);
                }
            }
        }
    }

    /**
     * Scrolls so the centre pane, at x = w + sPadding, is in view. For a move, the start X is the
     * current scroll shifted by one pane, since the contents were just shifted. e.g. w 480,
     * dragged to scroll X 700 before moving right: the animation runs from 215 to 485. Direction 0
     * scrolls nothing.
     */
    private void scrollToView(int direction, boolean bAnimation) {
        int toX = 0;
        int toY = 0;
        int fromX;
        int fromY;
        int w = mImageViews[1].getWidth();
        int h = mImageViews[1].getHeight();

        toX = w + sPadding;

        if (mFirst || direction == 0) {
            fromY = 0;
            fromX = toX;
        } else
        {
            if (direction == -1) {
                fromX = sPadding + w + mScroller.getScrollX();
            } else {
                fromX = mScroller.getScrollX() - (sPadding + w);
            }
            fromY = 0;
        }

        toY = 0;
        
    	if (direction != 0){
            if(bAnimation) {
                mScroller.startScroll(fromX, fromY, toX, toY, getScrollDuration(w, h), mPhysics);
            } else {
                mScroller.scrollTo(toX, toY);
            }
    	}
    }

    /**
     * Wide panes take 1.5 times the base duration, e.g. 1200 ms becomes 1800 ms.
     */
    private int getScrollDuration(int w, int h) {
        int duration = sBaseScrollDuration;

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

    /**
     * Restarts prefetching around a new position, as after a delete.
     */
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
     * Stops and tears down in order: worker threads are told to stop and raised in priority,
     * pending runnables are removed, and the getter, partial and HQ threads are joined before the
     * bitmaps, panes and fields they use are released or cleared. The position is saved for the
     * next start.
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

        // Raising the stopping threads' priority lets the joins below finish sooner.
        raiseDestroyedThreadPriority();
        storeIndex();

        mCurrentAlbumCatagory = null;
        mDrmRequestPos = -1;
        if (mDeleteRunnable != null) mHandler.removeCallbacks(mDeleteRunnable);
        if (mRotateRunnable != null) mHandler.removeCallbacks(mRotateRunnable);
        if (mFullScreenMenu != null) {
            mFullScreenMenu.onDestroy();
            mFullScreenMenu = null;
        }        

        // A single-image list built for this viewer is deactivated; a list handed in by the caller
        // is left alone.
        if (mAllImages != null) {
            if (mAllImages instanceof ImageManager.SingleImageList) {
                mAllImages.deactivate();
            }
        }

        removeRunnable();

        DrmManager.onEnd();

        if (null != mOnlineAlbumTask) {
            // Cancels the online task's downloads before the data center reference is dropped.
            mDataCenter.cancelAllDL(mOnlineAlbumTask);
        }
        
        if ( mGetter != null ) {
        	mGetter.cancelCurrent();        	
        	mGetter.stop();
        	mGetter = null;
        }

        if (mPartialDecodeTh != null) {
            try {
                mPartialDecodeTh.join();
            } catch (InterruptedException e) {}
            mPartialDecodeTh = null;
            mPartialDecodeCB = null;
        }

        if (mHQDecodeTh != null) {
            try {
                // preStop above set mDone and woke the thread, so the join returns after any
                // decode in progress ends.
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
        // The centre pane is released first, then its neighbours.
        if (mImageViews != null) {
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
        // Every cached entry releases its bitmap and native handle before the list is dropped.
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
        	// Unregisters the thumbnail callback added in initOnLinePhoto.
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

    /**
     * Returns false, showing no menu, while disabled. Otherwise the menu is rebuilt for the
     * current online photo or local item, with exclusion flag 2048.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu, boolean createNewMenu, boolean bViewLocalPhoto) {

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




    
    // Offsets of the current image and its neighbours, in load order

    

    

    private void fetchCommentTitle() {
        TextView tv = (TextView) findViewById(R.id.caption);
        CachePhoto iscphoto = getPhotoOnline(mCurrentPosition);

        if (iscphoto != null && tv != null && mDataCenter != null) {
            String strCaption = null;
            String serviceName = mDataCenter.getServiceName();
            if ("flickr".equals(serviceName)) {
                strCaption = iscphoto.getDescription();
            }
            else if ("facebook".equals(serviceName)) {
                strCaption = iscphoto.getTitle();
            }
            tv.setText(strCaption);
            View v = findViewById(R.id.commentbg);
            v.setVisibility((strCaption == null || strCaption.length() <= 0)
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }


    /**
     * Showing makes the comment bar visible and leaves the caption background to
     * fetchCommentTitle; hiding removes both from layout.
     */
    public static void showCommentPanel(FullScreenView vg, boolean bShow) {
        if (vg != null) {
            View v = vg.findViewById(R.id.commentbar);
            if (v != null)
                v.setVisibility(bShow ? View.VISIBLE : View.GONE);
            if (!bShow) {
                v = vg.findViewById(R.id.commentbg);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an exclusion bit mask for MenuManager from the intent and the centre pane. It starts
     * at 2048; hideAllMenus sets every bit; best fit or an animated GIF adds 0x20; a corrupt image
     * adds 0x32f and 0x400; an externally launched DRM item of type 2 or 3 adds 4.
     */
    void createMenu(ImageManager.IImage curImage, Menu menu) {
        if (mImageViews != null && mImageViews[1] != null && curImage != null) {
            int nExcludeFlag = 2048;
            Intent iIntent = getIntent();
            if (iIntent != null) {
				boolean hideAllMenus = iIntent.getBooleanExtra("hideAllMenus",
						false);
				if (hideAllMenus) {
					//Exclude all menu items to hide
					nExcludeFlag |= 0xFFFFFFFF;
				}
            }

            if (mUseBestFit) {
                nExcludeFlag |= 0x20;
            }
            
            if(mImageViews[1].mType == ImageViewTouch.TYPE_CORRUPT){

                nExcludeFlag |= 0x32f | 0x400;
            }

            String strMime = curImage.getMimeType();

            if (strMime != null && strMime.equals("image/gif")
                    && mImageViews[1].mType == ImageViewTouch.TYPE_ANIMATED) {
                // Same bit as best fit, so an animated GIF excludes the same items.
                nExcludeFlag |= 0x20;
            }

            if (mIsFromOutSideAp && curImage.isDrm()) {
                ImageManager.DrmMedia dMedia = (ImageManager.DrmMedia)curImage;
                int nType = dMedia.getDrmType();

                if (nType == 2 || nType == 3) {
                    nExcludeFlag |= 4;
                }
            }

            mFullScreenMenu.createLocalIImageMenu(
                    menu,
	                mAllImages,
                    mCurrentPosition,
                    mCurrentAlbumCatagory,
                    mViewSingleImage,
                    mIsFromOutSideAp,
                    nExcludeFlag);
        }
    }

    /**
     * Stops background decoding during a delete or rotate: prefetch pauses, and any HQ decode is
     * cancelled.
     */
    private void pauseThread() {
        pausePrefetcher();
        cancelPartialDecode();
        cancelHQDecode();
    }

    /**
     * MenuManager performs the action first; the switch here only updates the caption panel for
     * the show and hide items.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        mFullScreenMenu.onMenuSelected(item.getItemId(), mCurrentPosition);

        switch (item.getItemId()) {
            case 704: {
                MenuManager.launchVod(mContext);
                break;
            }
			case R.id.menu_show_description:
			case R.id.menu_show_caption: {
				mCommentFetcher.append(mCurrentPosition);
				fetchCommentTitle();
				showCommentPanel(this, mPrefs.getBoolean("showCaption", true));
				break;
			}
			case R.id.menu_hide_description:
			case R.id.menu_hide_caption: {
				showCommentPanel(this, false);
				break;
			}
            default:
                break;
        }
        return true;
    }

    /**
     * After a successful delete, cache indexes shift through remove. Then on the UI thread every
     * pane is cleared, the three positions around the new one are decoded synchronously, prefetch
     * resumes there, and setImage redraws without animation. A pending runnable from an earlier
     * delete is removed first.
     */
    public void onMenuDeleteEnd(ImageManager.IImage image, final int deletePos, final int newPosition, boolean delComplete) {
        Log.i("FullScreenView", "[onMenuDeleteEnd] delete Pos " + deletePos + ", new Pos " + newPosition);
        if (delComplete) { // delete ok
       		remove(deletePos);
       		
       		if (mDeleteRunnable != null && mHandler != null) {
       			mHandler.removeCallbacks(mDeleteRunnable);
       			mDeleteRunnable = null;
       		}
       		mDeleteRunnable = new Runnable() {
				@Override
				public void run() {
					if (mImageViews != null) {
						Log.d("FullScreenView", "new position "+newPosition+", delete position "+deletePos);
						mCurrentPosition = newPosition;
						for (ImageViewTouch iv : mImageViews) {
							if (iv != null) {
					            iv.reset();
					            iv.setImageBitmapResetBase(null, true, true);
					            // A second call in full-quality mode clears a full bitmap that is
					            // still held.
					            if(iv.mFullBitmap != null && !iv.mFullBitmap.isRecycled()){
					                iv.setImageBitmapResetBase(null, true, false);
					            }
							}
						}
						for (int i = 0; i < sOrder_adjacents.length; i++) {
							loadBitmap(mCurrentPosition + sOrder_adjacents[i]);
						}
						resumePrefetcherAtPos(mCurrentPosition);
						setImage(mCurrentPosition, false);
					}
				}
			};
       		if (mHandler != null) {
       			mHandler.post(mDeleteRunnable);
       		}
        }
    } 

    /**
     * Pauses prefetching and HQ decoding while the item is deleted; returns true so the delete
     * continues.
     */
    public boolean onMenuDeleteStart(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuDeleteStart]");
        pauseThread();
        return true;
    }

    /**
     * Thumbnail for the DRM dialog: a mini thumbnail of the centre pane's bitmap, or the drm_grid
     * resource when there is none.
     */
    public Bitmap onMenuDrmThumbnailShow(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuDrmThumbnailShow]");
        Bitmap ret = null;
        if (mImageViews[1].mBitmapDisplayed != null
                && !mImageViews[1].mBitmapDisplayed.isRecycled()) {
            ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
        }
        if (ret == null)
            ret = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drm_grid);
        return ret;
    }
    
    /**
     * Points the centre pane at the new file path. When mCurrentPosition now equals the list count
     * it is past the end, so it moves to the last item.
     */
    public void onMenuRenameEnd(int position, ImageManager.IImage image, String newFullPath) {
        Log.i("FullScreenView", "[onMenuRenameEnd]");

        mImageViews[1].setPath(newFullPath);
        if (mCurrentPosition == mAllImages.getCount())
            mCurrentPosition --;

        mHandler.post(new Runnable() {

            // Reloads the renamed item: clears its cache entry, decodes it again and animates to
            // it.
            public void run() {
                if (mImageViews != null && mImageViews[1] != null) {
                    mImageViews[1].setImageBitmapResetBase(null, true, true);
                }
                
                clear(mCurrentPosition);
                loadBitmap(mCurrentPosition);
                setImage(mCurrentPosition, true);
            }
        }); 

    }
    public void onMenuRenameStart(int position, ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuRenameStart]");
        MapperHelper.removeCacheFiles(image, 20);
        MapperHelper.removeCacheFiles(image, 10);        
    }

    /**
     * Decodes the rotated item again into the cache and then, on the UI thread, replaces both the
     * thumbnail and the full bitmap with the new ones.
     */
    public void onMenuRotateEnd(int position, final ImageManager.IImage image, boolean result) {
        Log.i("FullScreenView", "[onMenuRotateEnd]");

        clear(mCurrentPosition);
        loadBitmap(mCurrentPosition);
        
        final AlbumImage albumImage = getItem(mCurrentPosition);
        
        if (mHandler != null) {
            if (mRotateRunnable != null) {
        		mRotateRunnable = null;
        	}
        	
        	mRotateRunnable = new Runnable() {
			// Restarts the HQ decode if zoomed and shows the re-decoded cache bitmap. Then a
			// full-size bitmap is loaded with a blocking get() on the UI thread; if no loader is
			// available, startLoadFull is used instead. Prefetching resumes at the end.
			public void run() {
	        	if (mImageViews != null) {
	              mImageViews[1].setImageBitmapResetBase(null, false, true);
	              if(mImageViews[1].mFullBitmap != null && !mImageViews[1].mFullBitmap.isRecycled()){
	                  mImageViews[1].setImageBitmapResetBase(null, false, false);
	              }
	              if( albumImage != null ) {
	                  mImageViews[1].mAlbumImage = albumImage;
	              }
	                                
	              if(mImageViews[1].getScale() > 1f) {
	                  mImageViews[1].startDecodeHQ();
	              }
	                                
	              mImageViews[1].setImageBitmapResetBase(mImageViews[1].mAlbumImage.b, false, true);
	              ImageManager.IGetBitmap_cancelable mLoad = image.fullSizeBitmap_cancelable(IMAGE_VIEW_SIZE);
	                                
	              if (mLoad != null) {
	                  Bitmap b = mLoad.get();
	                  if (b != null)
	                      mImageViews[1].setImageBitmapResetBase(b, false, false);
	              } else {
	                  startLoadFull(mCurrentPosition);
	              }
	        	}
	            resumePrefetcher();
			}
        	};
        	mHandler.post(mRotateRunnable);
        }
    }
    
    public boolean onMenuRotateStart(int position, ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuRotateStart]");
        MapperHelper.removeCacheFiles(image, 20);
        MapperHelper.removeCacheFiles(image, 10);
        ((LocalPhotosAdapter) ((MainActivity)mContext).mAdapter).cacheModified(position);
        pauseThread();
        return true;   
    }

    /**
     * Thumbnail for menu dialogs. Corrupt items get the failure image; normal items use the
     * displayed bitmap or the item's thumbnail; DRM type 1 uses the item's mini thumbnail; other
     * DRM items use the displayed bitmap or drm_grid.
     */
    public Bitmap onMenuShowThumbnail(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuShowThumbnail]");
        Bitmap ret = null;
        if (mImageViews[1].mbCorrupt) {
            ret = BitmapFactory.decodeResource(getResources(), R.drawable.photo_fail_gridview);
        } else if (!image.isDrm()) {
            if (mImageViews[1].mBitmapDisplayed != null
                && !mImageViews[1].mBitmapDisplayed.isRecycled()){
                    ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
            } else {
                Bitmap b = image.thumbBitmap();
                ret = Camera_Util.compressToMiniThumbnail(b, true);
            }
        } else {
            int nDrmType = ((ImageManager.DrmMedia) image).getDrmType();
            if (nDrmType == 1) {
                ret = image.miniThumbBitmap();
            } else {
                if (mImageViews[1].mBitmapDisplayed != null
                    && !mImageViews[1].mBitmapDisplayed.isRecycled()){
                        ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
                }
                if (ret == null)
                    ret = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.drm_grid);
            }
        }

        return ret;
    }

	/**
	 * The loader threads run at low priority; before release waits on them they are raised, so
	 * pending work ends sooner. An IllegalArgumentException from the priority call is logged and
	 * ignored.
	 */
	private void raiseDestroyedThreadPriority() {
		Log.d("FullScreenView", "raise all threads priority to high");
		try {
			if (mGetter != null) {
				mGetter.raisePriorityToTop();
			}
			if (mAlbumPrefetch != null) {
				mAlbumPrefetch.raisePriorityToTop();
			}
			if (mHQDecodeTh != null) {
				mHQDecodeTh.raisePriorityToTop();
			}
			if (mPartialDecodeTh != null) {
				mPartialDecodeTh.raisePriorityToTop();
			}
		} catch (IllegalArgumentException e) {
			Log.w("FullScreenView", "raiseDestroyedThreadPriority ocuurs error", e);
		}
	}







    /**
     * Single worker that loads bitmaps for one position. setPosition gives it a position and a
     * callback, cancelling a load in progress. Each pass loads thumbnails for every offset in
     * loadOrder, then full images when mLoadFullBitmap is set, and posts each result and a
     * completion to mHandler. On the UI thread a result is used only if the getter still targets
     * the same position.
     */
    class ImageGetter {
        // -1 means there is no position to load
        private int mCurrentPosition = -1;

        private Thread mGetterThread;
        private ImageGetterCallback mCB;
        private ImageManager.IGetBitmap_cancelable mLoad;
        /**
         * True only while setPosition or cancelCurrent is cutting a load short; isCanceled reads
         * it under the same lock.
         */
        private boolean mCancelCurrent = false;
        private boolean mDone = false;
        /**
         * True while the thread waits at the top of its loop. setPosition and cancelCurrent cancel
         * only when it is false.
         */
        private boolean mReady = false;
        /**
         * Set by the view before setPosition; it decides whether this pass also loads full images.
         */
        private boolean mLoadFullBitmap = false;

        protected int mImageGetterTid = 0;

        public ImageGetter() {
            mGetterThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The thread id is kept so that raisePriorityToTop can change this thread's
                    // priority later.
                    if( mImageGetterTid <= 0 ){
                        mImageGetterTid = Process.myTid();
                    }

                    int lastPosition = -1;
                    while (!mDone) {
                        synchronized (ImageGetter.this) {
                            // Reports idle and wakes a setPosition that is waiting on the same
                            // lock for the pass to stop.
                            mReady = true;
                            ImageGetter.this.notify();
                            // Sleeps when there is no position or it was already loaded. Any
                            // notify, including setPosition with the same position, wakes it and
                            // runs a pass.
                            if (mCurrentPosition == -1 || lastPosition == mCurrentPosition) {
                                try {
                                    ImageGetter.this.wait();
                                } catch (InterruptedException e) {
                                    continue;
                                }
                            }
                            lastPosition = mCurrentPosition;
                            mReady = false;
                        }
                        // A stop request or a missing callback ends the thread.
                        if (mDone || mCB == null) {
                            break;
                        }
                        if (lastPosition == -1) {
                            continue;
                        }
                        int imageCount = 0;
                        if(mIsOnlineAlbum){
                            if(mOnlinePhotos != null){
                                imageCount = getPhotosCountOnline();
                            }
                        } else {
                            if (mAllImages != null) {
                                imageCount = mAllImages.getCount();
                            } else {
                                imageCount = 0;
                            }
                        }
                        // The order is read once per pass, so an order set by setImage takes
                        // effect on the next pass.
                        int[] order = mCB.loadOrder();
                        for (int i = 0; i < order.length; i++) {
                            int offset = order[i];
                            int imageNumber = lastPosition + offset;
                            // Offsets past either end of the album are skipped; online ones still
                            // post an empty result so the pane can show its loading state.
                            if (imageNumber >= 0 && imageNumber < imageCount) {
                                if(mIsOnlineAlbum){
                                    Bitmap b = null;
                                    // Indicator state: 8 when the full photo file exists locally,
                                    // otherwise 6, or 7 when only the thumbnail file is used and
                                    // no download for it is running.
                                    short indicatorState = 6;
                                    if(mCB.wantsThumbnail(lastPosition, offset)){
                                        if(mDataCenter == null || mOnlinePhotos == null || mOnlinePhotos[imageNumber] == null)
                                            continue;

                                        final String thumbUrl = mOnlinePhotos[imageNumber].getThumbUrl();
                                        final String localThumb = mDataCenter.peekPhotoThumbByUrl(thumbUrl);

                                        final String photoUrl = mOnlinePhotos[imageNumber].getUrl();
                                        final String localPhoto = mDataCenter.peekPhotoPathByUrl(photoUrl);

                                        String dataPath = null;
                                        indicatorState = 6;

                                        if(null != localPhoto && localPhoto.length() > 0 ){
                                            File f = new File(localPhoto);
                                            if(f.exists()){
                                                dataPath = localPhoto;
                                                indicatorState = 8;
                                            }
                                        }

                                        if (null == dataPath && null != localThumb) {
                                            File f = new File(localThumb);
                                            if (f.exists()) {
                                                dataPath = localThumb;
                                            }

                                            final boolean isDownloading = mOnlineAlbumTask.downloading(imageNumber);
                                            if( !isDownloading )
                                                indicatorState = 7;
                                            else
                                                indicatorState = 6;
                                        }
                                        // Keeps the online prefetcher working toward this index.
                                        if (mAlbumPrefetch != null)
                                            mAlbumPrefetch.get(imageNumber);

                                        if( dataPath != null ){
                                            mImageViews[offset + 1].setPath(dataPath);
                                            // Reads the file's bounds first and passes them to
                                            // BitmapUtil.DecodeFileBySkia along with the new
                                            // bitmap.
                                            b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                                            BitmapFactory.Options op = new BitmapFactory.Options();
                                            op.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(dataPath, op);
                                            int w = op.outWidth;
                                            int h = op.outHeight;
                                            BitmapUtil.DecodeFileBySkia(dataPath, b, w, h, 0, 0);
                                        }

                                    }
                                    if (mHandler != null) {
                                        mHandler.post(onlineCallback(lastPosition, offset, true, b, indicatorState));
                                    }
                                } else {
                                    ImageManager.IImage image = mAllImages.getImageAt(imageNumber);
                                    // A missing item or a cancelled pass abandons the remaining
                                    // offsets.
                                    if (image == null || isCanceled())
                                        break;

                                    Bitmap b = null;
                                    boolean isDrm = false;
                                    boolean isDrmThumb = false;
                                    boolean isExif = false;

                                    if (mCB.wantsThumbnail(lastPosition, offset)) {
                                        String dataPath = image.getDataPath();

                                        Log.d("FullScreenView", "image index=" + imageNumber + ", uri=" +image.fullSizeImageUri() + ", path=" + image.getDataPath());
                                        mImageViews[offset + 1].setPath(dataPath);

                                        System.currentTimeMillis();
                                        // A cached entry's bitmap is used first; without an entry,
                                        // the EXIF thumbnail embedded in the file is tried.
                                        AlbumImage entry = getItem(imageNumber);
                                        if (entry != null) {
                                            if (entry.b != null)
                                                b = entry.b;
                                        } else {
                                            byte[] jpegData = ExifUtil.getExifThumbnail(dataPath);
                                            if (jpegData != null) {
                                                int degree = image.getDegreesRotated();
                                                b = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                                                if (b != null) {
                                                    // The embedded thumbnail is turned by the item's
                                                    // rotation degrees about its centre and the
                                                    // unrotated copy is recycled.
                                                    if (degree != 0) {
                                                        Matrix matrix = new Matrix();
                                                        int width = b.getWidth();
                                                        int height = b.getHeight();
                                                        matrix.setRotate(degree, width / 2, height / 2);
                                                        Bitmap bb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);

                                                        b.recycle();
                                                        b = bb;
                                                    }

                                                    // Marks the pane's bitmap as an EXIF thumbnail,
                                                    // which changeExifToFit may later replace with the
                                                    // cache bitmap.
                                                    isExif = true;
                                                }
                                            }
                                        }
                                        System.currentTimeMillis();

                                        if (entry != null)
                                            isDrm = entry.bDrm;
                                        else
                                            isDrm = image.isDrm();

                                        if (isDrm) {
                                            int type = -1;
                                            if (entry != null)
                                                type = entry.drmType;
                                            else
                                                type = ((ImageManager.DrmMedia) image).getDrmType();

                                            // Only DRM items of a type other than 1 are shown as
                                            // DRM thumbnails.
                                            if (type == 1)
                                                isDrmThumb = false;
                                            else
                                                isDrmThumb = true;
                                        }

                                        // In single-image mode a non-DRM item gets one more
                                        // attempt through the UriImage ScaladoLib thumbnail.
                                        if ((b == null) && (mViewSingleImage) && (image != null) && !(image.isDrm())) {
                                            ScaladoLib.sInstance().OnConfigChange(mScreenW, mScreenH);
                                            b = ((ImageManager.SingleImageList.UriImage)image).scaladoThumbBitmap();
                                            Log.d("FullScreenView", "final trying in image getter, b is " + b);
                                        }

                                        if (b == null) {
                                            if (!isDrm) {
                                                if (b == null) {
                                                    // On OutOfMemoryError the thread logs, sleeps 100 ms
                                                    // and continues with b still null, so the item is
                                                    // reported as corrupt below.
                                                    try {
                                                        b = image.thumbBitmap();
                                                    } catch (OutOfMemoryError er) {
                                                        Log.w("FullScreenView", "system memory currently low", er);
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Protected thumbnails are decoded only for the
                                                // centre image, after its DRM state is reset.
                                                if(offset == 0){ // current image
                                                    try {
                                                        ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
                                                        b = image.thumbBitmap();
                                                    } catch (OutOfMemoryError er) {
                                                        Log.w("FullScreenView", "system memory currently low", er);
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Keeps prefetching centred on the getter's position.
                                        if (mAlbumPrefetch != null)
                                            mAlbumPrefetch.get(mCurrentPosition);

                                        // DRM items always take the DRM path, even without a
                                        // bitmap, so the pane can draw its lock.
                                        if (isDrm && mHandler != null) {
                                            mHandler.post(drmCallback(lastPosition, offset, b, isDrmThumb, entry));
                                        } else if (b != null) {
                                            if (mHandler != null) {
                                                mHandler.post(callback(lastPosition, offset, true, b, false, isExif, entry));
                                            }
                                        } else {
                                            Log.w("FullScreenView", "image " + imageNumber + " is corrupt again");

                                            // The cache entry and the item are marked corrupt, and
                                            // the pane gets TYPE_CORRUPT through the isCorrupt
                                            // flag.
                                            if (mHandler != null) {
                                                if (entry != null)
                                                    entry.bCorrupt = true;

                                                if (image != null)
                                                    image.fileCorrupted();

                                                mHandler.post(callback(lastPosition, offset, true, b, true, isExif, entry));
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (mIsOnlineAlbum ) {
                                    if (mHandler != null) {
                                        mHandler.post(onlineCallback(lastPosition, offset, true, null, (short) 6));
                                    }
                                }
                            }
                        }
                        // the first load pass is done
                        if (!isCanceled()) {
                            // Writes the view's mFirst, not a getter field, so later setImage
                            // calls shift panes.
                            mFirst = false;
                        }

                        // Full-image pass, using the same offsets; cb.wantsFullImage limits it to
                        // the centre pane.
                        if (mLoadFullBitmap) {
                            for (int i = 0; i < order.length; i++) {
                                int offset = order[i];
                                int imageNumber = lastPosition + offset;
                                if (imageNumber >= 0 && imageNumber < imageCount) {
                                    Bitmap b = null;

                                    if (mCB.wantsFullImage(lastPosition, offset)) {
                                        Log.d("FullScreenView", "------------- start load full image -----------------");
                                        ImageManager.IImage image = mAllImages.getImageAt(lastPosition + offset);

                                        if (image == null || isCanceled())
                                            break;


                                        if (!image.isDrm()) {
                                            int sizeToUse = mCB.fullImageSizeToUse(
                                                    lastPosition, offset);
                                            if (image != null && !isCanceled()) {
                                                // Kept in mLoad so that setPosition or cancelCurrent
                                                // on another thread can abort the decode.
                                                mLoad = image.fullSizeBitmap_cancelable(sizeToUse);
                                            }

                                            System.currentTimeMillis();
                                            if (mLoad != null) {
                                                b = null;
                                                try {

                                                    b = mLoad.get();
                                                    Uri photoUri = image.fullSizeImageUri();
                                                    // Single images opened from a file URI are turned by
                                                    // their rotation degrees here.
                                                    if (b != null && image instanceof ImageManager.SingleImageList.UriImage && photoUri != null
                                                                && photoUri.getScheme().equals("file")) {
                                                        int degree = image.getDegreesRotated();
                                                        if (degree != 0) {
                                                            Matrix matrix = new Matrix();
                                                            int width = b.getWidth();
                                                            int height = b.getHeight();
                                                            matrix.setRotate(degree, width / 2, height / 2);
                                                            Bitmap bb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
                                                            b.recycle();
                                                            b = bb;
                                                        }
                                                    }
                                                } catch (OutOfMemoryError e) {
                                                    Log.e("FullScreenView", "couldn't load full size bitmap for ", e);
                                                }
                                                mLoad = null;
                                                System.currentTimeMillis();

                                                if (b != null) {
                                                    // A bitmap that arrives after cancellation is
                                                    // recycled instead of posted.
                                                    if (isCanceled()) {
                                                        b.recycle();
                                                    } else if (mHandler != null) {
                                                        mHandler.post(callback(lastPosition, offset, false, b, false, false, null));
                                                    }
                                                }
                                            }
                                        } else {
                                            if (image == null && isCanceled())
                                                break;
                                            try {
                                                // DRM items get their full bitmap from
                                                // forceMakeThumbBitmap.
                                                b = ((ImageManager.DrmMedia) image).forceMakeThumbBitmap();
                                            } catch (OutOfMemoryError oome) {
                                                Log.e("FullScreenView", "couldn't load full size bitmap for ", oome);
                                            }
                                            if (b != null) {
                                                if (isCanceled()) {
                                                    b.recycle();
                                                } else if (mHandler != null) {
                                                    mHandler.post(drmCallback(lastPosition, offset, b, false, getItem(imageNumber)));
                                                    // Clears the view's DRM request once the decoded
                                                    // bitmap is posted, so later passes do not decode it
                                                    // again.
                                                    mDrmRequestPos = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Posted after every pass, cancelled or not; cb.completed gives the centre
                        // pane focus.
                        if (mHandler != null)
                            mHandler.post(completedCallback(isCanceled()));
                    }
                }

                // Wraps a result for the UI thread. It is dropped when the pass was cancelled, the
                // getter has moved to another position, or the callback is gone.
                private Runnable callback(final int position, final int offset, final boolean isThumb, final Bitmap b, final boolean isCorruptAgain, final boolean isExif, final AlbumImage entry) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled() || position != mCurrentPosition || mCB == null) {
                                return;
                            }
                            mCB.imageLoaded(position, offset, b, isThumb, isCorruptAgain, isExif, entry);
                        }
                    };
                }

                // Online results that are no longer wanted recycle their bitmap before being
                // dropped.
                private Runnable onlineCallback(final int position, final int offset, final boolean isThumb, final Bitmap b, final short indicatorState) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled() || position != mCurrentPosition ) {
                                if( b != null ){
                                    b.recycle();
                                }
                                return;
                            }

                            if (mCB == null)
                                return;

                            mCB.onlineImageLoaded(position, offset, b, isThumb, indicatorState, null);
                        }
                    };
                }

                // DRM results that are no longer wanted also recycle their bitmap.
                private Runnable drmCallback(final int position,final int offset, final Bitmap b, final boolean bThumb, final AlbumImage entry) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            if (isCanceled() || position != mCurrentPosition) {
                                if (b != null)
                                    b.recycle();

                                return;
                            }

                            if (mCB == null)
                                return;

                            mCB.drmImageLoaded(position, offset, b, bThumb, entry);
                        }
                    };
                }

                private Runnable completedCallback(final boolean canceled) {
                    return new Runnable() {
                        public void run() {
                            if (mCB != null)
                                mCB.completed(canceled);
                        }
                    };
                }
            });

            mGetterThread.setName("ImageGettter");
            // Minimum priority while browsing; release raises it with raisePriorityToTop.
            mGetterThread.setPriority(Thread.MIN_PRIORITY);
            mGetterThread.start();
        }

        /**
         * Does nothing until the thread has recorded its id or after it has ended. Lower values
         * run sooner, and -16 is well above the default of 0.
         */
        public void raisePriorityToTop() throws IllegalArgumentException {
            if (mImageGetterTid <= 0 ||
                    mGetterThread == null ||
                    mGetterThread.isAlive() == false) {
                return;
            }
            Process.setThreadPriority(mImageGetterTid, -16);

        }

        /**
         * Acts only while a pass runs (mReady false). The flag is cleared again before this
         * returns, so isCanceled sees it only during the call.
         */
        private void cancelCurrent() {
            synchronized (this) {
                if (!mReady) {
                    mCancelCurrent = true;
                    ImageManager.IGetBitmap_cancelable load = mLoad;
                    if (load != null) {
                        load.cancel();
                    }
                    mCancelCurrent = false;
                }
            }
        }

        /**
         * Ends the loop at its next check without waking the thread.
         */
        private void setFinishWithoutNotify() {
            mDone = true;
        }

        private void resetPreNextState() {
            if (mCurrentDirection == 1) {
                // for previous image
                // end with swipe previous 2 next, then immediately switch direction to next
                // which means we need to reset previous image
                if (mImageViews[0].getScale() > 1f) {
                    mImageViews[0].setImageBitmapResetBase(mImageViews[0].mThumbBitmap, true, true);
                }
                if (mImageViews[0].mbDrm) {
                    if (mImageViews[0].mDrmType != 1) {
                        if (mImageViews[0].mFullBitmap != null && !mImageViews[0].mFullBitmap.isRecycled()) {
                            mImageViews[0].mFullBitmap.recycle();
                        }
                        mImageViews[0].mFullBitmap = null;
                    }
                }
            } else if (mCurrentDirection == -1) {
                // for next image
                // end with swipe next 2 previous, then immediately switch direction to previous
                // which means we need to reset next image
                if (mImageViews[2].getScale() > 1f) {
                    mImageViews[2].setImageBitmapResetBase(mImageViews[2].mThumbBitmap, true, true);

                }
                if (mImageViews[2].mbDrm) {
                    if (mImageViews[2].mDrmType != 1) {
                        if (mImageViews[2].mFullBitmap != null && !mImageViews[2].mFullBitmap.isRecycled())
                            mImageViews[2].mFullBitmap.recycle();
                        mImageViews[2].mFullBitmap = null;
                    }
                }
            }
        }

        private boolean isCanceled() {
            synchronized (this) {
                return mCancelCurrent;
            }
        }

        /**
         * If a pass is running, flags cancellation, aborts the bitmap load, wakes the thread and
         * waits until it reports idle again. Then it stores the new position and callback and
         * wakes the thread. An interrupt during the wait skips straight to storing the position.
         */
        public void setPosition(int position, ImageGetterCallback cb) {
            synchronized (this) {
                if (!mReady) {
                    try {
                        mCancelCurrent = true;
                        ImageManager.IGetBitmap_cancelable load = mLoad;
                        if (load != null) {
                            load.cancel();
                        }
                        ImageGetter.this.notify();
                        ImageGetter.this.wait();

                        mCancelCurrent = false;
                    } catch (InterruptedException e) {
                        // If we were interrupted, that means we need to
                        // go process again. So do nothing.
                    }
                }
            }

            mCurrentPosition = position;
            mCB = cb;

            synchronized (this) {
                notify();
            }
        }

        /**
         * Sets mDone, wakes the thread and joins it before dropping the references it used.
         */
        public void stop() {
            synchronized (this) {
                mDone = true;
                notify();
            }
            try {
                mGetterThread.join();
            } catch (InterruptedException e) {
            }

            release();
        }

        private void release() {
            if (mGetterThread != null)
                mGetterThread = null;

            if (mLoad != null)
                mLoad = null;

            if (mCB != null)
                mCB = null;
        }
    }

    interface ImageGetterCallback {
        // offset is the position relative to the current position that was asked for.
        // that is, want previous image, that's -1. want next image, that's +1.
        // the current position, which is the most important, is 0.

        boolean wantsThumbnail(int position, int offset);

        /**
         * Asked on the getter thread before full images load, only when mLoadFullBitmap is set.
         */
        boolean wantsFullImage(int position, int offset);

        int fullImageSizeToUse(int position, int offset);

        void imageLoaded(int position, int offset, Bitmap b, boolean isThumb, boolean isCorruptAgain, boolean bExif, AlbumImage entry);

        void drmImageLoaded(int position, int offset, Bitmap b, boolean isThumb, AlbumImage entry);

        void onlineImageLoaded(int position, int offset, Bitmap bitmap,
                               boolean isThumb, short indicatorState, AlbumImage entry);

        // when loading, this order is used
        int[] loadOrder();

        void completed(boolean canceled);
    }

	/**
	 * LinearLayout holding the three panes side by side with padding views between them; its
	 * scroll X decides which pane is visible. Animations advance by frame count, not elapsed time:
	 * each computeScroll steps one frame along an ease-out curve until mTotalFrame, and
	 * HtcScroller holds the start, final and finished state.
	 */
	static class ScrollHandler extends LinearLayout {
		/**
		 * Static and stateless, so one instance is shared by all scrollers.
		 */
		private static EaseLinear mEaseFunction = new EaseLinear();

		private HtcScroller  mScrollerHelper;

		private Runnable  mStartListener;
		private Runnable  mFinishListener;
		private Runnable  mFirstLayoutCompletedCallback = null;
		private int mWidth = -1;
		private int	mCurrentX = 0;
		private int	mCurrentY = 0;
		private int mPreX = 0;
		private int mPreY = 0;

		private int   mDiff = 0;
		private boolean       mIsStart = false;
		private int       mFrameCount = 0;
		private int mTotalFrame = 0;
		/**
		 * Frames per second assumed when converting a duration in ms into a frame count.
		 */
		private int mDeviceFPS = 50;
		/**
		 * Always true here, so motion follows the frame count. The helper's duration is set to
		 * 5000 ms only so that it stays unfinished until the frames run out.
		 */
		private boolean      mIsByFrame = true;
		private long   mStartTime = 0;

		public ScrollHandler(Context context) {
			super(context);
			mScrollerHelper = new HtcScroller(context);
			InitParam();
		}

		public ScrollHandler(Context context, AttributeSet attrs) {
			super(context, attrs);
			mScrollerHelper = new HtcScroller(context);
			InitParam();
		}

		/**
		 * 65 fps for a longest screen side of 480 px, 50 otherwise.
		 */
		private void InitParam()
		{
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int biggestResolution = dm.heightPixels < dm.widthPixels ? dm.widthPixels : dm.heightPixels;

			switch(biggestResolution){
			case 800:
				mDeviceFPS = 50;
				break;
			case 480:
				mDeviceFPS = 65;
				break;
			case 400:
				mDeviceFPS = 50;
				break;
			case 320:
				mDeviceFPS = 50;
				break;
			 default :
				 mDeviceFPS = 50;
				 break;
			}
		}

		public int getCurX() {
			return  mScrollerHelper.getCurrX();
		}

		public int getCurY() {
			return  mScrollerHelper.getCurrY();
		}

		/**
		 * Every abort also runs the finish listener, which turns fast drawing off.
		 */
		public void abortAnimation() {
			 mScrollerHelper.abortAnimation();
			if ( mFinishListener != null) {
				mFinishListener.run();
			}
		}

		public int getFinalX() {
			return  mScrollerHelper.getFinalX();
		}

		public int getFinalY() {
			return  mScrollerHelper.getFinalY();
		}

		public void setLayoutCompletedCallback(Runnable runnable) {
			mFirstLayoutCompletedCallback = runnable;
		}

		/**
		 * startX and startY give the start; dx and dy are the absolute targets, and the helper
		 * gets their difference. e.g. 1200 ms at 50 fps gives 60 frames. A move of 2 px or less on
		 * both axes jumps straight to the target and runs the finish listener.
		 */
		public void startScroll(int startX, int startY, int dx, int dy, int duration, EaseOutCubic ease) {
			 mFrameCount = 0;
			 mCurrentX = startX;
			 mPreX = startX;
			 mCurrentY = startY;
			 mPreY = startY;
			 mTotalFrame = duration * mDeviceFPS / 1000;
			if (true ==  mIsByFrame) {
				duration = 5000;
			}

			if ((dx != startX) || (dy != startY))
			{
				if (Math.abs(dx - startX) <= 2 && Math.abs(dy-startY) <=2 )
				{

					scrollTo(dx, dy);

					if ( mFinishListener != null) {
						mFinishListener.run();
					}
				}
				else
				{
				 mIsStart = false;
				 mScrollerHelper.startScroll(startX, startY, dx - startX, dy - startY, duration, ease);
				}
			}
		}

		/**
		 * The duration scales with distance over pane width: a 240 px move on a 480 px pane with
		 * base 1200 ms takes 600 ms, i.e. 30 frames at 50 fps.
		 */
		public void startScrollTo(int finalX, int finalY) {
			int startX = getScrollX();
			int startY = getScrollY();
			 mFrameCount = 0;
			 mCurrentX = startX;
			 mPreX = startX;
			 mCurrentY = startY;
			 mPreY = startY;
			int diffX = finalX - startX;
			int diffY = finalY - startY;
			if ( mWidth == -1 )
				 mWidth = findViewById(R.id.image2).getWidth();
			int duration = 0;
			int width = mWidth;
			if (width > 0)
				duration =  sBaseScrollDuration * Math.abs(diffX) / width;

			 mTotalFrame = duration * mDeviceFPS / 1000;

			if (diffX != 0 || diffY != 0)
			{
				if (true ==  mIsByFrame) {
					duration = 5000;
				}

				if (Math.abs(diffX) <= 2 && Math.abs(diffY) <=2 )
				{

					scrollTo(finalX, finalY);

					if ( mFinishListener != null) {
						mFinishListener.run();
					}
				}
				else
				{

				 mIsStart = false;
				 mScrollerHelper.startScroll(startX, startY, diffX, diffY, duration);
				 invalidate();
				}
			}
		}

		public void setFinalXY(int finalX, int finalY)
		{
			mScrollerHelper.setFinalX(finalX);
			mScrollerHelper.setFinalY(finalY);
		}
		/**
		 * Advances one frame per draw. In frame mode only X follows the curve, and Y keeps its
		 * start value.
		 */
		@Override
		public void computeScroll() {
			if ( mScrollerHelper != null && mScrollerHelper.computeScrollOffset()) {
				if (true ==  mIsByFrame) {
					 mFrameCount++;
					 mCurrentX = (int)mEaseFunction.currentResult(0, mFrameCount,
							 mScrollerHelper.getStartX(),  mScrollerHelper.getFinalX() - mScrollerHelper.getStartX(), mTotalFrame);
				} else {
					 mCurrentX = mScrollerHelper.getCurrX();
					 mCurrentY = mScrollerHelper.getCurrY();
				}


				 // X moves by at least 1 px toward the target per frame and never steps back: no
				 // movement gains a pixel, and a backward step keeps the previous X.
				 mDiff =  mCurrentX -  mPreX;

				if ( mScrollerHelper.getFinalX() >  mCurrentX) {
					if ( mDiff == 0)
						 mCurrentX++;
					else if ( mDiff < 0)
						 mCurrentX =  mPreX;
				} else {
					if ( mDiff == 0)
						 mCurrentX--;
					else if ( mDiff > 0)
						 mCurrentX =  mPreX;
				}

                // The last frame lands exactly on the target.
                if ( mFrameCount >=  mTotalFrame) {
                    mCurrentX =  mScrollerHelper.getFinalX();
                    mCurrentY =  mScrollerHelper.getFinalY();
                }
				scrollTo( mCurrentX,  mCurrentY);

				 mPreX =  mCurrentX;
				 mPreY =  mCurrentY;

				postInvalidate();// Keep on drawing until the animation has
				// finished.
				if ( mScrollerHelper.getFinalX() ==  mPreX) {
					abortAnimation();
					 mFrameCount = 0;
				}
				else if ( mFrameCount >=  mTotalFrame) {
					abortAnimation();
					 mFrameCount = 0;
				}
			}
		}

		/**
		 * Lays out pane i at x = i × (width + sPadding), with the padding views in the gaps. e.g.
		 * width 480: panes at 0, 485 and 970, padding views at 480 and 965.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int curPos = 0;

			View posts[] = new View[3];

			posts[0] = findViewById(R.id.image1);

			posts[1] = findViewById(R.id.image2);

			posts[2] = findViewById(R.id.image3);


			for (View child : posts) {
				child.layout(curPos, 0, curPos + width, b );

				curPos += width + sPadding;
			}

			findViewById(R.id.padding1)
					.layout(width, 0, width + sPadding, b);
			findViewById(R.id.padding2).layout(width+width + sPadding, 0,
					width+width + sPadding + sPadding, b);

			// The completion callback runs after every changed layout, including rotations, not
			// only the first.
			if (changed) {
				if (mFirstLayoutCompletedCallback != null) {
					mFirstLayoutCompletedCallback.run();
				}
			}
		}

		public void setOnFinishAnimationListener(Runnable r) {
			 mFinishListener = r;
		}

		public void setOnStartListener(Runnable r) {
			 mStartListener = r;
		}

		public boolean isScrolling() {
			return ! mScrollerHelper.isFinished();
		}

		/**
		 * Detects the start and end of an animation while drawing and runs the start or finish
		 * listener once for each.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			if ( mScrollerHelper != null) {
				if (! mIsStart && ! mScrollerHelper.isFinished() ) {
					 mIsStart = true;
					if ( mStartListener != null) {
						 mStartListener.run();
					}
				} else if (true ==  mIsStart &&  mScrollerHelper.isFinished() ) {
					 mIsStart = false;
					if ( mFinishListener != null) {
						 mFinishListener.run();
					}
				}
			}
		}

		public void release(){
			if ( mFirstLayoutCompletedCallback != null ){
				 mFirstLayoutCompletedCallback = null ;
			}
			if ( mScrollerHelper != null ){
				 mScrollerHelper = null ;
			}
			 mFinishListener = null ;
			 mStartListener = null ;
			destroyDrawingCache();
		}
	}

	/**
	 * Returns b + c × (1 − (1 − t/d)^5), a quintic ease-out. e.g. at half the frames (t/d = 0.5)
	 * the position is 96.875% of the way to the target.
	 */
	static class EaseLinear implements EasingFunction {
		@Override
		public float currentResult(float delta, float tt, float b, float c, float d) {

			tt /= d;
			return c*(((((1.f * tt  - 5.f) * tt + 10.f) * tt  - 10.f)* tt + 5.f) * tt ) + b;
		}
	}

	/**
	 * One pane. It holds the thumb, full and HQ bitmaps through ImageViewTouchBase, plus per-item
	 * metadata: index, MIME type, DRM, corrupt and EXIF flags. Its touch state machine decides
	 * between paging the strip, panning a zoomed image and pinch zooming. Only the centre pane
	 * gets input, routed from FullScreenView's dispatch methods.
	 */
	public static class ImageViewTouch extends ImageViewTouchBase{
		@SuppressWarnings("unused")
		private static final int TYPE_NONE = -1;
		private static final int TYPE_GENERAL_IMG = 0;
		private static final int TYPE_ANIMATED = 1;
		private static final int TYPE_CORRUPT = 2;
		private static final int TOUCH_STATE_REST = 0;
		private static final int TOUCH_STATE_LEFT_PRESS = 1;
		private static final int TOUCH_STATE_RIGHT_PRESS = 2;
		private static final int TOUCH_STATE_PANNING = 3;
		private static final int TOUCH_STATE_ZOOM = 4;

		private static final int TOUCH_STATE_SCROLL = 5;
		private static final int TOUCH_STATE_BACK_TO_CENTER = 6;

		private static final int TOUCH_SUB_STATE_NONE = 0;
		private static final int TOUCH_SUB_STATE_LEFT_PRESS_HIGHLIGHT = 1;
		private static final int TOUCH_SUB_STATE_RIGHT_PRESS_HIGHLIGHT = 2;
		private static final int TOUCH_SUB_STATE_PANNING_DIMISS_ON_SCREEN_CONTROL = 3;
		private static final int TOUCH_SUB_STATE_SECOND_FINGER_UP = 4;
		private static final int TOUCH_SUB_STATE_SECOND_FINGER_DOWN = 5;
		private static final int TOUCH_SUB_STATE_X_NONE = 0;
		private static final int TOUCH_SUB_STATE_SCROLL_NEXT = 10001;
		private static final int TOUCH_SUB_STATE_SCROLL_PREVIOUS = 10002;
		private static final int TOUCH_SUB_STATE_PANNING_X = 10005;
		private static final int EDGE_STICKY_THRESHOLD = 10;
		private static final int TOUCH_AREA_WIDTH = 60;
		/**
		 * Touch state machine: mTouchState is the current action, mTouchSubState tracks pinch
		 * finger changes, and mSubTouchStateX records whether a horizontal drag has turned into
		 * paging the strip.
		 */
		private int mTouchState = TOUCH_STATE_REST;
		private int mTouchSubState = TOUCH_SUB_STATE_NONE;
		private Gesture mGesture = new Gesture();

		private MyGestureListener mMyGestureListener = new MyGestureListener();
		private GestureDetector mGestureDetector;
		private GestureDetector.OnGestureListener mGestureListener;
		private boolean mUsedMultiTouchDetector = false;
		private int mSubTouchStateX = TOUCH_SUB_STATE_X_NONE;
		private int mScrollerStartX = 0;
		private float mCurBitmapWidth = 0.0f;
		private float mCurBitmapHeight = 0.0f;
		private float mTopLeft[];
		private float mBotRight[];
		/**
		 * Album index shown by this pane; copyFrom and reset clear it back to -1.
		 */
		int mIndex = -1; // -1 means no bitmap, need to load picture.
		private String mMimeType;
		private static final int EAT_DRAG_COUNT=30;
		String mFileName;
		String mFilePath;
		boolean mbDrm; // is drm file
		int mDrmType; // drm type.
		int mType = 0;

		AlbumImage mAlbumImage;
		private int mOnlineLoadingIndicator = 6;
		boolean mbDrmThumb;
		boolean mbCorrupt = false;
		boolean mbExif;
		boolean mbExpire;
		private boolean mDoScrollBounce = false;
		private boolean mDoPinchZoomBounce = false;

		private int DEBUGID = 0;
		Paint mDebugPaint;
		static final int DRAW_MODE_NORMAL = 0;
		static final int DRAW_MODE_PARTIAL = 1;
		static final int DRAW_MODE_HQ = 2;
		private static final float sBounceBackInterval = 0.4F;

		private FullScreenView mViewImage;
		private float mDeltaZoomRate = 0.0f;
		boolean disableDrawing = false;
		private boolean mSingleTapUp = false;

		private float mPinchZoomBounceInterval = 0.07F;
		private boolean mEnableTrackballScroll;
		private boolean mScrollImage = false;
		private int mDrawMode= DRAW_MODE_NORMAL;
		private Bitmap mPartialDecodeBitmap;
		private boolean mOnDown = false;
		private int mPanStartY = 0;
		private int mDelta = 0;
		private float[] mPanCurrLeftTop = {0.0f, 0.0f};
		private float[] mPanCurrRightBottom = new float[2];
		private int mPanDist = 0;
		private int mEatDragEvt = 0;
		Rect mPartialRect = new Rect();

		public ImageViewTouch(Context context) {
			super(context);
			initMultiTouchDetector();
			setup();
		}

		public ImageViewTouch(Context context, AttributeSet attrs) {
			super(context, attrs);
			initMultiTouchDetector();
			setup();
		}
		/**
		 * The zoom step is the tenth root of max zoom, so ten steps reach it; e.g. max zoom 4
		 * gives about 1.149.
		 */
		private void caculateZoomDelta() {
			double maxLnValue = Math.log(getMaxZoom());
			mDeltaZoomRate = (float) Math.pow(Math.E, maxLnValue / 10.0);
		}

		/**
		 * Once the mode is DRAW_MODE_HQ, it stays until reset or copyFrom sets DRAW_MODE_NORMAL
		 * directly.
		 */
		public void changeDrawMode(int mode) {
			if (mDrawMode != DRAW_MODE_HQ) {
				mDrawMode = mode;
			}
		}
		/**
		 * Shows the full-resolution bitmap without resetting zoom, and switches the draw mode to
		 * HQ.
		 */
		public void setHQBitmap(Bitmap bitmap) {
			Log.d("FullScreenView","------  load HQ(1:1) Bitmap  -----");
			changeDrawMode(DRAW_MODE_HQ);
			setImageBitmapResetBase(bitmap, false, false);
			mHQLoaded = true;
		}
		public void setPartialDecodeBitmap(Bitmap bitmap) {
			// A partial bitmap is used only while no finger is down and the image is zoomed above
			// 1.
			if (mOnDown == false && getScale() > 1.0f) {
				changeDrawMode(DRAW_MODE_PARTIAL);
				mPartialDecodeBitmap = bitmap;
				invalidate();
			}
		}

		private void initMultiTouchDetector()
		{
			if (!mUsedMultiTouchDetector) {
			}
		}

		private void setup() {
			mGestureListener = new ClickGestureListener();
			mGestureDetector = new GestureDetector(mContext, mGestureListener);
			mGesture.setListener(mMyGestureListener);
		}

		public void setEnableTrackballScroll(boolean enableTrackballScroll) {
			mEnableTrackballScroll = enableTrackballScroll;
		}

		public void setView(FullScreenView view)
		{
			mViewImage = view;
		}


		/**
		 * Every translation is followed by center(), keeping the image inside its bounds; the
		 * check argument is not used.
		 */
		protected void postTranslate(float deltaX, float deltaY, boolean check) {
			super.postTranslate(deltaX, deltaY);
			center(true, false, false);
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
		}

		protected ScrollHandler scrollHandler()
		{
			if (mViewImage != null && mViewImage.mScroller != null) {
				return mViewImage.mScroller;
			}
			return null;
		}

		public void setDebugId(int id) {
			DEBUGID = id;
		}
		private boolean isDebug() {
			return false;
		}
		/**
		 * For EXIF panes, a low-quality install takes over mThumbBitmap; a different previous
		 * thumbnail is recycled first.
		 */
		@Override
		public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean isLowQualityMode) {
			if (isLowQualityMode && mbExif) {
				if (mThumbBitmap != bitmap && mThumbBitmap != null) {
					mThumbBitmap.recycle();
					mThumbBitmap = null;
				}
				mThumbBitmap = bitmap;
			}
			super.setImageBitmapResetBase(bitmap, resetSupp, isLowQualityMode);
		}

		/**
		 * Clears all per-item metadata; the bitmaps are left to the caller.
		 */
		public void reset() {
			mIndex = -1;
			mMimeType = null;
			mBitmapOriH = 0;
			mBitmapOriW = 0;
			mFileName = null;
			mFilePath = null;
			mbDrm = false;
			mDrmType = -1;
			mType = -1;
			mAlbumImage = null;
			mOnlineLoadingIndicator = 8;
			mbExpire = false;
			mbDrmThumb = false;
			mbCorrupt = false;
			mbExif = false;
			mDrawMode = DRAW_MODE_NORMAL;
		}

		/**
		 * Moves metadata from src into this pane and blanks src, so that after a shift no two
		 * panes hold the same index. If src's index is outside the list, both panes are blanked.
		 * DRM thumbnails are recycled on both sides instead of moved; the base class copies the
		 * bitmaps afterwards.
		 */
		@Override
		public void copyFrom(ImageViewTouchBase src) {
			ImageViewTouch imageView = (ImageViewTouch)src;
			FullScreenView view = mViewImage;
			mIndex = imageView.mIndex;
			if (view == null) {
				Log.e("FullScreenView", "[copyFrom] not assign full screen view to image view touch");
			} else {
				int count = 0;
				if (view.mIsOnlineAlbum)
					count = view.getPhotosCountOnline();
				else
					count = view.mAllImages.getCount();
				if (mIndex < 0 || mIndex >= count) {
					reset();
					imageView.mbCorrupt = false;
					imageView.mIndex = -1;
					imageView.mMimeType = null;
					imageView.mFileName = null;
					imageView.mFilePath = null;
					imageView.mbDrm = false;
					imageView.mDrmType = -1;
					imageView.mType = -1;
					imageView.mOnlineLoadingIndicator = 6;
					imageView.mbDrmThumb = false;
					imageView.mDrawMode = DRAW_MODE_NORMAL;
					imageView.mbExpire = false;
					imageView.mbExif = false;
					mDrawMode = DRAW_MODE_NORMAL;
				} else {
					if (mbDrm) {
						if (mThumbBitmap != null && mThumbBitmap.isRecycled() == false) {
							mThumbBitmap.recycle();
							mThumbBitmap = null;
						}
					}

					mMimeType = imageView.mMimeType;
					mBitmapOriH = imageView.mBitmapOriH;
					mBitmapOriW = imageView.mBitmapOriW;
					mFileName = imageView.mFileName;
					mFilePath = imageView.mFilePath;
					mbDrm = imageView.mbDrm;
					mDrmType = imageView.mDrmType;
					mType = imageView.mType;
					mAlbumImage = imageView.mAlbumImage;
					mOnlineLoadingIndicator = imageView.mOnlineLoadingIndicator;
					mbExpire = imageView.mbExpire;
					mbDrmThumb = imageView.mbDrmThumb;
					mbCorrupt = imageView.mbCorrupt;
					mbExif = imageView.mbExif;

					if (imageView.mbDrm) {
						if (imageView.mThumbBitmap != null && imageView.mThumbBitmap.isRecycled() == false) {
							imageView.mThumbBitmap.recycle();
							imageView.mThumbBitmap = null;
						}
					}

					imageView.mbCorrupt = false;
					imageView.mIndex = -1;
					imageView.mMimeType = null;
					imageView.mFileName = null;
					imageView.mFilePath = null;
					imageView.mbDrm = false;
					imageView.mDrmType = -1;
					imageView.mType = -1;
					imageView.mOnlineLoadingIndicator = 6;
					imageView.mbDrmThumb = false;
					imageView.mDrawMode = DRAW_MODE_NORMAL;
					imageView.mbExpire = false;
					imageView.mbExif = false;
					mDrawMode = DRAW_MODE_NORMAL;
				}
				super.copyFrom(src);
			}
		}

		public void setOnlineIndicator(int indicator) {
			mOnlineLoadingIndicator = indicator;
		}

		/**
		 * Records DRM flags and, for DRM items, the file name taken from mFilePath. A GIF with
		 * more than one frame becomes TYPE_ANIMATED.
		 */
		public void setDrmInfo(boolean bdrm, int drmType, boolean bExpire,
				boolean bDrmThumb, int gifFrameCount) {
			mbDrm = bdrm;
			mbExpire = bExpire;
			mDrmType = drmType;
			mbDrmThumb = bDrmThumb;
			if (mbDrm) {
				// Keep only the last path segment as the file name.
				mFileName = mFilePath;
				int i;

				while ((i = mFileName.indexOf("/")) != -1)
					mFileName = mFileName.substring(i + 1);
			}
			if (mMimeType != null) {
				if (mMimeType.equals("image/gif") && gifFrameCount>1)
					mType = TYPE_ANIMATED;
			}
		}

		/**
		 * Without an AlbumImage the type is derived here: corrupt, video (counted as animated), or
		 * a GIF opened to count its frames, where more than 1 frame makes it animated. With an
		 * AlbumImage the cached flags decide.
		 */
		public void setImageInfo(String mimeType, int index, int width,
				int height, boolean corrupted, boolean exif, AlbumImage albumImage) {
			if (albumImage == null) {
				mIndex = index;
				mMimeType = mimeType;
				mBitmapOriW = width;
				mBitmapOriH = height;
				mbExif = exif;

				if (corrupted) {
					mType = TYPE_CORRUPT;
					mbCorrupt = true;
				} else {
					mType = TYPE_GENERAL_IMG;
					if (mMimeType != null) {

						if (mMimeType.startsWith("video")) {
							mType = TYPE_ANIMATED;
						} else if (mMimeType.equals("image/gif") && albumImage == null) {
							int gifFrameCount = 0;
							if (mFilePath != null) {

								Uri uri = Uri.parse(mFilePath);
								// Content URIs from providers other than media are read through
								// the content resolver; anything else is treated as a file path.
								if (uri != null && uri.isAbsolute() && uri.getScheme().equals("content") && ! uri.getAuthority().equals("media")) {
									InputStream is = null ;
										try {
											is = this.getContext().getContentResolver().openInputStream(uri);
											GifView.FrameByFrameData fbfd = new GifView.FrameByFrameData(is);
											fbfd.LoadData( 1 ) ;
											gifFrameCount = fbfd.getCount() ;
											fbfd.FreeResource();
									} catch(FileNotFoundException e ) {
										e.printStackTrace();
									}
								} else {
									GifView.FrameByFrameData fbfd = new GifView.FrameByFrameData( mFilePath);
									fbfd.LoadData( 1 ) ;
									gifFrameCount = fbfd.getCount() ;
									fbfd.FreeResource();
								}
							}
							if (gifFrameCount > 1) {
								mType = TYPE_ANIMATED;
							}
						}
					}
				}
			} else if (albumImage != null) {
				mAlbumImage = albumImage;
				mIndex = albumImage.index;
				mMimeType = albumImage.mime;
				mBitmapOriW = width;
				mBitmapOriH = height;
				if (albumImage.bCorrupt) {
					mType = TYPE_CORRUPT;
					mbCorrupt = true;
				}else if (albumImage.bVideo || (albumImage.bGif && albumImage.gifFrame > 1)) {
					mType = TYPE_ANIMATED;
				}
			}
		}

		/**
		 * Pans so that an image shorter or narrower than the view is centred on that axis, and a
		 * larger one leaves no gap at an edge. e.g. view height 800, mapped height 600 with top at
		 * 50: newY is 100, deltaY is -50, and panBy moves it down 50.
		 */
		public void orientationCompensation() {
			if(mBitmapDisplayed != null){
				Matrix rotateMatrix = getImageViewMatrix();
				float [] topAndLeft = {0,0};
				float [] bottomAndRight = {0,0};

				if (rotateMatrix == null || rotateMatrix.isIdentity())
					return;

				topAndLeft[0] = 0;
				topAndLeft[1] = 0;
				bottomAndRight[0] = mBitmapDisplayed.getWidth();
				bottomAndRight[1] = mBitmapDisplayed.getHeight();
				rotateMatrix.mapPoints(topAndLeft);
				rotateMatrix.mapPoints(bottomAndRight);

				int width = getWidth();
				int height = getHeight();
				int bitmapWidth = (int) (bottomAndRight[0] - topAndLeft[0]);
				int bitmapHeight = (int) (bottomAndRight[1] - topAndLeft[1]);
				int deltaX = 0;
				int deltaY = 0;

				if (bitmapHeight > height) {
					if (topAndLeft[1] > 0)
						deltaY = (int) topAndLeft[1];
					else if (bottomAndRight[1] < height)
						deltaY = Math.min((int) bottomAndRight[1] - height, 0);
				} else {
					int newY = (height - bitmapHeight) / 2;
					deltaY = (int) topAndLeft[1] - newY;
				}

				if (bitmapWidth > width) {
					if (topAndLeft[0] > 0)
						deltaX = (int) topAndLeft[0];
					else if (bottomAndRight[0] < width)
						deltaX = Math.min((int) bottomAndRight[0] - width, 0);
				} else {
					int newX = (width - bitmapWidth) / 2;
					deltaX = (int) topAndLeft[0] - newX;
				}

				if (deltaX != 0 || deltaY != 0) {
					panBy(-deltaX, -deltaY);
				}
			}
		}




		private int mPanStartX = 0;

		/**
		 * Hit test against a box the size of the bitmap centred on the screen, where the
		 * indicators are drawn.
		 */
		private boolean detectTapIn(Bitmap bm, float fx, float fy) {
			if (bm == null || (bm != null && bm.isRecycled())) {
				return false;
			}
			if (fx > mScreenW / 2 - bm.getWidth() / 2
					&& fx < mScreenW / 2 + bm.getWidth() / 2
					&& fy > mScreenH / 2 - bm.getHeight() / 2
					&& fy < mScreenH / 2 + bm.getHeight() / 2) {
				return true;
			}
			return false;
		}

		/**
		 * Only inside MainActivity: marks the view as leaving, resets DRM state and returns to the
		 * grid.
		 */
		private boolean Tap2LeaveFullscreen() {
			if (mContext instanceof MainActivity) {
				if (mViewImage != null) {
					mViewImage.mLeaveFullScreen = true;
					mViewImage.resetDrmState();
				}
				((MainActivity) mContext).backFromFullScreen(true);
				return true;
			}
			return false;
		}
		
		/**
		 * Decides whether a tap opens the item. DRM items branch on animated, DRM-thumbnail or
		 * expired state and may open the video player, the GIF player or a DRM dialog; non-DRM
		 * animated items open when the tap hits the play indicator. Returns true when the tap was
		 * used; mSingleTapUp then keeps the tap confirm from leaving full screen.
		 */
		private boolean playContent(int x, int y) {
			com.htc.album.ImageManager.IImage item = mViewImage.mAllImages.getImageAt(mViewImage.mCurrentPosition);
			if (item == null) {
				return false;
			}
			
			if (item.isDrm()) {
				boolean playable = false;
				String mime = item.getMimeType();
				// When this DRM item was already requested, only multi-frame GIFs go on to the
				// checks below.
				if (mViewImage.mDrmRequestPos == mViewImage.mCurrentPosition) {
					if (mime != null && !mime.equals("image/gif")) {
						return false;
					}
					if (((ImageManager.DrmMedia) item).getFrameCount() <= 1) {
						return false;
					}
				}

				// mType 1 is TYPE_ANIMATED; a tap on the play indicator either plays the item or
				// shows DrmManager's message.
				if (mType == 1 && !mbExpire) {
					if (detectTapIn(mViewImage.mVideoIndicator, x, y)) {
						int state = ((ImageManager.DrmMedia) item).updateDrmState(false);
						Log.d("FullScreenView", "DRM file " + item.fullSizeImageUri() + " state = " + state);
						int drmType = ((ImageManager.DrmMedia) item).getDrmType();
						
						// State -1 or DRM type 1 plays directly without a dialog.
						if (state == -1 || drmType == 1) {
							
							mSingleTapUp = true;
							playable = true;
							if (item.isVideo()) {
								mViewImage.changeToVideoView(item);
							} else {
								mViewImage.changeToGifPlayer(item, true);
							}
						} else {
							mSingleTapUp = true;
							playable = true;
							DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
						}
					}
					
				} else if (mbDrmThumb && !mbExpire) {
					// Reacts only while the centre pane itself shows a DRM thumbnail, and only
					// when DrmManager reports a state other than -1.
					if (detectTapIn(mThumbBitmap, x, y) && mbDrmThumb) {
						if (mViewImage.mImageViews == null 
							|| mViewImage.mImageViews[1] == null
							|| mViewImage.mImageViews[1].mbDrmThumb) {
							
							int state = DrmManager.getDrmState(mContext, item.fullSizeImageUri(), false);
							if (state != -1) {
								mSingleTapUp = true;
								playable = true;
								DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
							} else {
								playable = false;
							}
						} else {
							playable = false;
						}
					}
					
				} else if (mbExpire) {
					if (detectTapIn(mViewImage.mDrmBigLock, x, y)) {
						if (mBitmapDisplayed != null) {
							if (item.getMimeType().equals("image/gif")) {
								mSingleTapUp = true;
								mViewImage.changeToGifPlayer(item, true);
							} else if (item.getMimeType().startsWith("video")) {
								mSingleTapUp = true;
								mViewImage.changeToVideoView(item);
							}
						} else {
							int state = DrmManager.getDrmState(mContext, item.fullSizeImageUri(), false);
							Log.d("FullScreenView", "DRM file " + item.fullSizeImageUri() + " state = " + state);
							if (state != -1) {
								mSingleTapUp = true;
								DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
							}
						}
						// a tap on the lock is always consumed
						playable = true;
					}
				}
				return playable;

			} else {
				if (mType == TYPE_ANIMATED) {
					if (detectTapIn(mViewImage.mVideoIndicator, x, y)) {
						if (item.getMimeType().startsWith("video")) {
							mSingleTapUp = true;
							mViewImage.changeToVideoView(item);
							return true;
						} else if (item.getMimeType().equals("image/gif")) {
							mSingleTapUp = true;
							mViewImage.changeToGifPlayer(item, false);
							return true;
						}
					}
				}
			}
			
			return false;
		}

		private String action2Str(int action) {
			String str = null;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				str = "action down";
				break;
			case MotionEvent.ACTION_UP:
				str = "action up";
				break;
			case MotionEvent.ACTION_MOVE:
				str = "action move";
				break;
			case MotionEvent.ACTION_CANCEL:
				str = "action cancel";
				break;
			case MotionEvent.ACTION_OUTSIDE:
				str = "action outside";
				break;
			default:
				str = "unknown action";
			}
			return str;
		}

		/**
		 * Zoom status 1 animates to max zoom around the last zoom centre; status 2 returns to
		 * scale 1 at the view centre. Both take 300 ms.
		 */
		private void bounceAnimation() {
			int status = getZoomStatus();
			float targetScale;
			final float duration = 300;
			switch (status) {
				case 1:
					targetScale = getMaxZoom();
					smartZoom(targetScale, mLastZoomCenterX, mLastZoomCenterY, duration);
					break;
					
				case 2:
					int _x = getWidth() / 2;
					int _y = getHeight() / 2;
					targetScale = 1.0F;
		
					smartZoom(targetScale, _x, _y, duration);
					break;
			}
		}

		/**
		 * Queues a full-resolution decode of this pane's file, rotated by the cached degrees or
		 * the item's own. Online albums never use it.
		 */
		void startDecodeHQ() {
			if (mViewImage == null) {
				Log.e("FullScreenView", "[startDecodeHQ] view image not assign to image view touch");
				return;
			}
			
			if (mViewImage.mIsOnlineAlbum) {
				return;
			}
			int degree = 0;
			if (mAlbumImage != null) {
				degree = mAlbumImage.degree;
			} else {
				com.htc.album.ImageManager.IImage item = mViewImage.mAllImages.getImageAt(mIndex);
				if (item != null) {
					degree = item.getDegreesRotated();
				}
			}
			mViewImage.mHQDecodeTh.addTask(mFilePath, degree);
		}

		/**
		 * Asked of the neighbour pane before the strip scrolls toward it, so paging waits for a
		 * loaded neighbour.
		 */
		boolean canScroll() {
			if (mViewImage == null) {
				Log.e("FullScreenView", "[canScroll] view image not assign to image view touch");
				return false;
			}

			if (mViewImage.mIsOnlineAlbum) {
				return true;
			}

			if (mbCorrupt) {
				return true;
			}

			if (mThumbBitmap != null && (!mThumbBitmap.isRecycled())) {
				return true;
			}

			// Only middle positions can refuse. A non-DRM item there scrolls only when mType is TYPE_ANIMATED.
			// The first and last positions always return true.
			if (mIndex > 0 && mIndex < mViewImage.mAllImages.getCount() - 1) {
				if (mbDrm) {
					return true;
				} else {
					return (mType == TYPE_ANIMATED);
				}
			}

			return true;
		}

		/**
		 * Click gestures go to the GestureDetector first; if it consumes the event, or the view is
		 * leaving, nothing else runs. Gesture.recognize then returns a code: the branches treat 4
		 * as a drag, 8 and 9 as zoom in and out, 12 and 13 as a second finger going down and up.
		 * The action code drives the state machine.
		 */
		public boolean handleTouchEvent(MotionEvent event) {
			ScrollHandler scrollHandler = scrollHandler();
			if (scrollHandler == null) {
				return true;
			}

			if (mUsedMultiTouchDetector) {
			}

			if (mGestureDetector.onTouchEvent(event) || (mViewImage != null && mViewImage.mLeaveFullScreen)) {
				return true;
			}

			int vCount = getWidth();
			float eventX = event.getX();
			float eventY = event.getY();

			int g;
			if (!mUsedMultiTouchDetector) {
				g = mGesture.recognize(event);
			} else {
				g = 1;
			}

			// Keeps the action code and drops the pointer index bits, so ACTION_POINTER_UP is seen
			// for any finger.
			int action = event.getAction() & 0xf;

			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					mOnDown = true;
					mDoScrollBounce = false;
					// Records the strip position, the pan translation and the mapped image corners
					// at touch-down; ACTION_UP and panning measure from them.
					mScrollerStartX = scrollHandler.getScrollX();

					Matrix m = getImageViewMatrix();
					mPanStartX = (int) getTranslateX(m);
					mPanStartY = (int) getTranslateY(m);

					if (mBitmapDisplayed == null || (mBitmapDisplayed != null && mBitmapDisplayed.isRecycled())) {
						mPanCurrRightBottom[0] = mPanCurrRightBottom[1] = 0;
					} else {
						mPanCurrRightBottom[0] = mBitmapDisplayed.getWidth();
						mPanCurrRightBottom[1] = mBitmapDisplayed.getHeight();
					}
					m.mapPoints(mPanCurrLeftTop);
					m.mapPoints(mPanCurrRightBottom);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// An ACTION_UP without a matching touch-down is ignored.
					if (mOnDown) {
						Log.d("FullScreenView", "[HTCAlbum][FullScreenView][handleTouchEvent]: ACTION_UP");
						mOnDown = false;
					} else {
						return true;
					}

					if (mTouchState == TOUCH_STATE_PANNING) {
						mDoPinchZoomBounce = true;
					} else if (getZoomStatus() != 0) {
						mDoPinchZoomBounce = true;
					}

					// A second finger lifting is not treated as the end of a page swipe.
					if (g != 13) {
						int nIndex = -1;

						// While the strip is still animating, a drag of more than 5 px selects the
						// neighbour on the side given by its sign.
						if (scrollHandler.isScrolling()) {
							float flingThreshold = 5; // pixel
							float dragX = mGesture.getDragDistanceX();
							if (dragX > flingThreshold) {
								nIndex = mViewImage.mCurrentPosition + 1;
							} else if (dragX < -flingThreshold) {
								nIndex = mViewImage.mCurrentPosition - 1;
							}
						} else {
							// Otherwise the strip must have moved past a threshold: on a 480 px
							// screen, 85 px at fit scale or 165 px when zoomed.
							int nThreshold = 0;
							if (getScale() > 1) {
								nThreshold = sPadding + mScreenW / 3;
							} else {
								nThreshold = sPadding + mScreenW / 6;
							}

							int nScrollDiff = scrollHandler.getScrollX() - mScrollerStartX;

							if (nScrollDiff > nThreshold) {
								nIndex = mViewImage.mCurrentPosition + 1;
							} else if (nScrollDiff < -nThreshold) {
								nIndex = mViewImage.mCurrentPosition - 1;
							}
						}

						int imageCount = 0;
						if (mViewImage.mIsOnlineAlbum) {
							imageCount = mViewImage.getPhotosCountOnline();
						} else {
							imageCount = mViewImage.mAllImages.getCount();
						}
						// In range, the view moves to that page; at either end the strip bounces
						// back to the centre pane at sScrollOffset.
						if (nIndex >= 0 && nIndex < imageCount) {
							// Locks the view, as handleKeyEvent does, so the two kinds of page
							// change do not overlap.
							synchronized (mViewImage) {
								mScrollImage = true;
								mViewImage.mDrmRequestPos = -1;

								if (mViewImage.mHQDecodeTh != null) {
									mViewImage.mHQDecodeTh.cancel();
								}

								mViewImage.mFirst = false;
								mViewImage.setImage(nIndex, true);

								mSubTouchStateX = -1;
							}
						} else {
							mDoScrollBounce = true;
							scrollHandler.startScrollTo(sScrollOffset, 0);
						}
						mTouchState = TOUCH_STATE_REST;
						mTouchSubState = TOUCH_SUB_STATE_NONE;
						mSubTouchStateX = TOUCH_SUB_STATE_X_NONE;
						mPanDist = 0;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (!mOnDown) {
						break;
					}

					if (g == 8 || g == 9) { // zoom in / zoom out
						mTouchState = TOUCH_STATE_ZOOM;
						mTouchSubState = TOUCH_SUB_STATE_NONE;
						mDoPinchZoomBounce = false;
					} else if (g == 13) {
						mDoPinchZoomBounce = true;
						mTouchState = TOUCH_STATE_ZOOM;
						mTouchSubState = TOUCH_SUB_STATE_SECOND_FINGER_UP;
						mEatDragEvt = 0;
						invalidate();
					} else if (g == 12) {
						mDoPinchZoomBounce = false;
						mTouchState = TOUCH_STATE_ZOOM;
						mTouchSubState = TOUCH_SUB_STATE_SECOND_FINGER_DOWN;
						mSubTouchStateX = TOUCH_SUB_STATE_X_NONE;
					} else if (g == 4) {
						if (mTouchSubState == TOUCH_SUB_STATE_SECOND_FINGER_UP) {
							mTouchState = TOUCH_STATE_ZOOM;
						} else {
							mTouchState = TOUCH_STATE_PANNING;
						}
					} else if (g == 1) {
						mTouchState = TOUCH_STATE_REST;
					}

					switch (mTouchState) {
						case TOUCH_STATE_PANNING: {
							if (mTouchSubState != TOUCH_SUB_STATE_PANNING_DIMISS_ON_SCREEN_CONTROL) {
								mTouchSubState = TOUCH_SUB_STATE_PANNING_DIMISS_ON_SCREEN_CONTROL;
							}

							if (g == 4) {
								Gesture.DragBehavior drag = (Gesture.DragBehavior) mGesture.getActiveBehavior();
								int dx = (int) drag.getDistanceX();
								int dy = (int) drag.getDistanceY();
								
								// Total horizontal drag of this gesture; online captions hide once
								// it exceeds 10 px.
								mPanDist += Math.abs(dx);
								boolean outsidePan = false;
								// At fit scale, dragging moves the strip instead of the image.
								if (getScale() <= 1)
									outsidePan = true;

								if (outsidePan) {
									if (mViewImage.mIsOnlineAlbum && mViewImage.mDataCenter != null && mPanDist > 10) {
										showCommentPanel(mViewImage, false);
										View titleView = mViewImage.findViewById(R.id.count);
										if (titleView != null) {
											titleView.setVisibility(View.GONE);
										}

										TextView captionView = (TextView) mViewImage.findViewById(R.id.caption);
										captionView.setText("");
									}
									
									int size = -dx;
									if (!mViewImage.mIsOnlineAlbum) {
										if (size < 0) {
											// A local drag toward a neighbour that cannot scroll
											// yet is ignored.
											if (!mViewImage.mImageViews[0].canScroll()) {
												Log.w("FullScreenView", "can not scroll to left");
												break;
											}
										} else if (size > 0) {
											if (!mViewImage.mImageViews[2].canScroll()) {
												Log.w("FullScreenView", "can not scroll to right");
												break;
											}
										}
									}	//if (!mViewImage.mIsOnlineAlbum) {
									
									scrollHandler.scrollBy(size, 0);
								} else {
									// Zoomed pan. Vertical movement is clamped so that the image
									// edges stay at or beyond the screen edges.
									Matrix m = getImageViewMatrix();
									int w, h;
									w = (int) (mBotRight[0] - mTopLeft[0]);
									h = (int) (mBotRight[1] - mTopLeft[1]);

									int topEdge, bottomEdge;
									// e.g. screen height 800 and image height 1200: translate Y
									// may range from -400 to 0; an image no taller than the screen
									// does not move vertically.
									if (h <= mScreenH) {
										bottomEdge = topEdge = 0;
									} else {
										topEdge = 0;
										bottomEdge = -(h - mScreenH);
									}

									int y = (int) getTranslateY(m);
									int moveY = dy;
									if (moveY != 0) {
										if (bottomEdge == 0) {
											moveY = 0;
										} else if (y + moveY > topEdge) {
											moveY = topEdge - y;
										} else if (y + moveY < bottomEdge) {
											moveY = bottomEdge - y;
										}
										panBy(0, moveY);
									}

									int leftEdge, rightEdge;
									if (w <= mScreenW) {
										rightEdge = leftEdge = 0;
									} else {
										rightEdge = 0;
										leftEdge = -(w - mScreenW);
									}
									 
									int moveX = dx;
									if (moveX != 0) {
										// In TOUCH_SUB_STATE_SCROLL_NEXT the pan began at the left limit, so a
										// drag moves the page strip instead of the image. A
										// rightward drag that brings the strip back to
										// mScrollerStartX switches to TOUCH_SUB_STATE_PANNING_X, and the remainder is
										// applied as a pan.
										if (mSubTouchStateX == TOUCH_SUB_STATE_SCROLL_NEXT && Math.abs(mPanStartX - leftEdge) < 3) {
											int srcX = scrollHandler.getScrollX();
											int dstX = srcX - moveX;
											if (moveX > 0 && dstX <= mScrollerStartX) {
												mSubTouchStateX = TOUCH_SUB_STATE_PANNING_X;
												scrollHandler.scrollBy(-(srcX - mScrollerStartX), 0);
												panBy(mScrollerStartX - dstX, 0);
											} else {
												scrollHandler.scrollBy(-moveX, 0);
											}
											break;
										} else if (mSubTouchStateX == TOUCH_SUB_STATE_SCROLL_PREVIOUS && Math.abs(mPanStartX - rightEdge) < 3) {
											int srcX = scrollHandler.getScrollX();
											int dstX = srcX - moveX;
											if (moveX < 0 && dstX >= mScrollerStartX) {
												mSubTouchStateX = TOUCH_SUB_STATE_PANNING_X;
												scrollHandler.scrollBy(-(srcX- mScrollerStartX), 0);
												panBy(mScrollerStartX - dstX, 0);
											} else {
												scrollHandler.scrollBy(-moveX, 0);
											}
											break;
										} else {
											// Dragging left on a wide image: once the right edge
											// reaches the view edge, the first 10 px of drag are
											// absorbed before the strip starts moving to the next
											// page.
											if (moveX < 0) {
												if (mCurBitmapWidth > vCount) {
													if (Math.abs((int) mBotRight[0] - (vCount - leftEdge)) <= 1) {
														mDelta += moveX;
														if (mDelta < -10) {
															moveX = mDelta + 10;
														} else {
															break;
														}
													}
													mDelta = 0;
													float finalX = mBotRight[0] + moveX;
													// When the drag would pass the right edge, the image
													// is pinned there; the strip scrolls by the excess
													// only if the pan began at the left limit.
													if (finalX <= vCount) {
														panBy((int) (vCount - mBotRight[0]), 0);
														if (Math.abs(mPanStartX - leftEdge) < 3) {
															mSubTouchStateX = TOUCH_SUB_STATE_SCROLL_NEXT;
															scrollHandler.scrollBy((int) (vCount - finalX), 0);
														}
														break;
													} else {
														panBy(moveX, 0);
														break;
													}
												} else {
													// An image no wider than the view moves the strip
													// directly.
													mSubTouchStateX = TOUCH_SUB_STATE_SCROLL_NEXT;
													scrollHandler.scrollBy(-moveX, 0);
													break;
												}
											} else if (moveX > 0) {
												// Mirror case for dragging right toward the previous
												// page.
												if (mCurBitmapWidth > vCount) {
													if (Math.abs((int) Math.floor(mTopLeft[0]) - leftEdge) <= 1) {
														mDelta += moveX;
														if (mDelta > 10) {
															moveX = mDelta - 10;
														} else {
															break;
														}
													}
													mDelta = 0;
													if (moveX + mTopLeft[0] > 0) {
														mSubTouchStateX = TOUCH_SUB_STATE_SCROLL_PREVIOUS;
														panBy((int) (-mTopLeft[0]), 0);
														if (mCurBitmapWidth > vCount && Math.abs(mPanStartX - rightEdge) < 3) {
															mSubTouchStateX = TOUCH_SUB_STATE_SCROLL_PREVIOUS;
															scrollHandler.scrollBy((int) (-(moveX + mTopLeft[0])), 0);
														}
														break;
													} else {
														panBy(moveX, 0);
														break;
													}
												} else {
													mSubTouchStateX = TOUCH_SUB_STATE_SCROLL_PREVIOUS;
													scrollHandler.scrollBy(-moveX, 0);
													break;
												}
											}//if (moveX < 0) 
										}
									}//if (moveX != 0) {
								}//if (outsidePan) 
							}
							break;
						}
						case TOUCH_STATE_ZOOM: {
							if (!canZoom()) {
								break;
							}
							// Pinch zoom works for local images and for online ones whose full
							// photo is present (state 8), and not while the drag is paging the
							// strip.
							if (!mViewImage.mIsOnlineAlbum || (mViewImage.mIsOnlineAlbum && mOnlineLoadingIndicator == 8)) {
								if (mBitmapDisplayed != null && mSubTouchStateX != TOUCH_SUB_STATE_SCROLL_PREVIOUS && mSubTouchStateX != TOUCH_SUB_STATE_SCROLL_NEXT) {
									if (mTouchSubState == TOUCH_SUB_STATE_SECOND_FINGER_UP || mTouchSubState == TOUCH_SUB_STATE_SECOND_FINGER_DOWN) {
										mEatDragEvt++;
										// After a pinch ends, the next 30 move
										// events are eaten before the touch state returns to idle.
										if (mEatDragEvt <= 30) {
											break;
										}
										mTouchState = TOUCH_STATE_REST;
										mTouchSubState = TOUCH_SUB_STATE_NONE;
									} else {
										Gesture.ZoomBehavior scale = (Gesture.ZoomBehavior) mGesture.getActiveBehavior();
										float weight = scale.weight();
										int x = (int) scale.getCenterX();
										int y = (int) scale.getCenterY();

										// The weight is divided by 150 and capped at 0.1, so each
										// move event zooms by at most 10%, and below 0.009 it is
										// ignored. e.g. weight 30 gives 0.2, capped to 0.1, target
										// 1.1.
										weight /= 150;
										if (weight > 0.1f) {
											weight = 0.1f;
										}
										if (weight > 0.009f) {
											float targetScale = 1.0f;
											if (g == 8) {
												mViewImage.loadQualityImage(true, true);
												targetScale += weight;
											} else if (g == 9) {
												targetScale -= weight;
											}
											
											final float prevScale = getScale();
											zoomInAt(targetScale, x, y);
											// Online captions hide when the scale rises past 1 and
											// come back when it drops to 1 or below.
											if (mViewImage.mIsOnlineAlbum) {
												final float curScale = getScale();
												if (prevScale <= 1.0f && curScale > 1.0f) {
													if (mViewImage.mDataCenter != null) {
														showCommentPanel(mViewImage, false);
													}
												} else if (prevScale > 1.0f && curScale <= 1.0f) {
													if (mViewImage.mDataCenter != null) {
														mViewImage.fetchCommentTitle();
														showCommentPanel(mViewImage, mViewImage.mPrefs.getBoolean("showCaption", true));
													}
												}
											}
										}
									}
								}
							}
							break;
						} //TOUCH_ZOOM
						default:
							break;
					}//switch (mTouchState)
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					mTouchState = TOUCH_STATE_REST;
					mTouchSubState = TOUCH_SUB_STATE_NONE;
					mSubTouchStateX = -1;

					break;
				}
				case MotionEvent.ACTION_POINTER_UP: {
					// Lifting the second finger at scale 1 or below switches back to bitmap mode
					// 0, then bounce-back and a 30-event drag lockout start.
					if (g == 13) {
						if (getScale() <= 1.0f) {
							switchBitmap(0);
						}
					
						mDoPinchZoomBounce = true;
						mTouchState = TOUCH_STATE_ZOOM;
						mTouchSubState = TOUCH_SUB_STATE_SECOND_FINGER_UP;
						mEatDragEvt = 0;
						invalidate();
					}
					break;
				}
				default:
					break;
			}
			
			return true;
		}//handleTouchEvent

        /**
         * Ignored when zoom is not possible or the strip is moving. Images with a width or height
         * of half the view or less use smartZoom; larger ones use the timed zoom helpers. A zoomed
         * image returns to scale 1; otherwise it zooms to getDoubleTapZoom at the tap. Both
         * animations take 600 ms.
         */
        private void onDoubleClick(float x, float y) {
            if (!canZoom() || scrollHandler() == null || scrollHandler().isScrolling())
                return;
            final FullScreenView viewImage = mViewImage;
            final float scale = 1.0F;
            boolean old = false;
            changeDrawMode(DRAW_MODE_NORMAL);
            if (mAlbumImage != null) {
                if (mAlbumImage.width > (getWidth() / 2) && mAlbumImage.height > (getHeight() / 2)) {
                    old = false;
                } else {
                    old = true;
                }
            } else {
                if (mBitmapDisplayed.getWidth() > (getWidth() / 2) && mBitmapDisplayed.getHeight() > (getHeight() / 2)) {
                    old = false;
                } else {
                    old = true;
                }
            }

            if (getScale() > 1f) {
                switchBitmap(0);
                if(old)
                    smartZoom(scale, (getWidth() / 2), (getHeight() / 2), 600.0F);
                else
                    zoomOutByTime(scale, (getWidth() / 2), (getHeight() / 2), 600.0F);
            } else {
                switchBitmap(1);
                if(old)
                    smartZoom(getDoubleTapZoom(), x, y, 600.0F);
                else
                    zoomToCenterByTime(getDoubleTapZoom(), (int) x, (int) y, 600.0F);
            }
        }
        /**
         * Visible area in bitmap coordinates. e.g. scale 2, base offset 0, image translated to
         * (-300, -200) on a 480 × 800 screen: left 150, top 100, right 390, bottom 500.
         */
        public void caculPartialRect() {
            mPartialRect.setEmpty();
            Matrix m = getImageViewMatrix();
            float[] points = new float[]{0, 0};
            final float offsetX = getValue(mBaseMatrix, Matrix.MTRANS_X);
            final float offsetY = getValue(mBaseMatrix, Matrix.MTRANS_Y);
            final float scale = getScale();

            m.mapPoints(points);

            float left = Math.abs(points[0]);
            float top = Math.abs(points[1]);

            // left,right,top,bottom
            left = (left + offsetX * scale) / scale;
            float right = left + FullScreenView.mScreenW / scale;
            top = (top + offsetY * scale) / scale;
            float bottom = top + FullScreenView.mScreenH / scale;

            mPartialRect.left = (int)left;
            mPartialRect.right = (int)right;
            mPartialRect.top = (int)top;
            mPartialRect.bottom = (int)bottom;
        }
        /**
         * An online image without its full photo (state other than 8) fits entirely, using the
         * smaller of the two ratios; other cases use the base calculation.
         */
        @Override
        protected void calculateZoomRatio(float viewWidth, float viewHeight, float w, float h) {
            if (mViewImage != null){
                if(mViewImage.mIsOnlineAlbum && mOnlineLoadingIndicator != 8){
                    float ratioX = viewWidth / w;
                    float ratioY = viewHeight / h;
                    mBaseMinZoom = Math.min(ratioX, ratioY);
                }else{
                    super.calculateZoomRatio(viewWidth, viewHeight, w, h);
                }
            }else{
                Log.e("FullScreenView", "[calculateZoomRatio] view image not assign to image view touch");
            }
        }

        /**
         * After a zoom animation, local images request full and HQ bitmaps, except DRM images that
         * already hold a full bitmap; online images refresh their caption, shown only at scale 1
         * or below.
         */
        @Override
        protected void afterZoomAnimation(float offsetX, float offsetY) {
            final FullScreenView viewImage = mViewImage;
            if (viewImage == null) {
                Log.e("FullScreenView", "[afterZoomAnimation] view image not assign to image view touch");
                return;
            }
            if (!viewImage.mIsOnlineAlbum) {
                if (mFullBitmap == null || mFullBitmap.isRecycled() || !mbDrm) {
                    viewImage.loadQualityImage(true, true);
                }
            } else {
                if (viewImage.mDataCenter != null) {
                    viewImage.fetchCommentTitle();
                    FullScreenView.showCommentPanel(viewImage, getScale() <= 1f && viewImage.mPrefs.getBoolean("showCaption", true));
                }
            }
        }
        /**
         * Also false for a recycled bitmap, and for online images whose full photo is not yet
         * present.
         */
        boolean canZoom() {
            final FullScreenView viewImage = mViewImage;
            if(viewImage == null){
                Log.e("FullScreenView", "[canZoom] view image not assign to image view touch");
                return false;
            }
            // TYPE_ANIMATED and TYPE_CORRUPT, a missing bitmap and DRM thumbnails are never zoomable.
            if (mType == TYPE_ANIMATED
                    || mType == TYPE_CORRUPT
                    || mBitmapDisplayed == null || mbDrmThumb) {
                return false;
            }

            if (mBitmapDisplayed != null && mBitmapDisplayed.isRecycled()) {
                return false;
            }

            if (viewImage.mIsOnlineAlbum) {
                if (mOnlineLoadingIndicator != 8) {
                    return false;
                }
            }

            return true;
        }
        /**
         * With trackball scrolling off, D-pad keys go to the base view. Otherwise BACK zooms out
         * or leaves; D-pad arrows pan 7 px and, at fit scale or once shifted past the slack, move
         * to the neighbour; centre zooms in by 1.2. The finally block performs the page move, so
         * it runs after each early return.
         */
        public boolean handleKeyEvent(KeyEvent event) {
            boolean isKeyHandled = true;
            int keyCode = event.getKeyCode();
            if (mEnableTrackballScroll == false && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                isKeyHandled = super.onKeyDown(keyCode, event);
            }else{
                int newPos = -2;
                if(mViewImage == null){
                    Log.e("FullScreenView", "[handleKeyEvent] full screen view doesn't assign to Image view touch");
                    return false;
                }
                int curPos = mViewImage.mCurrentPosition;
                try {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (getScale() > 1f) {
                                zoomTo(1.0f);
                                switchBitmap(0);
                                mSubTouchStateX = -1;
                            } else {
                                if (mViewImage != null) {
                                    mViewImage.mLeaveFullScreen = true;
                                    mViewImage.finish();
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            panBy(0, 7);
                            center(true, true, false);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            panBy(0, -7);
                            center(true, true, false);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            panBy(7, 0);
                            // At the first image no slack applies.
                            int maxOffset = (curPos == 0) ? 0: sHysteresis;
                            if ((getScale() <= 1f) || isShiftedToNextImage(true, maxOffset)) {
                                newPos = curPos - 1;
                            } else {
                                center(true, true, true);
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            panBy(-7, 0);
                            int pics = 0;
                            if(mViewImage.mIsOnlineAlbum){
                                pics = mViewImage.getPhotosCountOnline();
                            }else{
                                pics = mViewImage.mAllImages.getCount() ;
                            }
                            maxOffset = (curPos == (pics - 1)) ? 0 : sHysteresis;
                            if ((getScale() <= 1f) || isShiftedToNextImage(false, maxOffset)) {
                                newPos = curPos + 1;
                            } else {
                                center(true, true, true);
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (canZoom()) {
                                zoomIn(1.2f);
                                mViewImage.loadQualityImage(true, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                finally {
                    // switch to the neighbouring image once the key handling is done
                    if (mViewImage != null && !mViewImage.mLeaveFullScreen) {
                        // make sure the new image index is within range to avoid app crash
                        int pics = 0;
                        if (mViewImage.mIsOnlineAlbum) {
                            pics = mViewImage.getPhotosCountOnline();
                        } else {
                            pics = mViewImage.mAllImages.getCount();
                        }
                        if (newPos >= 0 && newPos < pics) {
                            synchronized (mViewImage) {
                                mViewImage.mFirst = false;
                                mViewImage.setImage(newPos, true);
                            }
                        } else if (newPos != -2){
                            center(true, true, false);
                        }
                    }
                }
                // Keys not returned from the switch, such as centre and other keys, also reach the
                // base view.
                return super.onKeyDown(keyCode, event);
            }
            return isKeyHandled;
        }


        /**
         * For isNext, true when the image's left edge has moved right past diffX; otherwise true
         * when the right edge has moved left of width minus diffX.
         */
        protected boolean isShiftedToNextImage(boolean isNext, int diffX) {
            Bitmap lastBitmap = mBitmapDisplayed;
            Matrix m = getImageViewMatrix();
            if (isNext) {
                float[] mapPoint = { 0, 0 };
                m.mapPoints(mapPoint);
                return mapPoint[0] > diffX;
            } else {
                int lastBitmapWidth = 0;
                if (lastBitmap != null) {
                    lastBitmapWidth = lastBitmap.getWidth();
                } else {
                    lastBitmapWidth = getWidth();
                }
                float[] mapPoint = { lastBitmapWidth, 0 };
                m.mapPoints(mapPoint);
                return mapPoint[0] + diffX < getWidth();
            }
        }

        /**
         * Draws the DRM file name first, then either the corrupt indicator or the bitmap with its
         * overlays; without a bitmap, only the DRM lock or the online state is drawn.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (mViewImage != null) {
                drawDrmFileName(canvas);
                // TYPE_CORRUPT draws only the corrupt indicator and never the bitmap.
                if ( mType == TYPE_CORRUPT) {
                    drawCorruptIndicator(canvas);
                } else if (!disableDrawing && mViewImage != null) {
                    if (mBitmapDisplayed != null && !mBitmapDisplayed.isRecycled()) {
                        // Without fast drawing, the bounce-back steps run before the normal draw;
                        // with fast drawing, the bitmap is drawn straight through the display
                        // matrix.
                        if (ScaleFastBitmapDrawble.mUsingFastDrawble == 0) {
                            doPinchZoomBouceBack();
                            doScrollBounceBack(canvas);
                            super.onDraw(canvas);
                        } else {
                            boolean bFastBitmap = drawZoomImgDirectlyByMatrix(canvas,mBitmapDisplayed, mDisplayMatrix);
                            if (!bFastBitmap) {
                                super.onDraw(canvas);
                            }
                        }
                        if (!mViewImage.mIsOnlineAlbum) {
                            drawVideoIndicator(canvas);
                            drawDrmSmallIndicator(canvas);
                        } else {
                            drawLoadedIndicator(canvas);
                        }
                    } else {
                        if (mbDrm) {
                            drawDrmBigIndicator(canvas);
						}
						if ( mViewImage.mIsOnlineAlbum ) {
							drawLoadedIndicator(canvas);
						}
                    }
                }
            }
        }

        private boolean drawZoomImgDirectlyByMatrix(Canvas canvas, Bitmap bitmp, Matrix mx) {
            boolean result = false;
            if (bitmp != null && canvas != null && mx != null) {
                canvas.drawBitmap(bitmp, mx, null);
                result = true;
            }
            return result;
        }

        private void drawIndexNumber(Canvas canvas){
		}

        /**
         * The DRM file name is drawn at (10, 30) in the message paint.
         */
        private void drawDrmFileName(Canvas canvas) {
			if (mbDrm && mViewImage != null && mViewImage.mDrmMsgPaint != null) {
				canvas.drawText(mFileName, 10, 30, mViewImage.mDrmMsgPaint);
			}
        }

        private void drawCorruptIndicator(Canvas canvas) {
            ImageViewTouch v = this;
            FullScreenView imageView = v.mViewImage;
            if (imageView != null) {
                Bitmap b = imageView.mCorruptIndicator;
                if ((b != null) && (!b.isRecycled())) {
                    canvas.drawBitmap(b,
                            ((v.getWidth() - b.getWidth()) / 2),
                            ((v.getHeight() - b.getHeight()) / 2), null);
                }
            }
        }

        private void drawVideoIndicator(Canvas canvas) {
            ImageViewTouch v = this;
            if (v.mType == TYPE_ANIMATED) {
                FullScreenView imageView = v.mViewImage;
                if (imageView != null) {
                    Bitmap b = imageView.mVideoIndicator;
                    if ((b != null) && (!b.isRecycled())) {
                        canvas.drawBitmap(b,
                                ((v.getWidth() - b
                                        .getWidth()) / 2),
                                ((v.getHeight() - b
                                        .getHeight()) / 2), null);
                    }
                }
            }
        }

        /**
         * Draws the small lock 40 px from the right edge. For a DRM thumbnail it adds the message
         * lines, starting 70 px below the centre and 20 px apart, using the split for the current
         * orientation.
         */
        private void drawDrmSmallIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null && mbDrm) {
                Bitmap b = imageView.mDrmSmallLock;
                if ((b != null) && (!b.isRecycled())) {
                    canvas.drawBitmap(b, this.getWidth() - 40, 10, null);
                    if ( mbDrmThumb ) {
                        if (mScreenH > mScreenW) {
							for (int i = 0; i < imageView.mDrmTapToViewMsgPortrait.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgPortrait[i], imageView.mDrmTapViewPortraitX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						} else {
							for (int i = 0; i < imageView.mDrmTapToViewMsgLandscape.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgLandscape[i], imageView.mDrmTapViewLandscapeX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						}
                    }
                }
            }
        }

        private void drawDrmBigIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null && mbDrm) {
                Bitmap b = imageView.mDrmBigLock;
                if ((b != null) && (!b.isRecycled())) {
					if ( mbExpire ) {
						canvas.drawBitmap(b, ((this.getWidth() - b.getWidth()) / 2), ((this.getHeight() - b.getHeight()) / 2), null);
	                    if (mScreenH > mScreenW) {
							for (int i = 0; i < imageView.mDrmTapToViewMsgPortrait.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgPortrait[i], imageView.mDrmTapViewPortraitX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						} else {
							for (int i = 0; i < imageView.mDrmTapToViewMsgLandscape.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgLandscape[i], imageView.mDrmTapViewLandscapeX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						}
					}
                }
            }
        }

        /**
         * Nothing is drawn in state 8; state 6 draws the loading bitmap and any other state the
         * corrupt bitmap.
         */
        private void drawLoadedIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null) {
                Bitmap b = imageView.mLoadingIndicator;
                if ((b != null) && (!b.isRecycled())
                        && (mOnlineLoadingIndicator != 8)) {
                    Bitmap indicator;
                    if (mOnlineLoadingIndicator == 6) {
                        indicator = imageView.mLoadingIndicator;
                    } else {
                        indicator = imageView.mCorruptIndicator;
                    }
                    // Position is always taken from the loading indicator's size
                    canvas.drawBitmap(indicator,
                            ((this.getWidth() - b.getWidth()) / 2),
                            ((this.getHeight() - b.getHeight()) / 2), null);
                }
            }
        }

        /**
         * Also refreshes mTopLeft and mBotRight, the mapped corners that panning reads. While
         * bouncing, each frame moves the image 40% of the remaining vertical gap, e.g. a 100 px
         * gap moves 40 px.
         */
        private void doScrollBounceBack(Canvas canvas) {
            Matrix mat = getImageViewMatrix();
            mTopLeft = new float[] { 0, 0 };
            mBotRight = new float[] { mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight() };
            mat.mapPoints(mTopLeft);
            mat.mapPoints(mBotRight);
            if (mDoScrollBounce) {
                float skewX = getSkewX(mat);
                float skewY = getSkewY(mat);
                float diff = 0;
                float viewH = getHeight();
                if (skewX == 0 && skewY == 0) {
                    mCurBitmapHeight = mBotRight[1] - mTopLeft[1];
                    mCurBitmapWidth = mBotRight[0] - mTopLeft[0];
                    if (mCurBitmapHeight < viewH) {
                        diff = (viewH - mCurBitmapHeight) / 2 - mTopLeft[1];
                    } else if (mTopLeft[1] > 0) {
                        diff = -mTopLeft[1];
                    } else if (mBotRight[1] < viewH) {
                        diff = (viewH - mBotRight[1]);
                    }
                } else {
                    mCurBitmapWidth = Math.abs(mBotRight[0] - mTopLeft[0]);
                    mCurBitmapHeight = Math.abs(mBotRight[1] - mTopLeft[1]);
                    if (mCurBitmapHeight < viewH) {
                        diff = (viewH - mCurBitmapHeight) / 2 - mBotRight[1];
                    } else if (mBotRight[1] > 0) {
                        diff = -mBotRight[1];
                    } else if (mTopLeft[1] < viewH) {
                        diff = (viewH - mTopLeft[1]);
                    }
                }
                if (diff != 0) {
                    if (diff > 0) {
                        diff *= 0.4f;
                        diff = (int) (diff < 0 ? 1 : diff);
                        panBy(0, diff);
                    } else {
                        diff *= 0.4f;
                        diff = (int) (diff > 0 ? 1 : diff);
                        panBy(0, diff);
                    }
                }
            }
        }

        /**
         * Below scale 1 the image grows 7% per frame until it reaches 1, e.g. 0.8 → 0.856 → 0.916;
         * above max zoom it shrinks 7% per frame down to max.
         */
        private void doPinchZoomBouceBack() {
            if (mDoPinchZoomBounce) {
                float toScale = 1;
                if (getScale() < 1) {
                    toScale = getScale() + getScale() * mPinchZoomBounceInterval;
                    if (toScale >= 1) {
                        toScale = 1;
                        mDoPinchZoomBounce = false;
                    }
                    mSuppMatrix.setScale(toScale, toScale, mScreenW / 2, mScreenH / 2);
                    center(false, true, false);
                } else if (getScale() > getMaxZoom()) {
                    toScale = getScale();
                    toScale = toScale - mPinchZoomBounceInterval * toScale;
                    if (toScale <= getMaxZoom()) {
                        toScale = getMaxZoom();
                        mDoPinchZoomBounce = false;
                    }
                    float deltaScale = toScale / getScale();
                    float origScale = getScale() * deltaScale;
                    mSuppMatrix.postScale(deltaScale, deltaScale,
                            mLastZoomCenterX, mLastZoomCenterY);
                    center(false, true, false);
                }
            }
        }

        /**
         * Single taps: a tap first tries to open the item, and a confirmed tap that did not open
         * anything leaves full screen while the strip is still.
         */
        private class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mViewImage == null) {
                    return true;
                }
                if (mViewImage.mIsOnlineAlbum) {
                    return false;
                }
                return playContent((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewImage != null) {
					if (mViewImage.mIsOnlineAlbum && mViewImage.mCancelImgViewTouchClick) {
					} else if ((scrollHandler() == null || !scrollHandler()
							.isScrolling()) && !mSingleTapUp) {
						Tap2LeaveFullscreen();
					}
				}
				return true;
            }
        }


        /**
         * Only double taps act; every other gesture returns false and leaves handling to
         * handleTouchEvent.
         */
        class MyGestureListener implements Gesture.GestureListener {
            @Override
            public boolean onClick(Gesture.ClickBehavior click) {
                return false;
            }
            @Override
            public boolean onDoubleTap(Gesture.DoubleClickBehavior doubleTap) {
                mTouchState = TOUCH_STATE_REST;
                mTouchSubState = TOUCH_SUB_STATE_NONE;
                if (getScale() <= 1.f && mViewImage.mIsOnlineAlbum && mViewImage.mDataCenter!=null) {
                    FullScreenView.showCommentPanel(mViewImage, false);
                }
                onDoubleClick(doubleTap.getX(), doubleTap.getY());
                return true;
            }

            @Override
            public boolean onDown(Gesture.DefaultBehavior none) {
                return false;
            }

            @Override
            public boolean onDrag(Gesture.DragBehavior drag) {
                return false;
            }

            @Override
            public boolean onSecondFingerDown(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onSecondFingerUp(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onUp(Gesture.DefaultBehavior none) {
                return false;
            }

            @Override
            public boolean onZoomIn(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onZoomOut(Gesture.ZoomBehavior zoom) {
                return false;
            }

			@Override
			public boolean onBothFingerUp(Gesture.ZoomBehavior zoomBehavior) {
				return false;
			}

        }


        public void setPath(String path) {
            mFilePath = path;
        }

        /**
         * True in view mode 1 or while the last configuration was landscape.
         */
        public boolean isTurnOffRotate() {
            if ( mViewMode == 1 )
                return true;
            else
                return mNewOrientation == Configuration.ORIENTATION_LANDSCAPE;

        }

        @Override
        public void release() {
            super.release();
            if (mViewImage != null) {
                mViewImage = null;
            }

            if (mMimeType != null) {
                mMimeType = null;
            }
        }
	}


	/**
	 * Scroll X of the centre pane, set by computeCurrScreenSize to screen width plus sPadding.
	 */
	private static int sScrollOffset = 0;
	/**
	 * Static screen size shared by every pane for hit tests, pan limits and partial-decode sizes.
	 */
	static int mScreenW = 0, mScreenH = 0;





	





    /**
     * Cache entry for one album position: item flags, rotation, size, an optional decoded bitmap b
     * and a native ScaladoLib handle mNative. release frees both.
     */
    static class AlbumImage {
        boolean bVideo;
        boolean bDrm;
        boolean bGif;
        boolean bCorrupt;
        boolean bOtherDecoder;
        int index;
        String mime;
        Uri uri;
        int degree;
        int gifFrame;
        int width;
        int height;
        int mNative;
        Bitmap b;
		boolean bOnline;
		int drmType;

        /**
         * The GIF frame count is filled in only for DRM GIFs.
         */
        void setInfo(ImageManager.IImage image, int pos) {
            index = pos;
            bVideo = image.isVideo();
            mime = image.getMimeType();
            uri = image.fullSizeImageUri();
            degree = image.getDegreesRotated();
            bDrm = image.isDrm();
            if ( bDrm ) {
				drmType = ((ImageManager.DrmMedia)image).getDrmType();
				if ( mime.equals("image/gif") )
					gifFrame = ((ImageManager.DrmMedia)image).getFrameCount();
			}
        }

        @Override
        public String toString() {
            return " index=" + index + " bVideo=" + bVideo + " mime=" + mime
                    + " degree=" + degree + " bDrm=" + bDrm + " bGif=" + bGif
                    + " gifFrame=" + gifFrame + " width=" + width + " height="
                    + height + " bOtherDecoder=" + bOtherDecoder + " mNative="
                    + mNative;
        }

        /**
         * Recycles the bitmap, releases the native handle when positive and drops the MIME type
         * and URI.
         */
        public void release() {
            Log.d("FullScreenView", "release index " + index);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
            if (mNative > 0) {
                ScaladoLib.sInstance().Release(mNative);
            }
            mime = null;
            uri = null;
        }
    }



    /**
     * Decodes the full-resolution view of the centre image. addTask stores a path and rotation and
     * wakes the thread; each run decodes into a fresh bitmap through ScaladoLib.DecodeHQImage and,
     * when it returns -1, hands the bitmap to mHQDecodeCB. cancel aborts the native decode and
     * clears the task.
     */
    class HQDecodeThread extends Thread {
        String path;
        /**
         * Starts cancelled, so the thread waits until the first addTask.
         */
        boolean cancel = true;
        boolean mDone = false;
        Bitmap b;
        int degrees;
        private int mTid;

        HQDecodeThread() {
            super("DecodeHQThread");
            cancel = true;
        }

        public void addTask(String path, int degrees) {
            if (path == null) {
                Log.e("FullScreenView", "path not specify, return");
                return;
            }
            // While a path is still set and cancel is true, which run sets when a decode starts,
            // new tasks are refused; the same path as the current task is also refused.
            if (this.path != null) {
                if (cancel) {
                    Log.e("FullScreenView", "operation have canceled");
                    return;
                }
                if (this.path.equals(path)) {
                    Log.e("FullScreenView", "this path already loaded, return");
                    return;
                }
            }

            synchronized (this) {
                this.path = path;
                cancel = false;
                this.degrees = degrees;
                notify();
            }
        }

        /**
         * Clearing the path lets the next addTask be accepted again.
         */
        public void cancel() {
            ScaladoLib.sInstance().AbortHQDecode();
            synchronized (this) {
                cancel = true;
                path = null;
                degrees = 0;
            }
        }

        /**
         * Sets mDone, aborts any decode and wakes the thread, so the run loop ends and release can
         * join it.
         */
        public void preStop() {
            synchronized (this) {
                mDone = true;
            }
            cancel();
            synchronized (this) {
                notify();
            }
        }

        public void exit() {
            recycledHQBitmap();
            cancel();
        }

        private void recycledHQBitmap() {
            if (b != null && !b.isRecycled()) {
                b.recycle();
                b = null;
            }
        }

        @Override
        public void run() {
            if (mTid <= 0) {
                mTid = Process.myTid();
                Process.setThreadPriority(mTid, Process.THREAD_PRIORITY_BACKGROUND);
            }
            int res;
            String taskPath = null;
            int taskDegrees = 0;
            while (mDone == false) {
                synchronized (this) {
                    // Wakes any waiter, then sleeps while cancelled; an interrupt only restarts
                    // the loop.
                    notify();
                    if (cancel) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    taskPath = path;
                    taskDegrees = degrees;
                }
                // The previous HQ bitmap is recycled before each decode.
                recycledHQBitmap();
                b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                cancel = true;
                res = ScaladoLib.sInstance().DecodeHQImage(b, taskPath, taskDegrees);
                if (res == -1) {
                    mHQDecodeCB.execute(b);
                }
            }
        }

        /**
         * Raises the run priority of the decoder thread.
         */
        public void raisePriorityToTop() throws IllegalArgumentException {
            if (mTid <= 0 )
                return;
            if (!this.isAlive()) {
                return;
            }
            Process.setThreadPriority(mTid, -16);
        }
    }

    /**
     * Puts the cache bitmap in place of an EXIF thumbnail on every pane showing that index (only
     * the centre in single-image mode) and clears mbExif so it is not replaced again. A second
     * execute before run overwrites the stored bitmap.
     */
    class ChangeExifToFitRunnable implements Runnable {
		public void execute(Bitmap b, int position) {
			mBitmap = b;
			mPostPosition = position;
			if (mHandler != null)
				mHandler.postAtFrontOfQueue(this);
		}

		@Override
		public void run() {
			if (mImageViews != null) {
				if (!mViewSingleImage) {
					for (ImageViewTouch imageView : mImageViews) {
						if ((imageView == null)
								|| (imageView.mIndex != mPostPosition))
							continue;
						imageView.setImageBitmapResetBase(this.mBitmap, false, true);
						imageView.mbExif = false;
					}
				} else {
					if ((mImageViews[1] == null)
							|| (mImageViews[1].mIndex != mPostPosition))
						return;
					mImageViews[1].setImageBitmapResetBase(this.mBitmap, false, true);
					mImageViews[1].mbExif = false;
				}
			}
		}

		private Bitmap mBitmap;
		private int mPostPosition;
	}




    
    /**
     * Only the most recently appended position is fetched; earlier queued ones are discarded. For
     * it, photo details are fetched once (isDetailed), then the comment count, and
     * MSG_UPDATE_PHOTO_DESCRIPTION is posted, plus MSG_UPDATE_COMMENT_COUNT when the count is
     * positive; each post replaces a pending one.
     */
    private class CommentFetcher  extends Thread {
        private boolean mStop = false;
        private ArrayList<Integer> mQueue = new ArrayList<Integer>();
        
        public CommentFetcher() {
            setName("CommentFetcher");            
        }
        
        public void run() {
            while( !mStop && mIsOnlineAlbum ) {
                int position = -1;                
                
                synchronized (mQueue) {
                    if( mQueue.size() > 0 ) {
                        position = mQueue.get( mQueue.size()-1 );
                        mQueue.clear();
                    }
                }
                
                if( position == -1 ) {
                    synchronized (this) {
                        this.notify();
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt while waiting stops the thread.
                            mStop = true;
                        }
                    }
                    
                    continue;
                }
                
                if( !mStop && position != -1 && mDataCenter != null ) {                    
                    int count = 0;
                    
                    CachePhoto photo = getPhotoOnline(position);
                    if( photo != null ) {
                        
                        String photoid = "";
                        if( photo != null )
                            photoid = photo.getId();
                        
                        if( !photo.isDetailed() && mDataCenter != null ) {
                            CachePhoto photoRet = mDataCenter.getPhotoByID( photoid );
                            if( photoRet != null ) {
                                // Fill in the photo's details
                                photo.setDetailed( true );
                                photo.setTitle( photoRet.getTitle() );
                                photo.setDescription( photoRet.getDescription() );
                            }
                        }
                        
                        if( mDataCenter != null )
                            count = mDataCenter.getPhotoCommentCount( photoid );
                        
                        if( !mStop &&  mHandler != null ) {
                            // MSG_UPDATE_PHOTO_DESCRIPTION: uploader detail update, MSG_UPDATE_COMMENT_COUNT: comment count update
                            mHandler.removeMessages( MSG_UPDATE_PHOTO_DESCRIPTION );
                            Message msg = Message.obtain( mHandler , MSG_UPDATE_PHOTO_DESCRIPTION, position, -1);
                            mHandler.sendMessage( msg );
                            if( count > 0 ) {
                                mHandler.removeMessages( MSG_UPDATE_COMMENT_COUNT );
                                msg = Message.obtain( mHandler , MSG_UPDATE_COMMENT_COUNT, position, count );
                                mHandler.sendMessage( msg );
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Queues a position and wakes the thread.
         */
        public void append( int Position ) {
            synchronized (mQueue) {
                mQueue.add( Position );
            }
            
            synchronized (this) {
                this.notify();
            }
        }
        
        /**
         * Sets the stop flag and wakes the thread so it can see the flag.
         */
        public void cancel() {
            mStop = true;
            synchronized (this) {
                this.notify();
            }
        }
    }

    
    /**
     * One partial-decode request on a native image handle: type 0 decodes a zoom rectangle, type 1
     * a pan offset, with fingerUp marking the last pan step.
     */
    class PartialDecode {
        int type;
        int nativeInt;
        Rect rect;
        int panx;
        int pany;
        boolean fingerUp;
        
        PartialDecode( int nativeInt, Rect rect ) {
            type = 0; // 0: zoom, 1: pan
            this.nativeInt = nativeInt;
            this.rect = rect;
        }
        
        PartialDecode( int nativeInt, int panx, int pany, boolean fingerUp ) {
            type = 1; // 0: zoom, 1: pan
            this.nativeInt = nativeInt;
            this.panx = panx;
            this.pany = pany;
            this.fingerUp = fingerUp;
        }
    }
    
    /**
     * Queue of zoom and pan decode tasks, drawn into one screen-sized bitmap. Each task first
     * aborts the previous native decode. Zoom results are delivered when the call returns -1; pan
     * results only when it returns 0 on finger up.
     */
    class PartialDecodeThread extends Thread {
        
        ArrayList<PartialDecode> mQueue;
        Bitmap b;
        boolean mDone = true;
        
        PartialDecodeThread() {
            super("PartialDecodeThread");
            b = Bitmap.createBitmap(mScreenW, mScreenH, Bitmap.Config.RGB_565);
            mQueue = new ArrayList<PartialDecode>();
            mDone = false;
        }

        public void raisePriorityToTop() throws IllegalArgumentException {
        }
        
        
        /**
         * Queued only when the cached entry for the index has a native handle.
         */
        public void addRect(Rect rect, int index) {
            synchronized(this) {
                AlbumImage img = getItem(index);
                if (img != null && img.mNative > 0) {
                    PartialDecode tmp = new PartialDecode( img.mNative, rect );
                    mQueue.add(tmp);
                    notify();
                }
            }
        }
        
        public void addPan(int panx, int pany, int index, boolean up) {
            synchronized(this) {
                AlbumImage img = getItem(index);
                if (img != null && img.mNative > 0) {
                    PartialDecode tmp = new PartialDecode( img.mNative, panx, pany, up );
                    mQueue.add(tmp);
                    notify();
                }
            }
        }
        
        public void cancelCurrent() {
            ScaladoLib.sInstance().AbortPartialDecode();
        }

        public void exit() {
            synchronized(this) {
                mDone = true;
            }
            if (b != null && !b.isRecycled()) {
                b.recycle();
                b = null;
            }
            cancelCurrent();
            synchronized(this) {
                notify();
            }
        }
        
        /**
         * The decode runs while the thread holds its own lock, so addRect and addPan wait until it
         * finishes.
         */
        public void run() {
            while (!mDone) {
                synchronized(this) {
                    notify();
                    if (mQueue.size() == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        PartialDecode task = mQueue.remove(0);   
                        cancelCurrent();
                        doPartialDecode( task );
                    }
                }
            }
        }

        private void doPartialDecode( PartialDecode task ) {
            if( task.type == 0 ) {
                int retCode;
                
                retCode = ScaladoLib.sInstance().PartialDecodeZoom(
                    b, task.rect.left, task.rect.top, task.rect.right, task.rect.bottom, task.nativeInt);
                    
                if (retCode == -1) {
                    mPartialDecodeCB.execute( b );
                }
            } else if( task.type == 1 ) {
                int retCode;
                
                retCode = ScaladoLib.sInstance().PartialDecodePan(
                    b, task.panx, task.pany, task.nativeInt, task.fingerUp );
                    
                if (retCode == 0 && task.fingerUp ) {
                    mPartialDecodeCB.execute( b );
                }
            }
        }
    }
}
