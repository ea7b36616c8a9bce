package com.htc.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ZoomButtonsController;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.widget.EaseOutCubic;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps three ImageViewTouch pages in a horizontal ScrollHandler. Index 1 is the main view: it
 * gets focus, trackball scrolling, zoom buttons and the scroll target. Indexes 0 and 2 are the
 * neighbours.
 */
public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {

    /**
     * Static, so every instance shares it; initFullScreenView resets it to false before the three
     * views read it.
     */
    private static boolean mUseBestFit = false;

    /**
     * Static and shared across instances; it is only created by setupZoomButtonController, and
     * every user checks it for null.
     */
    private static ZoomButtonsController mZoomButtonsController = null;
    protected static int mNewOrientation = -1;

    private ImageManager.IImageList mAllImages;
    private ImageGetter mGetter;
    private Activity mContext;
    private HQDecodeThread mHQDecodeTh;
    int mCurrentPosition = 0;
    private Bitmap mVideoIndicator, mDrmBigLock, mDrmSmallLock;
    private Bitmap mCorruptIndicator;
    private Handler mMainActivityHandler;

    private boolean mFirst = true;
    private boolean mLayoutComplete = false;
    private boolean mViewSingleImage;

    private SharedPreferences mPrefs;
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];
    private ScrollHandler mScroller;
    private int mDrmRequestPos = -1;
    protected int mLastOrientation = -1;
    private boolean mIsFromOutSideAp = false;
    private boolean mIsOnlineAlbum;
    private CachePhoto[] mOnlinePhotos;
    private OnlineDataCenter mDataCenter;
    private boolean mLeaveFullScreen = false; // leaving full screen mode

    private MenuManager mFullScreenMenu;
    /**
     * Cache of decoded images keyed by AlbumImage.index. Every access locks on the list itself,
     * and save() caps it at 7 entries.
     */
    private ArrayList<AlbumImage> mLoadedPosList = new ArrayList<AlbumImage>();
    private EaseOutCubic mPhysics = new EaseOutCubic();

    private CommentFetcher mCommentFetcher = null;
    UpdateZoomControlsRunnable mUpdateZoomControlsRunnable = null;

    //===================================================================================================================================
    private void initFullScreenView(Activity context, Handler handler) {
        Log.d("FullScreenView", "[HTCAlbum][FullScreenView][initFullScreenView]: Begin");

        mLeaveFullScreen = false;
        mContext = context;
        mMainActivityHandler = handler;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.fullscreen_view, this, true);

        // Must run before the image views below copy mUseBestFit into themselves.
        useBestFit(false);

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
        // Mode 1 is chosen for online albums and 0 otherwise; all three views get the same mode.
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
        // Only the main view scrolls by trackball; views 0 and 2 stay unfocusable.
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
                    // Comments are fetched only when the main view is not zoomed past 1.0 and no
                    // zoom fast-render is active, so panning a zoomed image does not trigger a
                    // fetch.
                    if (1.0f >= mImageViews[1].getScale() && !ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                        mCommentFetcher.append(mCurrentPosition);
                        fetchCommentTitle();
                        showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                    }
                }
            }
        });
        mScroller.setLayoutCompletedCallback(new Runnable() {
            @Override
            public void run() {
                // Once full screen is being left, a late layout pass must not restart scrolling or
                // decoding.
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
                    // A negative offset means the interrupted animation was still left of its
                    // target. The restart keeps that direction but starts half a view width off
                    // the main view's left edge. Example: with width 480 and left 480 it starts at
                    // 240, or at 720 for a positive offset.
                    int xOffset = mScroller.getCurX() - mScroller.getFinalX();
                    mScroller.abortAnimation();

                    if (xOffset < 0) {
                        xOffset = -mImageViews[1].getWidth() / 2;
                    } else {
                        xOffset = mImageViews[1].getWidth() / 2;
                    }

                    mScroller.startScroll(mImageViews[1].getLeft() + xOffset, 0, mImageViews[1].getLeft(), 0, getScrollDuration(mImageViews[1].getWidth(), mImageViews[1].getHeight()), mPhysics);
                } else {
                    mScroller.scrollTo(mImageViews[1].getLeft(), mImageViews[1].getTop());
                }

                // mDrmRequestPos is set when DRM viewing was accepted for a position. If it
                // matches, the full bitmap is loaded again at the new size.
                if (mDrmRequestPos == mCurrentPosition) {
                    // DRM check to show full image
                    if (null != mGetter) {
                        mGetter.mLoadFullBitmap = true;
                        setImage(mCurrentPosition, false);
                    }
                } else {
                    if (null != mGetter) {
                        // A single-image view with a callback goes straight to a full-bitmap load.
                        // Otherwise setImage handles the current position.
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
                    for (ImageViewTouch iv : mImageViews) {
                        if (null != iv) {
                            // The new layout changes view sizes. So each view drops its extra
                            // zoom/pan matrix and recomputes its base matrix from the bitmap it
                            // already shows.
                            iv.mSuppMatrix.reset();
                            iv.setBaseMatrix(iv.mBitmapDisplayed, iv.mBaseMatrix);
                            iv.updateImageMatrix();
                        }
                    }

                    if (mIsOnlineAlbum && null != mDataCenter) {
                        fetchCommentTitle();
                        showCommentPanel(FullScreenView.this, mPrefs.getBoolean("showCaption", true));
                        mCommentFetcher.append(mCurrentPosition);
                    }
                }
            }
        });

        if (mImageViews != null) {
            for (ImageViewTouchBase iv : mImageViews) {
                // All three views start empty before the getter is created; the last argument is
                // true only for local albums.
                if (iv != null) iv.setImageBitmap(null, true, !mIsOnlineAlbum);
            }
        }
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

        // Visibility is managed by showOnScreenControls and the dismiss timer, not by the
        // controller itself.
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
                        // Zooming in also requests a quality image load; zooming out does not.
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

    private void updateZoomButtonsEnabled() {
        if (mZoomButtonsController != null && mZoomButtonsController.isVisible() && mImageViews != null && mImageViews[1] != null) {
            ImageViewTouch imageView = (ImageViewTouch) mImageViews[1];

            float scale = imageView.getScale();

            // Zoom in stays enabled below the view's maximum zoom; zoom out only above 1.0. Both
            // need canZoom().
            mZoomButtonsController.setZoomInEnabled(scale < imageView.getMaxZoom() && imageView.canZoom());
            mZoomButtonsController.setZoomOutEnabled(scale > 1.0f && imageView.canZoom());
        }
    }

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

    private Intent getIntent() {
        return mContext == null ? null : mContext.getIntent();
    }

    public void onSaveInstanceState(Bundle b) {
        // Online albums save nothing. For local albums mAllImages must already be set.
        if (mIsOnlineAlbum == false) {
            ImageManager.IImage image = mAllImages.getImageAt(mCurrentPosition);
            if (image != null) {
                Uri uri = image.fullSizeImageUri();
                String bucketValue = null;
                // The bucketId query of the launching intent is copied onto the saved uri, so the
                // restored uri still carries it.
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

    private void checkDrmProcess(ImageManager.DrmMedia image, int pos) {
        // Inside the app the full bitmap is loaded at once and the position is remembered.
        // checkDrmState below only acts for launches from another app.
        if (mIsFromOutSideAp == false) {
            if (null != mGetter) {
                mGetter.mLoadFullBitmap = true;
                mGetter.setPosition(mCurrentPosition, cb);
            }
            mDrmRequestPos = pos;
        }
        checkDrmState(image);
    }

    private void checkDrmState(final ImageManager.DrmMedia image) {

        if (mIsFromOutSideAp) {
            int state = image.getDrmStateWithoutDialog();
            boolean mDoDrmHandle = true;

            // A DRM item in state 0 whose type is 1 skips the dialog and opens directly; every
            // other case shows the DRM message.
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
                    // The "_DRM_FL_GIF_PLAYED" extra on the activity intent lets the animated GIF
                    // open only once per intent. Later calls load nothing.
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

                // Here any GIF with frames is affected. If the flag is already set, neither the
                // dialog nor a load happens.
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
                            // Choice 0 views the item: an animated GIF goes to the GIF player,
                            // anything else loads the full bitmap. Any other choice opens the
                            // current item in the video player.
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
                        // Cancelling the dialog finishes the screen. It also clears pending single
                        // taps so none fires on the way out; returning true marks the cancel as
                        // handled.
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

    private void changeToVideoView(ImageManager.IImage image) {
        Log.i("FullScreenView", "change from full screen to video player");

        Uri videoUri = image.fullSizeImageUri();
        Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
        intent.setClass(mContext.getApplicationContext(), ViewVideo.class);
        intent.putExtra("landscape", true);
        intent.putExtra("launcher", 3);

        // The current index is stored before leaving for the player; the result comes back with
        // request code 2.
        storeIndex();

        mContext.startActivityForResult(intent, 2);
    }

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

        // The current index is stored here too; the GIF player is started without a request code.
        storeIndex();

        mContext.startActivity(intent);
    }

    void startLoadFull(int position) {
        // Does nothing unless both the getter and the callback exist.
        if (null != mGetter &&
                null != cb) {
            mGetter.mLoadFullBitmap = true;
            mGetter.setPosition(position, cb);
        }
    }

    void cancelPartialDecode() {
    }

    void cancelHQDecode() {
        if (mHQDecodeTh != null) {
            mHQDecodeTh.cancel();
        }
    }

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
                    // Returns on the first entry with this index; entries are searched in
                    // insertion order.
                    if (tmp.index == index) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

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
                // The new image is added first, so the list briefly holds 8 before the farthest
                // one is evicted. If getFarestPosition returns -1, nothing is removed and 8 stay.
                mLoadedPosList.add(img);
                // keep at most 7 loaded images, dropping the one farthest away
                if (mLoadedPosList.size() > 7) {
                    int itemIndex = getFarestPosition(img);
                    if (itemIndex != -1) {
                        AlbumImage tmp = mLoadedPosList.remove(itemIndex);
                        // The evicted image is released and must not be used after this.
                        tmp.release();
                    }
                }
            }
        }
    }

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
     * Unlike remove(), this drops and releases only the matching entry; other indexes are left as
     * they are.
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
}
