package com.htc.album.TabPluginDevice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;
import java.util.ArrayList;

/**
 * Full-screen scene for local photos on a FullFilmView. It handles burst cover updates, GIF
 * playback locking, edits and deletes, and keeps the shown position stable when the data set
 * reloads.
 */
public class SceneLocalPhotoFullscreen
        extends CollectionBaseScene<FullFilmView>
        implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport
{
    private final boolean DEBUG;
    private ImageGetterPreparatorImpl mFullFilmViewPreparator;
    private DrmFileNameBar mDrmFileNameBar;

    private DeleteListener mDeleteListener;
    private DeleteManager mDeleteMgr;
    protected MenuManager mMenuMgr = null;

    private boolean mDoItemClickWhenBindAdapter;
    private FullscreenZoomListener mFullscreenZoomListener;

    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener;
    private ViewGroup mContentTypeIndicator;
    private AlphaAnimation mIndicatorFadeInAnimation;

    private boolean mIsForeground;
    private int mStartupIndex;

    private HtcAlertDialog mDeleteContinuousShotDialog;
    protected FileOperationManager mFileOPMgr;

    /**
     * -1 means no new burst cover is pending.
     */
    private long mNewBurstCoverId;

    private GalleryMedia mBrowsedBurstSelfieMedia;

    private DimensionShareHelper mDimensionLinkHelper;
    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;
    private LoadingController mLoadingController;
    private GalleryMedia mCompareGalleryMedia;
    /**
     * Uri of an edited item. notifyDataSetChanged jumps to it once and then clears it.
     */
    private Uri mEffectedUri;

    /* package */ boolean mDoReloadWhenLoadComplete;
    /**
     * Bit flags for why the adapter is locked. Bits 4 and 2 are tested here.
     */
    private int mLockAdapterPurpose;
    private boolean mShouldResumeAnimationGifPlayback;
    private boolean mIsRotated;
    private CameraFeatureManager mCameraFeatureManager;

    @Override
    public void onPause() {
        if (mDimensionLinkHelper != null) {
            mDimensionLinkHelper.dimissDimensionDialog();
        }

        if (mMainView != null) {
            mMainView.purgeTextureMapsForMemory(true);
            TileDecoder tileDecoder = mMainView.getTileDecoder();

            if (tileDecoder != null) {
                // The tile decoder is marked invalid before its region decoder is freed.
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }
            mMainView.purgeTileTextures();

            if (mMainView.isFullScreenAndZoomed()) {
                // A zoomed view is reset to centre, so on return the image is shown unzoomed.
                mMainView.unzoomCenter();
            }

            mMainView.clearAnimationGifResourcesIHT();
        }

        // Pause the UI preparator
        if (mMainView != null) {
            // false pauses the preparator. notifyDataSetChanged resumes it with true after the
            // media list is set.
            mMainView.resumePreparator(false);
        }
        mFullscreenZoomListener.resetCurrentIndex();

        if (mSceneControl != null) {
            Fragment fragment = mSceneControl.mfragmentReference();
            if (fragment instanceof IFragmentDialog) {
                ((IFragmentDialog)fragment).dismissFragmentDialog(10094);
            }
        }

        if (mOnlineImageProcessorManager != null) {
            mOnlineImageProcessorManager.dismissRunningDialogFragment();
        }
        if (mZoeImageProcessorManager != null) {
            mZoeImageProcessorManager.dismissRunningDialogFragment();
        }
        if (mDeleteMgr != null) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.onCancelDeleteSingle();
            mDeleteMgr.onDismissAllFragmentDialog();
        }

        // Dismissing an open continuous-shot dialog also needs an unlock. The flag collects both
        // causes so unlockAdapterIHT runs at most once per pause.
        boolean shouldUnlockAdapter = false;
        if (mDeleteContinuousShotDialog != null && mDeleteContinuousShotDialog.isShowing()) {
            mDeleteContinuousShotDialog.dismiss();
            shouldUnlockAdapter = true;
        }
        mShouldResumeAnimationGifPlayback = false;

        // Bit 4 in mLockAdapterPurpose marks an adapter lock taken for GIF playback. The adapter
        // is unlocked here only when bit 2 is not also set. Either way, playback is flagged to
        // resume on return.
        if ((mLockAdapterPurpose & 4) == 4) {
            if ((mLockAdapterPurpose & 2) != 2) {
                shouldUnlockAdapter = true;
            }

            mShouldResumeAnimationGifPlayback = true;
        }
        if (shouldUnlockAdapter) {
            unlockAdapterIHT();
        }

        if(mFileOPMgr != null) {
            mFileOPMgr.cancel();
        }

        if (mMenuMgr != null) {
            mMenuMgr.onPause();
        }

        // The base class pauses last, after all dialogs and operations owned here are cancelled.
        super.onPause();
    }

    private void doResumeAnimationGifPlayback(boolean isDBChange) {
        FullFilmView fullfilmView = (FullFilmView) mMainView;
        MediaListAdapter adapter = (MediaListAdapter)mAdapter;

        if (fullfilmView != null && adapter != null) {
            int currentIndex = fullfilmView.getSelectedItemPosition();
            GalleryMedia media = adapter.getItem(currentIndex);

            if (media != null && media.isGifPlayable()) {
                // When bits 4 and 2 are both set, the adapter is already locked, so decoding
                // restarts without locking again.
                if ((mLockAdapterPurpose & 4) == 4
                    && (mLockAdapterPurpose & 2) == 2) {
                    fullfilmView.doAnimationGifDecodeIHT(currentIndex);
                } else if (isDBChange) {
                    Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] db change");
                    return;
                } else {
                    // Otherwise the adapter is locked with purpose 4 before decoding. onPause
                    // later reads that bit to decide on unlocking.
                    lockAdapterIHT(4);
                    fullfilmView.doAnimationGifDecodeIHT(currentIndex);
                }

                if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback]done");
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] media is null or not gif");
            }
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] fullfilmView or adapter is null");
        }
    }

    @Override
    public void onDestroyScene() {
        mMainView.setPanZoomListener(null);
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            ActionBar ab = mSceneControl.activityReference().getActionBar();
            if (ab != null) {
                ab.removeOnMenuVisibilityListener(mActionBarVisibilityListener);
            }
        }

        if (mFileOPMgr != null) {
            mFileOPMgr.release();
            // Nulled after release, so a second destroy skips it.
            mFileOPMgr = null;
        }

        if(mIndicatorFadeInAnimation != null) {
            mIndicatorFadeInAnimation.cancel();
            mIndicatorFadeInAnimation = null;
        }

        super.onDestroyScene();
    }

    @Override
    public void onEnterScene(Bundle data) {
        Activity activity = mSceneControl.activityReference();
        if (mCameraFeatureManager == null) {
            mCameraFeatureManager = new CameraFeatureManager();
        }
        // The query result arrives through onCameraFeatureQueryResult, which posts message 20063.
        mCameraFeatureManager.doCameraFeatureQuery(activity, this);

        super.onEnterScene(data);
        createFooterBar(1, defaultControlBarOn());

        if (CustFeatureItem.enableNFCSupport()) {
            initNfcAdapter(activity);
        }

        if (activity != null) {

            // Register for LoadingController
            Intent intent = activity.getIntent();

            if (intent != null) {
                String action = intent.getAction();
                ViewGroup root = mSceneControl.controlView();

                // The loading controller is created only when the activity, its intent and the
                // control view all exist. Without them, download state gets no callback.
                if (root != null) {
                    mLoadingController = new LoadingController(activity, action);
                    mLoadingController.registerMoveEvent();
                    // Layout params are set for the current orientation before the controller is
                    // attached to the root.
                    updateLayoutParams(mLoadingController.getLayoutParams(), getConfigurationOrientation());
                    mLoadingController.attach(root);

                    if (mFullFilmViewPreparator != null) {
                        mFullFilmViewPreparator.setDownloadStateCallback(mLoadingController);
                    }
                }
            }
        }

        loadCreatorPluginList();
    }

    @Override
    public void onCameraFeatureQueryResult(long feature) {
        onPostMessage(20063);
    }

    @Override
    public void onSendToForeground(Bundle data) {
        boolean isBecameNotBurst = false;
        mNewBurstCoverId = -1;

        // Burst state is reread only when the caller asks for a list reload. mNewBurstCoverId goes
        // back to -1, meaning no pending cover, on every call.
        if (data != null && data.getBoolean("need_reload_list", false)) {
            isBecameNotBurst = data.getBoolean("continuous_shot_key_became_not_burst", false);
            mNewBurstCoverId = data.getLong("continuous_shot_key_expanded_image_id", -1);
            // Counts as deleted-all only when no new cover id came back. A returned id of 0 or
            // more means a cover still exists.
            boolean deletedAll = data.getBoolean("continuous_shot_key_deleted_all", false) && mNewBurstCoverId < 0;
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;

            if (adapter != null) {
                adapter.setObservedDataChange();

                GalleryMedia oldBurstCover = null;
                long oriId = -1;
                if (mBrowsedBurstSelfieMedia != null) {
                    // Copied before mBrowsedBurstSelfieMedia is cleared below, so the delete
                    // result keeps the old cover's data.
                    oldBurstCover = new GalleryMedia(mBrowsedBurstSelfieMedia);
                    oriId = oldBurstCover.Id();
                }

                // Parsed as (new cover differs from the browsed one) || deletedAll. The old cover
                // is reported deleted, and a new cover is added unless all were deleted.
                if (mNewBurstCoverId >= 0 && oriId != mNewBurstCoverId || deletedAll) {
                    GalleryCollection collection = adapter.getCollection();
                    if (null != oldBurstCover) {
                        ArrayList<GalleryMedia> deleteResult =
                                new ArrayList<GalleryMedia>(1);
                        deleteResult.add(oldBurstCover);
                        collection.setDeleteResult(deleteResult);
                    }

                    if (!deletedAll) {
                        Uri newUri = ContentUris.withAppendedId(
                                MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                                mNewBurstCoverId);
                        collection.setNewAddedUri(newUri);
                    }

                    mDoReloadWhenLoadComplete = true;
                }

                Log.w2("SceneLocalPhotoFullscreen", "[burstupdate] mNewBurstCoverId = ", mNewBurstCoverId,
                        ", mCompareGalleryMedia = ", oriId,
                        ", deletedAll = ", deletedAll);
            }
        }

        mBrowsedBurstSelfieMedia = null;
        super.onSendToForeground(data);

        int selectedItemIndex = mMainView.getSelectedItemPosition();
        mIsForeground = true;
        // This flag is true only while this getItem call runs.
        mDoItemClickWhenBindAdapter = true;
        GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(selectedItemIndex);
        mDoItemClickWhenBindAdapter = false;

        // No content-type indicator is shown when the burst has just turned into a single image.
        if (img != null && !isBecameNotBurst) {
            int orientation = getConfigurationOrientation();

            if (needToshowContentTypeIndicator(img)) {
                if (mContentTypeIndicator != null) {
                    updateLayoutParams((RelativeLayout.LayoutParams) mContentTypeIndicator.getLayoutParams(), orientation);
                }
                showContentTypeIndicator_inUIThread(true);
            }
        }
    }

    @Override
    public void onSendToBackground(Bundle data) {
        super.onSendToBackground(data);
        mIsForeground = false;
        showContentTypeIndicator(false);
        mMainView.hideFullFilmView();

        if (mMainView != null) {
            int index = mMainView.getSelectedItemPosition();
            resetRotateDegree(index);
        }
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        showDrmFileNameBar(false, true);

        mStartupIndex = getStartupIndex();
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] Start Index: " + mStartupIndex);
        }
        mMainView.setMediaListIHT(mAdapter, mStartupIndex);

        Fragment fragment = mSceneControl.mfragmentReference();

        // The delete and processor managers are rebuilt on every bind around the new adapter.
        // onUnbindAdapter releases them.
        mDeleteListener = new DeleteListener();
        mDeleteMgr = new DeleteManager(fragment, ((MediaListAdapter)mAdapter).getCollection(), (MediaListAdapter)mAdapter, mDeleteListener);

        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, 
                                        (ObserverAdapter)mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), fragment, 
                (ObserverAdapter)mAdapter, mOnlineImageProcessorListener);

        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] - ");

        onRemoveMessage(10020);
        onPostMessage(10024, null, 0);

        if (mLoadingController != null) {
            mLoadingController.unregisterMoveEvent();
        }
    }

    @Override
    public void onUnbindAdapter() {
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] +  ");
        onRemoveMessage(20028);

        // The view drops the adapter before the managers that wrap it are released. The base class
        // unbinds last.
        if (mMainView != null) mMainView.setMediaListIHT(null);

        if (mDeleteMgr != null) {
            mDeleteMgr.release();
        }

        mDeleteListener = null;

        if (mOnlineImageProcessorManager != null) {
            mOnlineImageProcessorManager.release();
        }
        if (mZoeImageProcessorManager != null) {
            mZoeImageProcessorManager.release();
        }

        super.onUnbindAdapter();
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] - ");
    }

    @Override
    public void onLeaveScene() {
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] + ");
        showDrmFileNameBar(false, true);

        if (mDrmFileNameBar != null) {
            View v = mDrmFileNameBar.getRootView();
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(v);
            }
        }

        if (mContentTypeIndicator != null) {
            removeContentTypeIndicatorViewFromParent(mContentTypeIndicator);
            mContentTypeIndicator = null;
        }

        if (mFullFilmViewPreparator != null) {
            // The preparator callback is cleared before the controller is detached. Afterwards the
            // preparator no longer reports to a detached view.
            mFullFilmViewPreparator.setDownloadStateCallback(null);
        }

        if (mLoadingController != null) {
            mLoadingController.unregisterMoveEvent();
            mLoadingController.setVisibility(View.GONE);
            mLoadingController.detach();
            mLoadingController = null;
        }

        checkAndStopTask();

        super.onLeaveScene();

        // NFC Beam push is turned off only after the base class has left the scene, and only when
        // NFC support is enabled.
        if (null != mSceneControl && CustFeatureItem.enableNFCSupport()) {
            disableNfcBeamPushUris(mSceneControl.activityReference());
        }

        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] - ");
    }

    @Override
    public void notifyDataSetChanged() {
        MediaListAdapter adapter =  (MediaListAdapter) mAdapter;
        if(adapter == null) {
            super.notifyDataSetChanged();
        }
        else {
            boolean closeDialog = false;
            // Priority order: a new burst cover id first, then an edited Uri, then the remembered
            // compare media. Only one branch runs per change.
            if (mNewBurstCoverId != -1) {
                int currentPos = mMainView.getSelectedItemPosition();
                int pos = seekImageIdInAdapter(mNewBurstCoverId, currentPos, adapter);
                if (pos != -1) {
                    mMainView.setIsAfterEdit(true, pos);
                    closeDialog = true;
                }

                if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 1: " + pos);
                // The cover id is used up whether or not it was found. A later change does not
                // jump to it again.
                mNewBurstCoverId = -1;
            } else if (null != mEffectedUri) {
                Uri effectedUri = mEffectedUri;
                // Cleared before use, so each edited Uri is applied to at most one data change.
                mEffectedUri = null;
                String colType = adapter.getCollection().getType();
                if (!"collection_highlight".equals(colType)) {
                    int currentPos = mMainView.getSelectedItemPosition();
                    int pos = adapter.getLocalMediaIndexByUri(effectedUri);
                    if (pos >= 0)
                        mMainView.setIsAfterEdit(true, pos);

                    // An edit whose Uri is not found gives a negative pos that differs from
                    // currentPos, so dialogs close.
                    if (currentPos != pos)
                        closeDialog = true;

                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 2: " + pos);

                    if (mSceneControl != null) {
                        mSceneControl.invalidateOptionsMenu();
                    }
                }
            } else {
                mMainView.getSelectedItemPosition();
                int indexOfEnding = adapter.getCount() - 1;
                int pos;

                int rotationDegree;

                synchronized (mCompareGalleryMedia) {
                    pos = adapter.getMediaIndex(mCompareGalleryMedia);
                    rotationDegree = mCompareGalleryMedia.getDegreesRotated();
                }

                // getMediaIndex gives -1 when the compare media is gone. In that case the backup
                // index is left alone and dialogs close.
                if (pos > -1) {
                    if (pos > indexOfEnding) {
                        pos = indexOfEnding;
                    } else if (pos < 0) {
                        pos = 0;
                    }
                    mMainView.setBackupIndex(pos);
                    // The rotation read under the lock is copied onto the reloaded item at the
                    // same position. Without this the new item would show unrotated.
                    if(true == mIsRotated)
                    {
                        GalleryMedia image = adapter.getItem(pos);
                        image.setDegreesRotated(rotationDegree);
                    }

                } else {
                    closeDialog = true;
                }

                if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 3: " + pos);
            }

            // Copied into a final local so the UI-thread runnable can read it.
            final boolean mCloseDialog = closeDialog;

            super.notifyDataSetChanged();

            // Reset after super.notifyDataSetChanged so the reload request set in
            // onSendToForeground is used for one change only.
            if (mDoReloadWhenLoadComplete) {
                mDoReloadWhenLoadComplete = false;
                ((MediaListAdapter)mAdapter).setIntermediateDataBundle(null);
            }

            FullFilmView view = mMainView;
            // checkSetMediaListComplete_block blocks, so the wait runs on a separate thread. The
            // preparator resumes and the list cache is released only after the media list is fully
            // set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] Start to wait: view: " + String.valueOf(view));
                        if (view != null) {
                            view.checkSetMediaListComplete_block();
                            view.resumePreparator(true);
                            view.pushRetryCurrentFailVideoEventIHT();
                        }
                        if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] Start to release: " + String.valueOf(adapter));
                        if (adapter != null) {
                            adapter.releaseListDataCache();
                        }

                        if(mSceneControl != null && mSceneControl.activityReference() != null) {
                            Activity activity = mSceneControl.activityReference();
                            // Menu and dialog work must run on the UI thread. It is skipped while
                            // a delete is in progress.
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (mSceneControl != null && null != mDeleteListener && !mDeleteListener.isDeleting()) {
                                        mSceneControl.invalidateOptionsMenu();
                                        Activity activity = mSceneControl.activityReference();
                                        if (mCloseDialog && activity != null && !activity.isFinishing()) {
                                            invalidateControlBars();
                                            activity.closeOptionsMenu();
                                            if (mMenuMgr != null) {
                                                mMenuMgr.dismissDetailDialog();
                                                mMenuMgr.dismissShowingDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("SceneLocalPhotoFullscreen", "[notifyDataSetChanged]:" +e);
                    }
                }
            }).start();
        }
    }
}
