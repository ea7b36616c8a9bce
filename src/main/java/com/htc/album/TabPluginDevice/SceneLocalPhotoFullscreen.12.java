package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

/**
 * Fullscreen scene for local photos. It drives the loading indicator, the zoom and pan callbacks,
 * and the results of file operations and deletes for the item currently shown in mMainView.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView>
        implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
    private final boolean DEBUG;
    private ImageGetterPreparatorImpl mFullFilmViewPreparator;
    private boolean mDrmDecoded;
    private boolean mOrientationHasChanged;
    private int mZoomActionFocusIndex;
    private ImageAnimateDispatcher mAnimateDispatcher;
    protected FileOperationManager mFileOPMgr;
    private boolean mIsSaveFrameForEdit;
    private int mLockAdapterPurpose;

    /**
     * Loading indicator for the fullscreen view. It follows download callbacks for the selected
     * item and, when opened from the camera, also follows move events.
     */
    private class LoadingController extends LoadingControl implements ILoadingStatusCallback, SunnyContainerView.OnMoveEventListener {
        boolean mMonitorMoveEvent = false;

        public LoadingController(Context context, String action) {
            super(context);
            // Only the camera view action turns on move-event monitoring. Without it,
            // registerMoveEvent and unregisterMoveEvent do nothing.
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
                this.mMonitorMoveEvent = true;
            }
        }

        public void registerMoveEvent() {
            if (mSceneControl != null && this.mMonitorMoveEvent) {
                mSceneControl.setOnMoveEventListener(this);
            }
        }

        public void unregisterMoveEvent() {
            if (mSceneControl != null && this.mMonitorMoveEvent) {
                mSceneControl.setOnMoveEventListener(null);
            }
        }

        private void updateDownloadState(int index, String url, boolean showLoading) {
            if (showLoading) {
                // Acts only when the visibility actually changes, so repeated download callbacks
                // do not toggle the control view again.
                if (this.getVisibility() != VISIBLE) {
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] show: " + index);
                    }
                    this.setVisibility(VISIBLE);
                    showControlView(true);
                }
            } else {
                if (this.getVisibility() != GONE) {
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] hide: " + index);
                    }
                    this.setVisibility(GONE);
                    // Hiding the indicator hides the control view only if the control bars are not
                    // showing and the scene allows hiding it, so visible bars keep their controls.
                    if (!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()) {
                        showControlView(false);
                    }
                }
            }
        }

        // ====  SunnyContainerView.OnMoveEventListener  ====
        @Override
        public boolean onActionMoveEvent() {
            // Shows the indicator on a move while no secure adapter is bound. Returns true only in
            // that case; with a secure adapter the event is left unhandled.
            if (!isSecureBindAdapter()) {
                if (this.getVisibility() != VISIBLE) {
                    this.setVisibility(VISIBLE);
                }
                return true;
            }
            return false;
        }

        // ====  ILoadingStatusCallback  ====
        @Override
        public void onDownloadSuccess(int index, String url, int SizeLevel, Uri fileUri, Bundle extra) {
            if (mMainView != null) {
                // The fail texture is reset for any index that finishes, but the indicator changes
                // only when that index is the selected item.
                mMainView.pushResetFailTextureIHT(index);
                if (mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, url, false);
                }
            }
        }
        @Override
        public void onDownloadError(int index, String url, int SizeLevel, Bundle extra) {
            if (mMainView != null) {
                // An expired token marks the item corrupt. The indicator is hidden for any error
                // on the selected item.
                if (PPDownloadUtil.isTokenExpired(extra)) {
                    mMainView.pushDisplayCorruptTextureEventIHT(index);
                }
                if (mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, url, false);
                }
            }
        }

        @Override
        public void onDownloadStart(int index, String url) {
            if (mMainView != null) {
                // Shows loading only for the selected item and only while its frame is not ready,
                // so an image already on screen never gets a spinner.
                if (mMainView.getSelectedItemPosition() == index && !mMainView.isCurrentFrameReady()) {
                    updateDownloadStateOnUiThread(index, url, true);
                }
            }
        }

        @Override
        public void onDownloadCancel(int index) {
            // A cancel always hides the indicator, whichever item is selected. The url is null
            // here.
            updateDownloadStateOnUiThread(index, null, false);
        }

        /**
         * Nothing happens if the scene control or its activity is gone. Otherwise the update runs
         * at once on the main thread, or is posted there from any other thread.
         */
        public void updateDownloadStateOnUiThread(final int index, final String url, final boolean showLoading) {
            if (mSceneControl != null) {
                Activity activity = (Activity) mSceneControl.activityReference();
                if (activity != null) {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        updateDownloadState(index, url, showLoading);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateDownloadState(index, url, showLoading);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds start and cancel events to the image download callback so the loading indicator can
     * follow a download from start to finish.
     */
    public interface ILoadingStatusCallback extends IImageDownloadCallback {
        public void onDownloadStart(int index, String url);

        public void onDownloadCancel(int index);
    }

    /**
     * Receives pan, zoom, fling and image callbacks from FullFilmView. Calls ending in IRT move
     * their UI work onto the UI thread.
     */
    private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
        private int mItemIndex = DEF_ITEM_INDEX;
        private int mLeft = 0;
        private int mTop = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private float mZoomFactor = 0;
        private int mIndex = DEF_INDEX;
        /**
         * -1 means no image index has been recorded yet.
         */
        private static final int DEF_INDEX = -1;
        private static final int DEF_ITEM_INDEX = -1;

        public void resetCurrentIndex() {
            mIndex = DEF_INDEX;
        }

        @Override
        public void onEnterImageIRT(final int itemIndex) {
            if (mSceneControl == null) {
                return;
            }
            Activity act = mSceneControl.activityReference();
            // Does nothing while the activity is finishing, so no work is posted to a dying
            // activity.
            if (act == null || true == act.isFinishing()) {
                return;
            }
            final int nIndex = itemIndex;
            boolean isCrashHappen = false;
            try {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onEnterImageIHT receives the previous index and returns the new one.
                        // mIndex is only written on the UI thread.
                        mIndex = onEnterImageIHT(mIndex, nIndex);
                    }
                });
                // Message 20045 is posted only on FULL HD or higher screens.
                if (LayoutConstants.isFULLHDOrHigher(act.getApplicationContext())) {
                    onPostMessage(20045, (Object) itemIndex, 0);
                }
            } catch (Exception err) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIRT]e = " + err);
            }
            // The HQ decode flag is reset only when posting did not throw.
            if (!isCrashHappen) {
                if (mFullFilmViewPreparator != null && mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
                    mFullFilmViewPreparator.resetStopHQDecodeSincePurge();
                }
            }
        }

        @Override
        public void onLeaveImageIRT(final int leaveIndex, final int nextIndex) {
            boolean isCrashHappen = false;
            try {
                // These early returns leave the whole method, so the name bar and indicator below
                // are not hidden when the view, scene control or activity is missing.
                if (mMainView == null || mSceneControl == null) {
                    return;
                }
                Activity act = mSceneControl.activityReference();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLeaveImageIHT(leaveIndex, nextIndex);
                    }
                });
            } catch (Exception err) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onLeaveImageIRT]e = " + err);
            }
            if (!isCrashHappen) {
                showDrmFileNameBar(false, true);
                showContentTypeIndicator(false);
            }
        }

        @Override
        public void onZoomBeginIRT(boolean isRecover) {
            // A recover zoom skips all of this, so UI bars are hidden only for a zoom the user
            // starts.
            if (true != isRecover) {
                showContentTypeIndicator(false);
                hideControlBars();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showDrmFileNameBar(false, false);

                        int curIndex = mMainView.getSelectedItemPosition();
                        // The weight action is pushed once per focused item. Zooming the same item
                        // again pushes nothing until another item has been zoomed.
                        if (mZoomActionFocusIndex != curIndex) {
                            mZoomActionFocusIndex = curIndex;

                            if (mAdapter != null) {
                                GalleryMedia img = (GalleryMedia) ((MediaListAdapter) mAdapter).getItem(curIndex);
                                // Corrupted media and null items are never reported.
                                if (img != null && !img.isCorrupted()) {
                                    MediaWeightHandler.pushAction((int) img.Id(), 6, img.isVideo(), 1,
                                            img.isCorrupted());
                                }
                            }
                        }
                    }
                });

                mMainView.hideDRMIndicator();

                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
                onAnimationBeginIRT();
            }
        }
        @Override
        public void onZoomEndIRT(boolean isRecover) {
            if (true != isRecover) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomEndIRT]:  ");
                onAnimationEndIRT();
            }
        }

        @Override
        public void onPanBeginIRT() {
            onAnimationBeginIRT();
        }
        @Override
        public void onPanEndIRT() {
            onAnimationEndIRT();
        }

        @Override
        public void onAlignBeginIRT() {
            onAnimationBeginIRT();
        }
        @Override
        public void onAlignEndIRT() {
            onAnimationEndIRT();
        }


        @Override
        public void onImageBoundsUpdateIRT(int itemIndex, int left, int top, int width, int height, float zoomFactor) {

            // Bounds are cached only when a value differs. mOrientationHasChanged forces one
            // refresh after rotation and is then cleared.
            if (mOrientationHasChanged
                || mItemIndex != itemIndex
                || mLeft != left
                || mTop != top
                || mWidth != width
                || mHeight != height
                || mZoomFactor !=zoomFactor) {

                mOrientationHasChanged = false;
                mItemIndex = itemIndex;
                mLeft = left;
                mTop = top;
                mWidth = width;
                mHeight = height;
                mZoomFactor = zoomFactor;
            } else {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
            }
        }
        @Override
        public void onFlingBeginIRT(){
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingBeginIRT]:  ");
            onAnimationBeginIRT();
        }
        @Override
        public void onFlingEndIRT(){
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingEndIRT]:  ");
            onAnimationEndIRT();
        }

        /**
         * Begin and end of pan, zoom, align and fling all go through the animate dispatcher on the
         * UI thread. A failure is logged, not thrown.
         */
        public void onAnimationBeginIRT() {
            try {
                if (mSceneControl != null) {
                    Activity act = mSceneControl.activityReference();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAnimateDispatcher != null) {
                                    mAnimateDispatcher.setAnimateBegin();
                                    mAnimateDispatcher.doDispatch();
                                }
                            }
                        });
                    }
                }
            } catch (Exception err) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationBeginIRT]e = " + err);
            }

        }
        public void onAnimationEndIRT() {
            try {
                if (mSceneControl != null) {
                    Activity act = mSceneControl.activityReference();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAnimateDispatcher != null) {
                                    mAnimateDispatcher.setAnimateEnd();
                                    mAnimateDispatcher.doDispatch();
                                }
                            }
                        });
                    }
                }
            } catch (Exception err) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationEndIRT]e = " + err);
            }
        }
    }

    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {
        // ===  IFileOperationManagerCallBack ===

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE eProcessType) {

        }

        /**
         * Skipped entirely once the activity is finishing, since a dialog or requery would outlive
         * it.
         */
        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE eProcessType, int nResult, Bundle bundleExtra) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onFileOPEnd] " + nResult);
            }
            if (null != mSceneControl) {
                Activity activity = mSceneControl.activityReference();
                if (null != activity && true != activity.isFinishing()) {
                    switch (nResult) {
                        // Success: an optional save-frame edit launch, then a requery of the
                        // adapter.
                        case 427360:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation success.");
                            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                            if (adapter != null) {
                                GalleryCollection collection = adapter.getCollection();
                                boolean isInAllSmartFolder = false;
                                if (collection != null) {
                                    String collectionType = collection.getType();
                                    if ("collection_all_photos".equals(collectionType)
                                            || "collection_all_videos".equals(collectionType)) {
                                        isInAllSmartFolder = true;
                                    }
                                }
                                // After a save-frame-for-edit, the saved item opens in the
                                // standard editor as image/jpeg. This happens only if the manager
                                // still reports a selected uri.
                                if (mIsSaveFrameForEdit) {
                                    if (null != mFileOPMgr) {
                                        String resultUri = mFileOPMgr.getSelectedItemUri();
                                        if (null != resultUri) {
                                            MenuManager.showZoeSaveFrameResult(eProcessType, activity);
                                            MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                                        }
                                    }
                                }
                                // begin to reload.
                                mIsSaveFrameForEdit = false;
                                // A copy requeries only inside the all-photos or all-videos
                                // collection. In any other collection it returns here, after the
                                // edit flag is already cleared.
                                if (eProcessType == FileOperationManager.PROCESS_TYPE.TYPE_COPY && !isInAllSmartFolder) {
                                    return;
                                }
                                CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity,
                                        adapter, activity.getString(R.string.please_wait_while_updating),
                                        new CollectionRequeryTask.CollectionRequeryCallBack() {
                                            @Override
                                            public void onBegin() {
                                                // do nothing
                                            }

                                            @Override
                                            public void onEnd() {
                                                // The activity is fetched again because the requery
                                                // ends later, when it may already be finishing.
                                                if (null != mSceneControl) {
                                                    Activity activity = mSceneControl.activityReference();
                                                    if (null != activity
                                                            && true != activity.isFinishing()) {
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                });
                                requeryTask.execute();

                            }
                            break;
                        // Scans the error files, then falls through to show the same error dialog
                        // as 427362.
                        case 427361:
                            FileOperationHelper.scanErrorFiles(activity, bundleExtra, null);
                            // fall through
                        case 427362:
                            // Report the error in a dialog.
                            HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(activity, nResult, eProcessType);
                            dialog.show(activity.getFragmentManager(), "SceneLocalPhotoFullscreen");
                            break;
                        case 427365:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation cancelled.");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tracks one delete at a time. It unlocks the adapter, refreshes the list and reports
     * highlight deletes.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        private int mImgID = -1;
        private boolean mIsVideo = false;
        private boolean mIsDeleting = false;
        @Override
        public boolean requestReloadAdapter() {
            return true;
        }

        @Override
        public void onDeleteCancel() {
            // The adapter is unlocked on cancel only if it was locked for purpose 1. onDeleteEnd
            // always unlocks.
            if (mLockAdapterPurpose == 1) {
                unlockAdapterIHT();
            }
            // A cancel without a started delete only logs, with no refresh.
            if (mIsDeleting == false) {
                Log.w("SceneLocalPhotoFullscreen", "[onDeleteCancel] mIsDeleting = false , return");
            } else {
                if (mAdapter != null) {
                    ((MediaListAdapter) mAdapter).notifyDataSetChanged();
                }
                mIsDeleting = false;
            }
        }

        @Override
        public void onDeleteEnd() {
            // The DRM decode state and name bar are cleared because the shown item may be gone.
            mDrmDecoded = false;
            doShowDrmFileNameBar(false, true);
            unlockAdapterIHT();
            GalleryCollection collection = null;
            if (mAdapter != null) {
                collection = ((MediaListAdapter) mAdapter).getCollection();
                ((MediaListAdapter) mAdapter).notifyDataSetChanged();
            }
            // mImgID is set only when the deleted item was a highlight. It is reset after the push
            // so one delete is reported once.
            if (mImgID != -1) {
                MediaWeightHandler.pushAction(mImgID, 8, mIsVideo, 0, false);
                mImgID = -1;
            }
            postDataToShoeboxIfNeed(collection);
            mIsDeleting = false;
        }

        @Override
        public void onDeleteStart() {
            mIsDeleting = true;
            // The selected item is captured at start, before onDeleteEnd reloads the adapter.
            if (mMainView != null && mAdapter != null) {
                int position = mMainView.getSelectedItemPosition();
                GalleryMedia img = (GalleryMedia) ((MediaListAdapter) mAdapter).getItem(position);
                if (img != null && img.isHighlight()) {
                    mImgID = (int) img.Id();
                    mIsVideo = img.isVideo();
                }
            }
        }

        @Override
        public void onDismissDeleteAll() {
        }

        /**
         * True from onDeleteStart until onDeleteEnd or a cancel that followed a start.
         */
        public boolean isDeleting() {
            return mIsDeleting;
        }
    }

}
