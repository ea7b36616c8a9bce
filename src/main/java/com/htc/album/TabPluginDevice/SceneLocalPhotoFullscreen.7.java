package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends
        CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback,INfcSupport{

    /* Control view */
    private DrmFileNameBar mDrmFileNameBar;
    private ViewGroup mContentTypeIndicator;


    private DeleteManager mDeleteMgr;
    protected MenuManager mMenuMgr;

    /* Orientation related */
    private int mOrientation;
    private boolean mOrientationHasChanged;

    private boolean mDrmDecoded;

    private FullscreenZoomListener mFullscreenZoomListener;

    private boolean mDoItemClickWhenBindAdapter = false;

    private ImageAnimateDispatcher mAnimateDispatcher;
    private boolean mIsAnimateDispatcherSetListener;

    /* Page focus */
    private boolean mIsForeground;
    private int mZoomActionFocusIndex;

    /* Other */
    private int mStartupIndex;
    private long mViewDurationStartTicks;

    protected FileOperationManager mFileOPMgr;
    private boolean mIsSaveFrameForEdit;
    protected boolean mIsLaunchPlayer;

    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;

    private LoadingController mLoadingController;

    private int mLockAdapterPurpose;

    private boolean mIsRotated;
    private GalleryMedia mRotateImage;

    /**
     * Forwards dispatcher animation callbacks to the enclosing scene.
     */
    private class ImageAnimationListener implements IImageAnimateListener {
        @Override
        public void onAnimateBegin() {
            SceneLocalPhotoFullscreen.this.onAnimationBegin();
        }

        @Override
        public void onAnimateEnd() {
            SceneLocalPhotoFullscreen.this.onAnimationEnd();
        }

        @Override
        public void onAnimateEndSwitched() {
            SceneLocalPhotoFullscreen.this.onAnimationSwitched();
        }
    }

    private void doDeleteContinuousShot(int position, GalleryMedia selectedImg){
        if (mSceneControl == null){
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][doDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        final Activity activity = mSceneControl.activityReference();

        if (activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        final ArrayList<Integer> deleteList = new ArrayList<Integer>();
        deleteList.add(position);

        // Deletion goes by adapter position alone. The media object is only checked for null.
        mDeleteMgr.deleteMedias(deleteList);

    }

    @Deprecated
    private void onEffects(final int pos, final Activity activity, final GalleryMedia image) {
        // Branch order matters here. A Zoe item editable by the standard editor saves a frame
        // first, other Zoe videos open the enhancer with extra arguments, and everything else
        // opens it plainly.
        if (activity == null || image == null) {
            return;
        } else if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            // This flag is set before the save starts, so the save result can be told apart as
            // being for editing.
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        } else if (image.isVideo() && image.isZoe()) {
            MenuManager.launchEnhancerMode(activity, image, -1, true);
        } else {
            MenuManager.launchEnhancerMode(activity, image);
        }
        return;
    }

    private void onPrint(final int pos, GalleryMedia oriImage) {
        if (mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[onPrint] MainView or Adapter is null.");

        } else {
            GalleryMedia image = oriImage;
            if (image == null) {
                Log.e("SceneLocalPhotoFullscreen", "[onPrint] media is null.");

            } else {
                final Intent tempIntent = new Intent();
                final Uri uri = image.getUri();

                tempIntent.setDataAndType(uri, image.getMimeType());

                // Zoe items go to the Zoe processor first, then cloud items to the online
                // processor. Only other items reach the print dialog directly.
                if (mZoeImageProcessorManager != null && image.isZoe()) {
                    tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
                    tempIntent.putExtra("filename", image.getTitle());
                    mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
                    mZoeImageProcessorManager.OnMenuItemSelected(9, image,
                                                                 tempIntent);

                } else if (mOnlineImageProcessorManager != null && image.isCloud()) {
                    mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
                    mOnlineImageProcessorManager.OnMenuItemSelected(9, image,
                                                                    tempIntent);

                } else if (mSceneControl != null && mSceneControl.activityIntent() != null) {
                    // A missing URI is passed on as a null string.
                    String strUri = null;
                    if (uri != null) {
                        strUri = uri.toString();
                    }
                    MenuManager.CallPrintDialog2(mSceneControl.activityReference(),
                                                 strUri, image.getMimeType(), image.getTitle());

                } else {
                    Log.e("SceneLocalPhotoFullscreen", "[onPrint] SceneControl or Activity is null.");
                }
            }
        }
    }


    private void onShowOnMap(final int pos, final GalleryMedia image) {
        final Activity activity = this.mSceneControl.activityReference();
        MenuManager.showOnMap(activity, image);
    }

    protected void onDetails(final int pos, GalleryMedia oriImage) {

        Bundle bundle = null;
        if (mAdapter == null || mMainView == null || mSceneControl == null
                || mMenuMgr == null) {
            Log.w("SceneLocalPhotoFullscreen", "[onDetails] Adapter or MainView or SceneControl or MenuMgr is null.");
            return;
        }
        final Intent intent = this.mSceneControl.activityIntent();

        if (intent != null) {
            bundle = new Bundle();
            // The file path is shown unless the launching intent sets the extra to false. With no
            // intent the bundle stays null.
            bundle.putBoolean("show_file_path",
                    intent.getBooleanExtra("show_file_path", true));
        }
        boolean isViewSingle;
        isViewSingle = ((MediaListAdapter)mAdapter).getCollection() instanceof SingleCollection;

        GalleryMedia image = oriImage;
        mMenuMgr.showItemDetails(this.mSceneControl.activityReference(), pos,
                image, (MediaListAdapter)mAdapter, isViewSingle, bundle);
    }

    protected void onProtectionInfo(final int pos, GalleryMedia image) {
        this.mMenuMgr.showProtectedInfo(this.mSceneControl.activityReference(), image);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mOrientation = newConfig.orientation;
        final int orientation = mOrientation;
        // This marks that a rotation happened since the flag was last read.
        mOrientationHasChanged = true;

        // On rotation the zoom index is reset and the animation is dispatched again with the
        // rotate flag.
        if (mAnimateDispatcher != null){
            mFullscreenZoomListener.resetCurrentIndex();
            mAnimateDispatcher.setScreenRotateBegin();
            mAnimateDispatcher.doDispatch();
        }

        if (mContentTypeIndicator != null) {
            updateLayoutParams((RelativeLayout.LayoutParams) mContentTypeIndicator.getLayoutParams(), orientation);
        }

        if (mLoadingController != null) {
            updateLayoutParams(mLoadingController.getLayoutParams(), orientation);
        }

        updateDrmFileNameBarLayoutParams(newConfig);

        if (null != mMainView)
            mMainView.onConfigurationChanged();

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onConfigurationChanged]: ...");
    }

    private void onLeaveImageIHT(int leaveIndex, int nextIndex) {
        hideControlBars();
        if (mLoadingController != null) {
            // The download for the page being left is cancelled.
            mLoadingController.onDownloadCancel(leaveIndex);
        }
        // Decoded state applies to the current image only. Clearing it means the next image starts
        // as not decoded.
        if (mDrmDecoded) {
            mDrmDecoded = false;
        }

        // This only runs while a lock is held. The lock is kept when moving from one playable GIF
        // to another and released when the next item is not playable or is CD or SD DRM. This
        // matches the condition onEnterImageIHT uses to take the lock.
        if(mLockAdapterPurpose != 0) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]adapter is null");
                unlockAdapterIHT();
                return;
            }
            GalleryMedia item = adapter.getItem(nextIndex);

            if (item == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]item is null,index=" + nextIndex);
                unlockAdapterIHT();
                return;
            }

            // content types 2 and 3 are CD and SD DRM
            boolean isCDorSDDrm = item.isDrm()
                    && (item.getContentType() == 2 || item
                            .getContentType() == 3);
            if (!item.isGifPlayable() || isCDorSDDrm) {
                unlockAdapterIHT();
            }
        }
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]leaving " + leaveIndex + ",next " + nextIndex);
        }
    }

    private void lockAdapterIHT(int purpose) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[lockAdapterIHT]adapter is null");
            return;
        }
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        // Purposes are OR-ed together as bits, so several reasons can hold the lock at once.
        // unlockAdapterIHT clears them all together rather than one at a time.
        mLockAdapterPurpose = mLockAdapterPurpose | purpose;
        Log.d("SceneLocalPhotoFullscreen", "[lockAdapterIHT]lock adapter,purpose=" + purpose);
    }

    private void unlockAdapterIHT() {
        // The purpose flags are cleared before the adapter null check. Even when there is no
        // adapter to unlock, a later leave therefore sees no lock.
        mLockAdapterPurpose = 0;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]adapter is null");
            return;
        }
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
        Log.d("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]unlock adapter");
    }

    private GalleryMedia mCompareGalleryMedia;

    /**
     * Returns the index that is current after entering, which is nIndexNext. A previous index of
     * -1 marks the first entry after startup.
     */
    public int onEnterImageIHT(int nIndexPrev, int nIndexNext) {
        int nIndex = nIndexPrev;

        GalleryMedia image = null;

        if (mAdapter != null) {
            image = ((MediaListAdapter) mAdapter).getItem(nIndexNext);
            if (image != null) {
                // if current image is another rotated image, need to reset current rotated image to 0 degree.
                if (mIsRotated && mRotateImage != null && image.Id() != mRotateImage.Id()) {
                    // get index of rotated image.
                    int restoreIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mRotateImage);
                    resetRotateDegree(restoreIndex);
                }

                final boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
                final boolean isDRM = image.isDrm() || isWMDrm;
                // WMV DRM is always treated as type 1, and other DRM reports its own type. Non-DRM
                // gets -1, so isDRMFL is false for it.
                final int type = isWMDrm ? 1
                        : image.isDrm() ? ((ImageManager.DrmMedia) image).getDrmType() : -1;
                final boolean isDRMFL = type == 1;
                boolean isCDorSDDrm = image.isDrm()
                        && (image.getContentType() == 2 || image
                                .getContentType() == 3);

                // life cycle state 3 is resumed
                boolean isOnResumeSate = mSceneControl != null
                        && mSceneControl.activityLifeCycle() == 3;
                // Adapter updates are locked before the GIF decode starts. This only happens while
                // the activity is resumed and the item is not CD or SD DRM.
                if (isOnResumeSate && image.isGifPlayable() && !isCDorSDDrm) {
                    lockAdapterIHT(4);
                    ((FullFilmView) mMainView).doAnimationGifDecodeIHT(nIndexNext);
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[onEnterImageIHT]trigger animation gif,index ="
                                + nIndexNext);
                    }
                }

                if (mDrmFileNameBar != null && isDRM){
                    String displayName = image.getDisplayName();
                    mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, displayName);
                    // For type 1 or an already decoded item, the name bar only follows the control
                    // bars. Otherwise it is shown on entry.
                    if (isDRMFL || mDrmDecoded) {
                        if (isDRMFL && isControlBarShowing()) {
                            doShowDrmFileNameBar(true, false);
                        }
                    } else {
                        showDrmFileNameBar(true, false);
                    }
                }

                if (!needToshowContentTypeIndicator(image)) {
                    showContentTypeIndicator(false);
                }
                // The monitor is the field itself, so it must be assigned before the first page is
                // entered. A null field throws here.
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }
        }



        ISunnyActionBar actionBar = actionBar();
        if (actionBar != null) {
            // With no current image, the cloud icon is cleared.
            actionBar.setCloudIcon(image != null ? image.isCloud() : false, false);
        }

        // The animation listener is attached once, on the first page entry.
        if (!mIsAnimateDispatcherSetListener) {
            mAnimateDispatcher.setListener(new ImageAnimationListener());
            mIsAnimateDispatcherSetListener = true;
        }

        // Equal indexes mean the same page was re-entered. The dispatcher index, the delayed 5034
        // message and the view-duration accounting below only run on a real page change.
        if (nIndex == nIndexNext) {
            if (Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: on the spot: mIndex: "
                        + nIndex);
        } else {

            nIndex = nIndexNext;
            if (Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: mIndex = " +
                        nIndex);
            if (mAnimateDispatcher != null)
                mAnimateDispatcher.setIndex(nIndex);
            mZoomActionFocusIndex = -1;
            final Handler handler = getHandler();
            // Any pending 5034 is dropped first. During fast flicking only the last page gets its
            // message, 1000 ms after it settles.
            handler.removeMessages(5034);

            final Message msg = new Message();
            msg.what = 5034;
            msg.arg1 = nIndexNext;

            handler.sendMessageDelayed(msg, 1000);

            // This is the time spent on the page being left, measured from the previous change.
            // The start tick is then reset for the new page.
            final long ticks = SystemClock.elapsedRealtime() - mViewDurationStartTicks;
            mViewDurationStartTicks = SystemClock.elapsedRealtime();

            GalleryMedia prevImage = null;
            if (mAdapter != null) {
                // A previous index of -1 means the first entry, so the startup index stands in as
                // the page being left.
                prevImage = ((MediaListAdapter)mAdapter).getItem(nIndexPrev == -1 ? mStartupIndex : nIndexPrev);
            }
            // Only views longer than 3000 ms are recorded. Seconds are truncated, so 7499 ms is
            // reported as 7.
            if (ticks > 3000 && prevImage != null && image != null) {
                MediaWeightHandler.pushAction((int)prevImage.Id(),
                        13,
                        image.isVideo() ? true : false,
                                ((int) ticks / 1000),
                                prevImage.isCorrupted());
            }
        }

        // The content type indicator is shown only in the foreground and in full screen without
        // zoom.
        if (mIsForeground && mMainView.isFullScreen()
                && !mMainView.isFullScreenAndZoomed())
            showContentTypeIndicator(true);

        return nIndex;
    }

    public void onScrollStateIDLE() {
        if (mSceneControl != null)
            mSceneControl.invalidateOptionsMenu();
    }

    public void onScrollStateScroll() {
        hideControlBars();
        showDrmFileNameBar(false, true);

        // Any failure here, such as a missing item or a wrong cast, is only logged so scrolling
        // continues.
        try {
            GalleryMedia image = (GalleryMedia) ((MediaListAdapter)mAdapter)
                    .getItem(((FullFilmView)mMainView).getSelectedItemPosition());
            final boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
            // Non-DRM items become null here, so their type falls to -1.
            image = image.isDrm() ? (ImageManager.DrmMedia) image : null;
            final int mDRMType = isWMDrm ? 1
                    : (image != null ? ((ImageManager.DrmMedia) image).getDrmType() : -1);
            boolean isDRMFL = (mDRMType == 1) ? true : false;
            if (isDRMFL || mDrmDecoded) {
                ((FullFilmView)mMainView).hideDRMIndicator();
            }
        } catch (Exception e) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalFullscreen][onScrollStateScroll]err " + e.toString());
        }
    }

    protected void doSimulateScreenTouched(int position, boolean isFromOnPrepareOptionsMenu) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]adapter is null");
            return;
        }
       GalleryMedia image = adapter.getItem(position);

        if (image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]image is null");
            return;
        }


        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]activity is null");
            return;
        }

        FullFilmView ffv = mMainView;
        if (ffv == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]mainview is null");
            return;
        }
        boolean bIsShowSingle = false;
        bIsShowSingle = adapter.getCollection() instanceof SingleCollection;
        // The control bar state is read before the toggle below. Every later branch uses the state
        // from before the tap.
        boolean bControlBarShowing = isControlBarShowing();

        // The default tap point is the view centre, for example 540,960 on a 1080x1920 view. The
        // last click's motion event replaces it when present.
        int posX = ffv.getWidth() >> 1;
        int posY = ffv.getHeight() >> 1;

        MotionEvent me = ffv.getItemClickInfo().motionEvent;
        if (me != null) {
            posX = (int)me.getX();
            posY = (int)me.getY();
        }

        // A click from binding the adapter always counts as an indicator hit. A call from the
        // options menu never does. Otherwise the point is hit-tested.
        final boolean isHitInDicatorAnyway = mDoItemClickWhenBindAdapter ? true
                : isFromOnPrepareOptionsMenu ? false
                : isHitIndicator(posX, posY);
        playOrLaunchMedia(position, isHitInDicatorAnyway);

        // Nothing below runs once a player was launched or for the bind-adapter click.
        if (!mIsLaunchPlayer && !mDoItemClickWhenBindAdapter) {
            // The 5000 ms auto-hide is restarted. It is posted only when the bars were hidden
            // before this tap, since the toggle then shows them.
            onRemoveMessage(20028);
            if (!bControlBarShowing) {
                onPostMessage(20028, null,
                        5000);
            }

            // While an options menu refresh is pending, the DRM bar, toggle and indicator updates
            // are skipped.
            if (isFromOnPrepareOptionsMenu && sceneControl.isInvalidateOptionsMenu()) {
                return;
            }

            if (image.isDrm() && !bIsShowSingle) {
                if (bControlBarShowing || (mDoItemClickWhenBindAdapter
                        && image.isDrm() && ((ImageManager.DrmMedia)image).getDrmType() == 1)) {
                    showDrmFileNameBar(false, false);
                    ffv.hideDRMIndicator();
                } else {
                    showDrmFileNameBar(true, false);
                    ffv.showDRMIndicator(true);
                }
            }

            if (!isFromOnPrepareOptionsMenu) {
                toggleControlBarsVisibility();
            }

            if (!bControlBarShowing) {
                showContentTypeIndicator(true);
            } else {
                boolean isCleaned = doHideContentTypeIndicatorTemporary(activity);
                if (!isCleaned) {
                    if (ffv.isFullScreenAndZoomed()) {
                        showContentTypeIndicator(false);
                    } else {
                        showContentTypeIndicator(true);
                    }
                }
            }
        }
    }
}
