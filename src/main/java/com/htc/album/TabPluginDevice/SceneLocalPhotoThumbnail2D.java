/*
 * Runs a thumbnail grid for one local media collection on top of LocalThumbnailBaseScene2D, adding
 * a delete-picking mode and share, print, edit-date, copy/move, collage, set-as and tag actions.
 * The sense mode field switches between normal browsing (1) and delete picking (2). In mode 2,
 * taps toggle GalleryMedia copies in mDelPickerList, and prepareDeleteList turns them into adapter
 * indexes for DeleteManager, whose DeleteListener callbacks animate the grid and return to mode 1.
 * Most menu, footer and context actions start another activity with a numeric request code, and
 * onActivityResult routes each code back into collection updates, share helpers or file
 * operations. The delete and image-processor managers are built in onBindAdapter and released in
 * onUnbindAdapter, so dialog and menu paths check them for null; mCompareGalleryMedia remembers
 * the item a context menu was opened on so later callbacks can find it again after the adapter
 * reloads.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumMain.TabFragmentBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActionSelectorDialog;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.picker.PickerItemHelper;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public class SceneLocalPhotoThumbnail2D extends LocalThumbnailBaseScene2D {

    /**
     * Index value that onDataSetChange treats as the grid header; when the header view is shown,
     * this index does not trigger a cache refresh.
     */
    private final int HEADER_INDEX = -1;
    /**
     * Index value passed to onDataSetChange for whole-set changes; it never reaches the cache
     * manager, so no single thumbnail slot is refreshed for it.
     */
    private final int INVALID_INDEX = -2;
    
    /**
     * 1 means normal browsing and 2 means delete picking. changeSenseMode is the usual way to
     * switch, but onDeleteSingle and onDeleteContinuousShot write 2 directly and skip the tab and
     * footer setup that changeSenseMode performs.
     */
    private int mCurrentSenseMode = 1;
    /**
     * True only while a single context-menu delete is running; it keeps the collection name and
     * count in the action bar even though the mode is 2. Every changeSenseMode call clears it.
     */
    private boolean mIsDeleteSingle = false;
    private DeleteManager mDeleteMgr = null;
    /**
     * Adapter indexes handed to DeleteManager. prepareDeleteList rebuilds it from mDelPickerList,
     * and the single and continuous-shot delete paths add one index directly;
     * DeleteListener.onDeleteEnd reads its size to decide whether anything was deleted.
     */
    private ArrayList<Integer> mDelIdxPickerList = new ArrayList<Integer>();
    /**
     * Copies of the selected media, tested with contains and remove, so membership depends on
     * GalleryMedia equality rather than grid position and can survive a reload that shifts
     * positions.
     */
    private ArrayList<GalleryMedia> mDelPickerList = new ArrayList<GalleryMedia>();
    /**
     * Reset to false on every mode change and on each picker tap.
     */
    private boolean mIsDeleteAll = false;
    /**
     * True between the grid's delete-animation start and end callbacks; while set,
     * onGridItem2DDataBindMedia does not reapply picker selection, because onDeleteEnd has already
     * emptied the selection list.
     */
    private boolean mIsDeleteAnimation = false;
    /**
     * Set when a batch delete is dispatched and cleared only by changeSenseMode; while true, the
     * cancel control button and the action-bar back do nothing, so the picker cannot be left
     * mid-delete.
     */
    private boolean mIsDeleting = false;
    /**
     * Confirmation dialog for deleting a continuous-shot group; onPause dismisses it and forces
     * mode 1.
     */
    private HtcAlertDialog mDeleteContinuousShotDialog = null;

    protected ShareMenuManager mShareManager = new ShareMenuManager();
    protected MenuManager mMenuMgr = new MenuManager();
    /**
     * Target intent built from a share chooser result or the share-introduction path. It is saved
     * in onSaveInstanceState and reused by the single, multiple, set-as and share-via results that
     * arrive later in onActivityResult.
     */
    protected Intent mShareIntent = null;

    /**
     * Created in onBindAdapter and released in onUnbindAdapter; the listener below outlives it and
     * is reused by each new manager.
     */
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    /**
     * One listener per scene; each caller stamps it with the menu id before starting a request,
     * and OnProcessEnd uses that id to decide how to deliver the processed result.
     */
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();

    /**
     * Handles items for which isCloud() is true, in the same way the Zoe manager handles isZoe()
     * items; it has the same lifetime.
     */
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();

    /**
     * Created on demand by initFileOperationManager and released in onDestroyScene; its presence
     * is saved as "fileop_init" so a restored scene rebuilds it before restoring its data.
     */
    protected FileOperationManager mFileOPMgr = null;
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();

    /**
     * -1 means no cap; showSelectAllInOptionsMenu then uses the full item count as the selection
     * upper bound.
     */
    private static int mMaxPickCount = -1;

    /**
     * Holds a copy of the item a context menu was opened on; onContextItemSelected, startShare and
     * onActivityResult_EFFECT look it up again by identity because positions may have changed
     * meanwhile.
     */
    protected GalleryMedia mCompareGalleryMedia = new GalleryMedia();
    /**
     * Set when a Zoe frame is saved for the standard editor; FileOperationListener reads it to
     * launch the editor on the saved frame, then clears it.
     */
    private boolean mIsSaveFrameForEdit = false;
    
    /**
     * Set by result handlers that queued collection changes; notifyDataSetChanged clears it and
     * drops the adapter's intermediate data bundle once the reload has delivered data.
     */
    private boolean mDoReloadWhenLoadComplete = false;
    /**
     * Share chooser result stored by request 34819 and consumed at most once by startShare on the
     * next onResume.
     */
    private Intent mShareData = null;
    
    /**
     * -1 means not yet computed, 0 starts the grid at the top, 1 starts at the last item.
     * updateThumbImageStatus fixes the value the first time it runs.
     */
    private int mThumbImageStatus = -1;
    
    /**
     * Kept so onPause can dismiss the edit-date selector if it is still showing.
     */
    private EditDateActionSelectorDialog mEditDateActionSelectorDialog = null;
    
    /**
     * Set to true only when MenuManager.playVideo handled the tapped item; reset to false before
     * each view attempt.
     */
    protected boolean mIsLaunchPlayer = false;
    /**
     * True only while onNotifyUpdateComplete calls onDataSetChange; it makes that call skip
     * invalidateControlBars while still invalidating the options menu.
     */
    private boolean mReduceinvalidateControlBar_workaround = false;
    /**
     * Tracks tab visibility; with the China Sense customization enabled, onDataSetChange skips
     * control-bar and menu invalidation while the tab is in the background.
     */
    private boolean mIsTabInBackground = false;

    /**
     * Exposes the mode for subclasses; final so they cannot redefine what the current mode is.
     */
    protected final int getCurrentSenseMode() {
        return mCurrentSenseMode;
    }

    /**
     * Switches between browsing (1) and delete picking (2), rebuilding the tab, footer, grid
     * indicators and selection state. Calling it with the current mode only clears mIsDeleteSingle
     * and logs, so it is safe to call from several cancel paths that may race.
     */
    protected void changeSenseMode(int senseMode) {
        // Cleared even when the mode does not change, so a single-delete title state never
        // survives any mode request.
        mIsDeleteSingle = false;
        if (mCurrentSenseMode != senseMode) {
            Log.d2("SceneLocalPhotoThumbnail2D", "Change sense mode from ", mCurrentSenseMode, " to ", senseMode);
            mCurrentSenseMode = senseMode;
            // The new mode is already stored at this point, so if the views are missing the UI
            // switch is skipped and a later call with the same mode will only log.
            if(null == mSceneControl || null == mMainView){
                Log.w("SceneLocalPhotoThumbnail2D", "[changeSenseMode]scene control or main view is null");
                return;
            }
            mSceneControl.invalidateOptionsMenu();

            // Entering picking pauses playback, shows the footer with the confirm and cancel
            // controls, and disables horizontal tab swiping and tab touches so the user cannot
            // switch tabs with a half-made selection.
            if (2 == mCurrentSenseMode) {
                pauseZoePlayer();
                mControlBarMgr.showFooterControlBar();
                mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
                mMainView.enableTabHorizontalSliding(false);
                Fragment frag = mSceneControl.tabFragmentReference();
                if(frag instanceof TabFragmentBase){
                    TabFragmentBase tab = (TabFragmentBase) frag;
                    tab.enableTabTouch(false);
                    tab.enableOnlyDisplayCurrentTabTitle(true);
                }
            } else {
                // Leaving picking undoes each step of the mode-2 branch in reverse, then resumes
                // playback; resumeZoePlayer checks the mode, so it must run after the field has
                // been set to the new value.
                resetControlBarState();
                mMainView.setMode(IndicatorImage.INDICATOR_MODE.NORMAL);
                mMainView.enableTabHorizontalSliding(true);
                Fragment frag = mSceneControl.tabFragmentReference();
                if(frag instanceof TabFragmentBase){
                    TabFragmentBase tab = (TabFragmentBase) frag;
                    tab.enableTabTouch(true);
                    tab.enableOnlyDisplayCurrentTabTitle(false);
                }
                resumeZoePlayer();
                
                // Unlocks adapter updates that the delete paths lock with LOCK_PURPOSE_LOCK before
                // handing work to DeleteManager.
                MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                if(adapter != null){
                    adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
                }
            }
            // Relays out the grid for the current configuration, because picker mode and normal
            // mode can lay out differently.
            onUpdateMainViewLayout(LayoutConstants.getConfig(mSceneControl.activityReference()), false);

            // Both selection lists are emptied on every mode switch, so a cancelled or finished
            // delete never leaks its selection into the next pick.
            mDelIdxPickerList.clear();
            mDelPickerList.clear();

            mIsDeleteAll = false;

            invalidateControlBars();
            // Only now can the cancel button and action-bar back leave the mode again.
            mIsDeleting = false;
            ((MediaListAdapter) mAdapter).notifyDataSetChanged();
        } else {
            Log.d2("SceneLocalPhotoThumbnail2D", "Change the same sense mode? from ", mCurrentSenseMode, " to ", senseMode);
        }
    }

    @Override
    public boolean onCreateFragmentDialog(int nDialogID, Bundle args) {
        // Each manager gets a chance to claim the dialog id in this order: delete, online
        // processor, Zoe processor; the first that returns true wins and the base class never sees
        // the id.
        if ((mDeleteMgr != null && mDeleteMgr.onCreateFragmentDialog(nDialogID, args)) ||
            (mOnlineImageProcessorManager != null && mOnlineImageProcessorManager.onCreateFragmentDialog(nDialogID, args)) ||
            (mZoeImageProcessorManager != null && mZoeImageProcessorManager.onCreateFragmentDialog(nDialogID, args))) {
            return true;
        }
        return super.onCreateFragmentDialog(nDialogID, args);
    }

    @Override
    public boolean onDismissFragmentDialog(int nDialogID) {
        // Same claiming order as dialog creation, so a dialog is dismissed by the manager that
        // created it.
        if ((mDeleteMgr != null && mDeleteMgr.onDismissFragmentDialog(nDialogID)) ||
            (mOnlineImageProcessorManager != null && mOnlineImageProcessorManager.onDismissFragmentDialog(nDialogID)) ||
            (mZoeImageProcessorManager != null && mZoeImageProcessorManager.onDismissFragmentDialog(nDialogID))) {
            return true;
        }
        return super.onDismissFragmentDialog(nDialogID);
    }

    /**
     * Message 20702 is posted by the dimension-share dialog's onLaunchShareMenu with the media in
     * obj; the handler closes that dialog and falls back to the normal single-item share. Without
     * a scene control or activity every message goes to the base class.
     */
    @Override
    public boolean onMessage(Message msg) {
    	if(null == mSceneControl){
    		return super.onMessage(msg);
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(null == activity){
    		return super.onMessage(msg);
    	}
        switch (msg.what) {
            case 20702:
            	if(null != mDimensionLinkHelper){
            		mDimensionLinkHelper.dimissDimensionDialog();
            	}
            	if(null != msg){
            		showShareMenu((GalleryMedia)msg.obj);
            	}
                return true;
        }
        return super.onMessage(msg);
    }

    /**
     * Opens the single-item share sheet for one media item; it does nothing when the activity is
     * gone, finishing or the item is null.
     */
    private void showShareMenu(GalleryMedia selectedImg){
    	ISceneDisplayControl sceneControl = mSceneControl;
    	if(null == sceneControl){
    		Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] sceneControl is null");
    		return;
    	}
    	Activity activity = sceneControl.activityReference();
    	if(null == activity || activity.isFinishing()){
    		Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] activity is null or finishing");
    		return;
    	}else if(null == selectedImg){
    		Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] selectedImg is null");
    		return;
    	}
    	mShareManager.launchLocalSingleShare(activity, selectedImg, null);
    }
    
    /**
     * Routes results of activities this scene started. Requests 30464, 5224 and 5225 are handled
     * for any result code; all others are handled only when the result is RESULT_OK, or RESULT_OK
     * or 2 on China SKUs. For example, request 5009 returning code 2 is processed on a China SKU
     * and ignored elsewhere.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]: ");

        if (mSceneControl != null && mSceneControl.activityReference() != null) {
        	Activity activity = mSceneControl.activityReference();
        	// 30464 is the share introduction launched by onShare; if the user backs out of it,
        	// the normal folder share sheet opens instead.
        	if(requestCode == 30464){
                if(resultCode == Activity.RESULT_CANCELED){
                    showShare(null);
                }
        	}else if (requestCode == 5224) {
        	    if ((3 != resultCode) && (Activity.RESULT_CANCELED != resultCode)) {
                    String editDateCollectionType = (data == null) ? (null) : (data.getStringExtra("key_edit_date_result_collection_type"));
                    String editDateCollectionId = (data == null) ? (null) : (data.getStringExtra("key_edit_date_result_collection_id"));
                    if (editDateCollectionType != null && editDateCollectionId != null) {
                        notifyCollectionItemRemoved(activity, editDateCollectionType, editDateCollectionId);
                    }

                    if ((activity != null) && (activity instanceof ActivityMainTabHost)) {
                        ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;
                        Bundle extras = new Bundle();
                        extras.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
                        actMainTabHost.onNotifyReload(0, extras);
                    }

                    onPostBackPressed(false);
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode, ", requestCode = ", requestCode, ", editDateCollectionID = ", editDateCollectionId);
        	    } else {
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode, ", requestCode = ", requestCode);
        	    }
            } else if (requestCode == 5225) {
                if ((3 != resultCode) && (Activity.RESULT_CANCELED != resultCode)) {
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    GalleryCollection gCollection = (adapter == null) ? (null) : (adapter.getCollection());
                    if (gCollection == null) {
                        Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode, ", requestCode = ", requestCode, ", isNull(mAdapter) = ", (mAdapter == null));
                    } else {
                        ArrayList<GalleryMedia> editDateResult = null;

                        if (Activity.RESULT_OK == resultCode) {
                            editDateResult = data.getParcelableArrayListExtra("key_edit_date_result_gallery_medias");
                            if (editDateResult != null) {
                                gCollection.setRemoveResult(editDateResult);
                            }
                            mDoReloadWhenLoadComplete = true;
                        }
                        adapter.setObservedDataChange();
                        adapter.setIntermediateDataBundle(null);

                        Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode, ", requestCode = ", requestCode, ", editDateResult.size = ", (editDateResult == null) ? (null) : Integer.valueOf(editDateResult.size()));
                    }
                } else {
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode, ", requestCode = ", requestCode);
                }
            } else if (ACCFlagManager.isChinaSku()? (resultCode==Activity.RESULT_OK || resultCode==2) : (resultCode==Activity.RESULT_OK)) {
                switch (requestCode) {
                    // 4352 completes a single-item share using the target saved in mShareIntent
                    // and the URI and type the picker returned.
                    case 4352:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_SINGLE_ITEM_SHARE]data is null");
                            return;
                        }
                        MenuManager.doShareSingleMedia(activity, mShareIntent, data.getData(), data.getType());
                        return;
                    }
                    // 5009 is the delete picker started by onOptionsMenuDelete; the deleted media
                    // list is applied to the collection, the scene waits for the reload, and other
                    // scenes are told items were removed.
                    case 5009:
                    {
                        MediaListAdapter listAdpater = (MediaListAdapter) mAdapter;
                        if (listAdpater != null) {
                            listAdpater.setObservedDataChange();
                            ArrayList<GalleryMedia> deleteResult = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                            GalleryCollection gCollection = listAdpater.getCollection();
                            gCollection.setDeleteResult(deleteResult);
                            listAdpater.setIntermediateDataBundle(null);

                            mDoReloadWhenLoadComplete = true;

                            notifyCollectionItemRemoved(activity, null, null);
                        }
                        return;
                    }
                    // 5016 delivers the chosen renderer name; a missing name leaves the current
                    // renderer unchanged.
                    case 5016:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_PICK_DMR]data is null");
                            return;
                        }
                        String selectDMR = data.getStringExtra("DMR");
                        if (selectDMR != null) {
                            onDMRChanged(selectDMR);
                        }
                        return;
                    }
                    // 5025 returns from the show/hide albums selector; marking the data changed
                    // and dropping the intermediate bundle makes the adapter requery.
                    case 5025:
                    {
                        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        if (adapter != null) {
                            adapter.setObservedDataChange();
                            adapter.setIntermediateDataBundle(null);
                        }
                        return;
                    }
                    // 5037 syncs the last viewed item reported by the child activity into the
                    // launching intent, then applies it to the grid.
                    case 5037:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onActivityResult][MSG_SYNC_UI_INFORMATION] data is null");
                            return;
                        }
                        Intent callerIntent = mSceneControl.activityIntent();
                        if (callerIntent != null) {
                            onLastViewItemSyncIntent(data, callerIntent);
                            onLastViewItemSync();
                        }
                        return;
                    }
                    // 5050 and 5051 both return the URI of a newly added item as a string extra;
                    // it is registered with the collection so the reload includes it.
                    case 5050:
                    case 5051:
                    {
                        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        if (adapter == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult] adapter is null");
                            return;
                        }
                        String strUri = (data == null) ? (null) : (data.getStringExtra("data"));
                        if (strUri == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]strUri is null");
                            return;
                        }
                        Uri newUri = Uri.parse(strUri);
                        GalleryCollection gCollection = ((MediaListAdapter) mAdapter).getCollection();
                        gCollection.setNewAddedUri(newUri);
                        adapter.setIntermediateDataBundle(null);

                        mDoReloadWhenLoadComplete = true;
                        return;
                    }
                    // 5207 is the multi-item picker from onMove or onCopy; the operation type was
                    // set on mFileOPMgr before that picker launched, so only the target folder is
                    // still needed.
                    case 5207:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_FILE_OPERATION_MULTI_ITEM_PICKER]data is null");
                            return;
                        }
                        ArrayList<Uri> imageUriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        ArrayList<Integer> imageIndexList = data.getIntegerArrayListExtra("picker_index_list");
                        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        GalleryCollection collectionInfo = (AlbumCollection) adapter.getCollection();
                        openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
                        return;
                    }
                    // 5208 returns the target folder, and the copy or move chosen earlier runs
                    // against it; if the manager was lost there is nothing to run.
                    case 5208:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
                            return;
                        }
                        String targetLocation = data.getStringExtra("file_operation_target_folder_location");
                        if(mFileOPMgr != null){
                            mFileOPMgr.doCopyMoveOperation(targetLocation);
                        }
                        return;
                    }
                    // 8704 records the picked items for MediaWeightHandler before sharing them
                    // with the saved target.
                    case 8704:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                            return;
                        }
                        MediaWeightHandler.pushActionsWithPickerData((MediaListAdapter) mAdapter, data);
                        MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                        return;
                    }
                    // 13056 completes a single-item set-as; the picker reports whether the item is
                    // DRM content, defaulting to false.
                    case 13056:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_SINGLE_ITEM_SET_AS]data is null");
                            return;
                        }
                        boolean isDrmContent = data.getBooleanExtra("drm_content", false);
                        MenuManager.doSetAsSingleMedia(activity, mShareIntent, data.getData(), data.getType(), isDrmContent);
                        return;
                    }
                    // 17408 completes a multi-item set-as with the saved target and the whole
                    // result intent.
                    case 17408:
                    {
                        MenuManager.doSetAsMultiMedia(activity, mShareIntent, data);
                        return;
                    }
                    // 21760 rebuilds a print request from the picker result, keeping only the URI,
                    // type and file name.
                    case 21760:
                    {
                        if (data == null) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_PRINT]data is null");
                            return;
                        }
                        Intent printIntent = new Intent();
                        printIntent.setDataAndType(data.getData(), data.getType());
                        printIntent.putExtra("filename", data.getStringExtra("filename"));
                        mMenuMgr.preDoPrintSingleMedia(activity, printIntent, null);
                        return;
                    }
                    // Each of these three results is delegated with its code and data; 32515
                    // passes straight to MenuManager.setFootprint.
                    case 32512:
                        onActivityResult_CROP_NONE(resultCode, data);
                        return;
                    case 32515:
                        MenuManager.setFootprint(activity, resultCode, data);
                        return;
                    case 32520:
                        onActivityResult_EFFECT(resultCode, data);
                        return;
                    // 34816 is the collage picker from onPickerForCollage; on China SKUs the
                    // picked items go on to the collage editor with request 34817, elsewhere the
                    // result is dropped.
                    case 34816:
                        if(ACCFlagManager.isChinaSku()){
                            AlbumLauncher.launchMTXX(activity, data, 34817);
                        }
                        return;
                    // 34817 is the collage editor's result; onCollageFinish reloads and opens the
                    // first item.
                    case 34817:
                        if(ACCFlagManager.isChinaSku()){
                            onCollageFinish(activity, data);
                        }
                        return;
                    // 34818 is a share-target chooser. The chosen target becomes mShareIntent,
                    // tagged with its package and, for ComparableRI targets, the target itself. A
                    // collection share starts immediately; any other target opens a picker so the
                    // user can choose the items.
                    case 34818:
                    {
                        if (data == null){
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][REQUEST_CODE_SHARE_VIA_MULTIPLE]data is null");
                            return;
                        }

                        IComparableRI ri = mShareManager.convertRI(activity, data);
                        if (ri == null) {
                            Log.d("SceneLocalPhotoThumbnail2D","[onActivityResult] Can't share, ri null, act=" + data.getAction());
                            return;
                        }
                        mShareIntent = ri.createIntent();
                        if (mShareIntent == null) {
                            Log.d("SceneLocalPhotoThumbnail2D","[onActivityResult] Can't share, mShareIntent null, ri=" + ri.toString());
                            return;
                        }
                        mShareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
                        if (ri instanceof ComparableRI) {
                            mShareIntent.putExtra("SharedAdapter.KEY_SHARE_TO", (ComparableRI) ri);
                        }

                        // Share to memory
                        if (mShareIntent != null && "com.htc.zero.SHARE_VIA_COLLECTION".equals(mShareIntent.getAction())) {
                            // Only album collections can be shared as a whole; for other
                            // collection types the chooser result is dropped.
                            if (((MediaListAdapter) mAdapter).getCollection() instanceof AlbumCollection) {
                                onPrepareShareMemory();
                                try {
                                    activity.startActivity(mShareIntent);
                                } catch (Exception ex) {
                                    Log.w("SceneLocalPhotoThumbnail2D", "[onActivityResult] exception: " + ex);
                                }

                                GalleryIntroduceHelper.prepareGalleryIntro(activity, 0, 1);
                            }
                            return;
                        }
                        // The picker opens at the first visible item so the user keeps their place
                        // in the grid.
                        int pos = mMainView.getFirstVisiblePosition();
                        Bundle bundle = new Bundle();
                        bundle.putInt("photo_position", pos);
                        bundle.putInt("picker_scene", pickerScene());
                        MenuManager.callSharePicker(activity, ((MediaListAdapter) mAdapter).getCollection(), ri, bundle);
                        GalleryIntroduceHelper.prepareGalleryIntro(activity, 0, 0);
                        return;
                    }
                    // 34819 only stores the chooser result; startShare consumes it when onResume
                    // runs, once the grid and adapter are available.
                    case 34819:
                        mShareData = data;
                        return;
                    // 55536 returns the index the player ended on, defaulting to the first visible
                    // item, and syncs it into the launching intent like request 5037.
                    case 55536:
                    	if(data != null && mMainView != null){
                        	int index = data.getIntExtra("itemIndex", mMainView.getFirstVisiblePosition());
                			Intent callerIntent = mSceneControl.activityIntent();
                			if(callerIntent != null){
                				onLastViewItemSyncIntent(index, callerIntent);
                				onLastViewItemSync();
                			}
                			if(Constants.DEBUG) Log.d2("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onActivityResult] index = ", index);
                    	}else{
                    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][RESULT_PHOTO_DMC]data = "+data+", mMainView = "+mMainView);
                    	}
                    	return;
                }
            }
        } else {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]:can't get activity");
        }
    }
    
    /**
     * Completes a deferred single-item share from mShareData. The item is found again through
     * mCompareGalleryMedia, so a reload in between is tolerated. Zoe items go through the Zoe
     * processor unless the target is a collection share, cloud items through the online processor,
     * collection shares get their intent filled and started, and anything else is shared directly.
     */
    private void startShare(){
		if(null == mShareData){
			Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. mShareData=null");
			return;
		}
		if(null == mSceneControl){
			Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. mSceneControl=null");
			return;
		}
		Activity activity = mSceneControl.activityReference();
		if(null == mMainView || null == mAdapter || null == activity){
			Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. activity="+activity);
			return;
		}
		Intent shareData = mShareData;
		Log.d("SceneLocalPhotoThumbnail2D", "[startShare] share data="+shareData);
		// Cleared before the remaining checks, so a share that fails here is not retried on the
		// next resume.
		mShareData = null;
		
		GalleryMedia selectedImg = null;
		if(mCompareGalleryMedia != null){
            int newPos = ((MediaListAdapter) mAdapter).getMediaIndex(mCompareGalleryMedia);
            if (newPos > -1) {
                selectedImg = ((MediaListAdapter) mAdapter).getItem(newPos);
            }
        }
		if(selectedImg == null){
			Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. activity="+activity+", mShareData"+mShareData);
			return;
		}
        IComparableRI ri = mShareManager.convertRI(activity, shareData);
        if (ri == null) {
            Log.d("SceneLocalPhotoThumbnail2D","[startShare] Can't share, ri=null");
            return;
        }
        Intent shareIntent = ri.createIntent();
        if(shareIntent == null) {
            Log.d("SceneLocalPhotoThumbnail2D", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
            return;
        }
        shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
        // The listener is stamped with SHARE first so its OnProcessEnd finishes the share with the
        // processed file.
        if(mZoeImageProcessorManager != null && selectedImg.isZoe() &&
            !"com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
            int selectType = ri.getSupportType();
            mShareManager.onPrepareZoeShareIntent(shareIntent, -1, selectType);
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
            mZoeImageProcessorManager.OnMenuItemSelected(2, selectedImg, shareIntent);
        } else if(mOnlineImageProcessorManager != null && selectedImg.isCloud()){
            mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
            mOnlineImageProcessorManager.OnMenuItemSelected(2, selectedImg, shareIntent);
        } else if ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
            ShoeboxHelper.fillShareToMemoryIntent(shareIntent, selectedImg, ((MediaListAdapter) mAdapter).getCollection(), -1);
            try {
                activity.startActivity(shareIntent);
            } catch (Exception ex) {
                Log.w("SceneLocalPhotoThumbnail2D", "[onClickShareItemSelected] exception: " + ex);
            }
            GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
        } else {
            MenuManager.doShareSingleMedia(activity, shareIntent, selectedImg.getUri(), selectedImg.getMimeType());
        }
    }

    /**
     * Handles the photo editor result. If the returned path matches the item the context menu was
     * opened on, the edit was an in-place rotation: the item's degrees are updated, its cell is
     * refreshed, and the rotation is broadcast with its sort base. Any other path means a new file
     * was saved; its URI arrives in the result action and is added before a reload.
     */
    private void onActivityResult_EFFECT(int resultCode, Intent data) {
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]mSceneControl is null");
    		return;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]activity is null");
    		return;
    	}
        if(data == null){
        	Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]data is null");
        	return;
        }
        Bundle extras = data.getExtras();
        if(extras == null){
        	Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]extras is null");
        	return;
        }
        // The rotation defaults to 0 when the editor sends no degree extra.
        int degrees = data.getIntExtra("degree", 0);
        String dstFilePath = extras.getString("filePath");
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if(adapter == null){
        	Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT] adapter is null");
        	return;
        }
        // With no file path only the change flag below is set, so the adapter still requeries.
        if (dstFilePath != null && mCompareGalleryMedia!=null) {
        	if(dstFilePath.equals(mCompareGalleryMedia.getDataPath())){
                int newPos = adapter.getMediaIndex(mCompareGalleryMedia);
                if (newPos > -1) {
                	// Stays -1 when the item cannot be read, and that value is still broadcast
                	// with the rotation.
                	long sortBase = -1;
                	GalleryMedia media = adapter.getItem(newPos);
                	if (media == null) {
                		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]media is null,path= " + dstFilePath);
                	} else {
                		media.setDegreesRotated(degrees);
                		sortBase = media.getSortBase();
                	}
                	adapter.notifyDataChangedAt(newPos);
                	notifyImageRotated(activity, dstFilePath, degrees, sortBase);
                }
        	} else {
    			String editUri = data.getAction();
    			Uri newUri = Uri.parse(editUri);
    			GalleryCollection gCollection = ((MediaListAdapter) mAdapter).getCollection();
    			gCollection.setNewAddedUri(newUri);
    			adapter.setIntermediateDataBundle(null);
    			
                mDoReloadWhenLoadComplete = true;
        	}
        }
        adapter.setObservedDataChange();
    }

    /**
     * Handles a crop result by scanning the written file as image/jpeg so the media store picks it
     * up; a missing path is ignored.
     */
    private void onActivityResult_CROP_NONE(int resultCode, Intent data) {
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]mSceneControl is null");
    		return;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]activity is null");
    		return;
    	}
        if(data == null){
        	Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]data is null");
        	return;
        }
        Bundle extras = data.getExtras();
        if(extras == null){
        	Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]extras is null");
        	return;
        }
        String dstFilePath = extras.getString("filePath");
        if (dstFilePath != null) {
            MediaScannerRes.SyncScanSingleFile(activity, dstFilePath, "image/jpeg");
        }
    }
    
    /**
     * True when every item counts as DRM content. An empty collection counts as DRM-only too: 0
     * items and 0 DRM items are equal.
     */
    private boolean isDRMOnlyCollection(){
    	boolean result = false;
    	MediaListAdapter adapter = ((MediaListAdapter) mAdapter);
    	if(adapter != null){
    		ImageManager.ImageListUber listUber = adapter.getImageListUber();
    		if(listUber != null){
    			int totalCount = adapter.getCount();
    			int drmCount = listUber.getDrmContentCount();
    			if(totalCount == drmCount){
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Picks the item to send to a media renderer: -1 if the grid is missing or all content is DRM,
     * otherwise the first visible item, or the next supported item scanning forward with
     * wrap-around. Example with 5 items and first visible 3 unsupported: it checks 4, 0, 1, 2 and
     * stops on returning to 3. If none is supported, the unsupported first visible index is
     * returned.
     */
    @Override
	protected int getDLNAOutputIndex() {
		int outputIndex = -1;
		if(mMainView == null){
			Log.w("SceneLocalPhotoThumbnail2D", "[getDLNAOutputIndex] NG. mMainView is null");
		}else if(isDRMOnlyCollection()){
			Log.w("SceneLocalPhotoThumbnail2D", "[getDLNAOutputIndex] isDRMOnlyCollection NG.");
		}else{
			outputIndex = mMainView.getFirstVisiblePosition();
			GalleryMedia media = ((MediaListAdapter) mAdapter).getItem(outputIndex);
			if(media == null){
				outputIndex = -1;
			}else if(!media.supportDLNA()){
				int count = ((MediaListAdapter) mAdapter).getCount();
				int i = outputIndex + 1;
	            do { // wrap around the list once, looking for a DLNA-capable item
	            	i = i % count;
	            	media = ((MediaListAdapter) mAdapter).getItem(i);
	                if (null != media && media.supportDLNA()) {
	                    outputIndex = i;
	                    break;
	                }
	            } while (++i % count != outputIndex);
			}
		}
		return outputIndex;
	}
    
    @Override
    public boolean supportDLNA() {
    	return true;
    }

	@Override
	public boolean enableProgressLoading() {
		return true;
	}

	@Override
	protected boolean isPreNewAdapter(Bundle args) {
		return false;
	}

    /**
     * Posts message 10020 delayed by 600; onBindAdapter removes it, so it only fires if binding
     * has not happened within that delay.
     */
    @Override
    public void onNewAdapter(Bundle args) {
    	super.onNewAdapter(args);
    	onPostMessage(10020, null, 600);
    }

	/**
	 * Lets the new adapter check whether the launching intent's URI is present before the first
	 * load. Requires mSceneControl to be set.
	 */
	@Override
	protected MediaListAdapter createMediaListAdapter(GalleryCollection gCollection) {
		MediaListAdapter mediaListAdapter = super.createMediaListAdapter(gCollection);
		Activity activity = mSceneControl.activityReference();
		if(mediaListAdapter != null && activity != null){
			mediaListAdapter.checkUriInMMPBeforeLoad(activity.getIntent());
		}
		return mediaListAdapter;
	}

	/**
	 * Without the China Sense customization the footer bar is built up front without a thread
	 * check; with it, onDefaultFooterBarOn turns the default footer on instead.
	 */
	@Override
	public void onEnterScene(Bundle sceneState) {
		super.onEnterScene(sceneState);
		
		if(!CustFeatureItem.enableChinaSenseCustomization()){
			createFooterBarWithoutThreadCheck(1, false);
		}

		setEnableInvalidateWhenShow(false);
	}

	/**
	 * The file-operation manager is released before the base class tears down the scene it reports
	 * to.
	 */
	@Override
	public void onDestroyScene() {
		
		if(mFileOPMgr != null){
	        mFileOPMgr.release();
	        mFileOPMgr = null;
		}
		super.onDestroyScene();
	}
	
	/**
	 * Computes mThumbImageStatus once. Camera-shot collections start at the last item unless the
	 * header grid view is enabled. If the adapter or collection is not ready yet, the status is
	 * fixed at 0 for the life of the scene.
	 */
	private void updateThumbImageStatus(){
		if(mThumbImageStatus == -1){
			if(mAdapter == null || (((MediaListAdapter) mAdapter).getCollection() == null)){
				mThumbImageStatus = 0;
			}else if("collection_camera_shots".equals(((MediaListAdapter) mAdapter).getCollection().getType())){
				mThumbImageStatus = (CustFeatureItem.enableHeaderGridView())?(0):(1);
			}else{
				mThumbImageStatus = 0;
			}
		}
	}
	
    /**
     * Binding order matters: the base class binds mAdapter first, and then the delete and
     * processor managers are created around the bound adapter and fragment. Control-bar
     * invalidation is posted so it runs after binding completes.
     */
    @Override
    public void onBindAdapter() {

        if (Constants.DEBUG){
        	Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onBindAdapter]");
		}

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                invalidateControlBarsWithoutThreadCheck();
            }
        });

        super.onBindAdapter();
        GalleryCollection acol = ((MediaListAdapter) mAdapter).getCollection();
        Fragment fragment = mSceneControl.mfragmentReference();
        mDeleteMgr = new DeleteManager(fragment, acol, (MediaListAdapter) mAdapter, new DeleteListener());

        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, (ObserverAdapter) mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), fragment, (ObserverAdapter) mAdapter, mOnlineImageProcessorListener);

        // Binding replaces the delayed 10020 message from onNewAdapter with an immediate 10024.
        onRemoveMessage(10020);
		onPostMessage(10024, null, 0);

		// keep the collection in the intent for UI plugins
        Intent intent = mSceneControl.activityIntent();
		// The collection is put into the launching intent only when it is missing, so an existing
		// entry from the caller is never overwritten.
		if( intent != null && !intent.hasExtra("collection_data") ){
			Collection col = null;
			if(acol != null){
				col = acol.getData();
			}
			if(col != null){
				Log.d2("SceneLocalPhotoThumbnail2D", "Put collection for ui plugin");
				intent.putExtra("collection_data", col);
			}

		}

    }

    /**
     * Chooses where the grid starts. A "last_viewed_photo_index" extra wins: with visible range 0
     * to 20 and index 40 the result is 40, but if 40 is already visible the result stays 0.
     * Without that extra, camera-shot collections start at count - 1, and all others at 0.
     */
    @Override
    protected int getStartupIndex() {        
        /// calculate the start position
        int selectIdx = 0;
        int nPosition = -1;
		updateThumbImageStatus();
        // if have dmc action, force to set the selected index 
        Intent intent = mSceneControl.activityIntent();
        if (intent != null) {
            nPosition = intent.getIntExtra("last_viewed_photo_index", -1);
            // The extra is consumed here so later startups do not jump to the same item again.
            if (-1 != nPosition) {
                onLastViewItemReset();                 
            }
        }
        if (-1 != nPosition && mMainView != null) {
            int nVisibleBegin = mMainView.getFirstVisiblePosition();
            int nVisibleEnd   = mMainView.getLastVisiblePosition();

            if ((nVisibleBegin > nPosition) || (nVisibleEnd < nPosition)) {
                selectIdx = nPosition;
            }
		} else if (mThumbImageStatus == 1) {
            selectIdx = ((MediaListAdapter) mAdapter).getCount() - 1;
        }   

        return selectIdx;
    }
    
    /**
     * Pending deletes are cancelled before the managers are released, so no delete callback
     * reaches an unbound scene.
     */
    @Override
    public void onUnbindAdapter() {
        if(mDeleteMgr != null){
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.release();
        }
        if(mOnlineImageProcessorManager != null){
            mOnlineImageProcessorManager.release();
        }

        if(mZoeImageProcessorManager != null){
            mZoeImageProcessorManager.release();
        }

        super.onUnbindAdapter();
    }

    /**
     * Saves the grid position, the pending share target and any file operation. The "fileop_init"
     * flag tells onRestoreInstanceState to rebuild the manager before restoring its data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Bundle thumbnailBundle = OnSaveInstanceHelper.getThumbnailInfo(mMainView);
        if(thumbnailBundle != null){
        	outState.putBundle("restore_thumbnails_bundle", thumbnailBundle);
        }
        if(mShareIntent != null){
            outState.putParcelable("share_intent", mShareIntent);
        }
        if (mFileOPMgr != null) {
            outState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(outState, mFileOPMgr);
        }

        super.onSaveInstanceState(outState);
    }
    /**
     * The base state is restored first; then the share target and, if one was saved, the
     * file-operation manager are recreated.
     */
    @Override 
    public void onRestoreInstanceState(Bundle inState){

    	super.onRestoreInstanceState(inState);
    	
        if(inState != null){
	        mShareIntent = (Intent) inState.getParcelable("share_intent");
	        if(mShareIntent != null){
	            // The extras need this class loader to be unparceled correctly.
	            mShareIntent.setExtrasClassLoader(getClass().getClassLoader());
	        }
	        boolean bIsFileOPInit = inState.getBoolean("fileop_init", false);
	        if (bIsFileOPInit) {
	            // The manager has to exist before its saved data can be loaded into it; if the
	            // fragment or adapter is not ready, mFileOPMgr stays null.
	            initFileOperationManager();
	            OnSaveInstanceHelper.onRestoreFileOperationData(inState, mFileOPMgr);
	        }
        }
    }
    
    /**
     * Pausing tears down everything modal: the dimension dialog, pending and single deletes with
     * their dialogs, the continuous-shot dialog, file operations, processor dialogs and the
     * edit-date selector.
     */
    @Override
    public void onPause() {
        if(mDimensionLinkHelper != null){
        	mDimensionLinkHelper.dimissDimensionDialog();
        }
		if(mDeleteMgr != null){
			mDeleteMgr.cancelDeleteMedias();
			mDeleteMgr.onCancelDeleteSingle(); 
			mDeleteMgr.onDismissAllFragmentDialog();
		}
        // dismiss() does not run the dialog's OnCancelListener, so mode 1 is restored here
        // explicitly.
        if (null != mDeleteContinuousShotDialog && mDeleteContinuousShotDialog.isShowing()) {
            mDeleteContinuousShotDialog.dismiss();
            changeSenseMode(1);
        }
        if (mFileOPMgr != null) {
            mFileOPMgr.cancel();
        }
        if (mOnlineImageProcessorManager != null) {
            mOnlineImageProcessorManager.dismissRunningDialogFragment();
        }
        if (mZoeImageProcessorManager != null) {
            mZoeImageProcessorManager.dismissRunningDialogFragment();
        }
        if(mEditDateActionSelectorDialog != null && mEditDateActionSelectorDialog.isShowing()){
        	mEditDateActionSelectorDialog.dismiss();
        }
        if(mMenuMgr != null){
        	mMenuMgr.onPause();
        }
        super.onPause();
    }

	/**
	 * Builds a footer only when an activity context exists; otherwise it returns null.
	 */
	@Override
	public GalleryFooterBar onCreateFooterBar(int nID) {
        GalleryFooterBar bar = null;
        if(null != mSceneControl){
			Context context = mSceneControl.activityReference();
			if (null != context) {
				bar = GalleryFooterBar.makeFooter(context);
			}
		}
        return bar;
	}

	/**
	 * Acts only under the China Sense customization. It adds the share (id 1), camera and more
	 * (17) buttons once each, checking findButton first so repeated refreshes do not add
	 * duplicates, and shows share only when needShare allows it.
	 */
	@Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
    	final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
    	if(null == adapter){
    		return;
    	}
		ContextThemeWrapper context = mSceneControl.activityReference();
    	if(null == context){
    		return;
    	}
		if(CustFeatureItem.enableChinaSenseCustomization()){
            footer.setDividerEnabled(false);
	        FooterButton shareButton = (FooterButton) footer.findButton(1);
	        if (shareButton == null) {
	            shareButton = (FooterButton) footer.addButton(
	                    context,
	                    0,
	                    1,
	                    R.drawable.icon_btn_share_light,
	                    R.string.footer_bar_share);
	        }
	
	        boolean needShare = needShare(adapter);
	        if (shareButton != null) {
	            if (needShare) {
	                shareButton.show();
	            } else {
	                shareButton.hide();
	            }
	        }

	        FooterButton cameraButton = (FooterButton) footer.findButton(CommonLocalMenuID.CAMERA);
	        if (cameraButton == null) {
	            footer.addButton(
	                    context,
	                    0,
	                    CommonLocalMenuID.CAMERA,
	                    R.drawable.icon_btn_camera_light,
	                    R.string.header_bar_camera);
	        }

	        FooterButton moreButton = (FooterButton) footer.findButton(17);
	        if (moreButton == null) {
	            footer.addButton(
	                    context,
	                    0,
	                    17,
	                    R.drawable.icon_btn_menu_light,
	                    R.string.footer_bar_more);
	        }
        }
    }

    /**
     * The default footer is on exactly when the China Sense customization is enabled, matching
     * onRefreshFooterBar.
     */
    @Override
    public boolean onDefaultFooterBarOn() {
        return CustFeatureItem.enableChinaSenseCustomization();
    }

    /**
     * In picking mode the bars are rebuilt after a rotation so the confirm and cancel controls fit
     * the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (2 == mCurrentSenseMode) {
            invalidateControlBars();
        }
    }

    /**
     * Starts a folder share. If the share introduction should be shown and its handler exists, it
     * is launched with request 30464 and a collection-share intent prepared in mShareIntent. If it
     * is not needed or fails to launch, the regular share sheet opens directly.
     */
    private void onShare() {
    	if(null == mSceneControl){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onShare] mSceneControl parameter is null...");
    		return;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if (activity == null) {
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onShare] activity is null...");
    		return;
    	}

    	boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);
    	boolean needIntroduction = false;
        if(isShowIntroduction){
        	mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
        	onPrepareShareMemory();
        	needIntroduction = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
        }

    	if(needIntroduction && isShowIntroduction){
    		boolean isLaunchSuccess = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);
    		if(!isLaunchSuccess){
    			showShare(null);
    		}
    	}else{
    		showShare(null);
    	}
    }

    /**
     * Opens the print picker over the current collection, using the position bundle so the picker
     * starts where the grid is.
     */
    private void onPrint(Bundle bundle){
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] mSceneControl=null");
    		return;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] activity=null");
    		return;
    	}
    	if(mAdapter == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] mAdapter=null");
    		return;
    	}
        MenuManager.callSharePickerForPrint(activity, ((MediaListAdapter) mAdapter).getCollection(), bundle);
    }

	/**
	 * Starts a multi-item move. It returns false when a move service is already running or no
	 * manager could be created. The type is set before the picker opens so request 5207 only needs
	 * to supply items and 5208 the folder.
	 */
	private boolean onMove(Bundle bundle){
    	boolean result = false;
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onMove] mSceneControl=null");
    		return result;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onMove] activity=null");
    		return result;
    	}
        if(FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)){
            return result;
        }
        result = false;
        initFileOperationManager();
        if(mFileOPMgr == null){
        	result = false;
        }else{
    		mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
    		MenuManager.callFileOperationMultiItemPicker(mSceneControl.activityReference(), ((MediaListAdapter) mAdapter).getCollection(), bundle);
    		result = true;
        }
        return result;
    }

	/**
	 * Mirror of onMove for copying; a running copy service blocks a second copy.
	 */
	private boolean onCopy(Bundle bundle){
    	boolean result = false;
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
    		return result;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
    		return result;
    	}
		if (FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
			return result;
        }
        result = false;
        initFileOperationManager();
        if(mFileOPMgr == null){
        	result = false;
        }else{
    		mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
    		MenuManager.callFileOperationMultiItemPicker(mSceneControl.activityReference(), ((MediaListAdapter) mAdapter).getCollection(), bundle);
    		result = true;
    	}
    	return result;
    }

	/**
	 * Time-based top-level collections (source type 1, level 0) first ask whether to redate the
	 * whole collection or chosen items; all others go straight to the single picker with request
	 * 5225.
	 */
	private void onEditDate(Bundle bundle){
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] mSceneControl=null");
    		return;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] activity=null");
    		return;
    	}
    	if(mAdapter == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] mAdapter=null");
    		return;
    	}

    	final GalleryCollection gCollection = (mAdapter == null) ? (null) : (((MediaListAdapter) mAdapter).getCollection());

    	if ((1 == gCollection.getSourceType()) && (0 == gCollection.getLevel())) {
    		launchEditDateSelector(activity, gCollection, null);
	    } else {
            EditDateActivity.launchWithSinglePicker(activity, 5225, gCollection, bundle);
    	}
    }

    /**
     * Footer and control-bar dispatcher. Group 1 is ignored because sharing is started through the
     * chooser activity. Every other button gets a bundle with the first visible position and
     * picker scene for any picker it opens.
     */
    @Override
	public void onControlButtonClick(ControlButton<?> button) {
    	if(mSceneControl == null){
    		Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onControlButtonClick] mSceneControl parameter is null...");
    		return;
    	}
		Activity activity = mSceneControl.activityReference();
		if (1 == button.getGroupId()) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onControlButtonClick] should use share via activity");
		}else{
			int pos = 0;
            if (mMainView != null) {
            	pos = mMainView.getFirstVisiblePosition();
            }
            Bundle bundle = new Bundle();
            bundle.putInt("photo_position", pos);
        	bundle.putInt("picker_scene", pickerScene());

        	int id = button.getId();
            // 0 returns to the folder scene; 5 cancels picking, but not while a delete is running.
            if (0 == id) {
        		gotoFragment(null, getFolderSceneId(), true);
            } else if (5 == id) {
                if (!mIsDeleting) {
                    changeSenseMode(1);
                }
            } else if (4 == id) {
                if (mCurrentSenseMode == 2) {
                    ArrayList<Integer> deleteList = prepareDeleteList();
                    if(deleteList.size() > 0){
                    	mIsDeleting = true;
                    	((MediaListAdapter) mAdapter).setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
                    	mDeleteMgr.deleteMedias(deleteList);
                    	button.setEnabled(false);
                    }
                }
            } else if (1 == id) {
            	onShare();
            } else if (17 == id) {
                // 17 opens the more menu as bubbles on the button; old bubbles are cleared first
                // so entries are not duplicated.
                if (button != null) {
                    button.clearBubble();
                    showMoreButton(activity.getApplicationContext(), button);
                }
            } else if (CommonLocalMenuID.PRINT == id || 18 == id) {
                onPrint(bundle);
            } else if (CommonLocalMenuID.CAMERA == id) {
                onCamera();
            } else if (100 == id) {
                AlbumLauncher.launchMapView(activity);
            } else if (99 == id) {
            	AlbumLauncher.gotoSearch(activity);
            } else if (2 == id) {
                onOptionsMenuDelete();
            } else if (CommonLocalMenuID.PRINT_STUDIO == id) {
            	AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, 
	            			"com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 
	            			pickerScene(), 
	            			getExportedBundle(), 
	            			null, 
	            			null,
	            			pos);
            } else if (62 == id) {
            	onMove(bundle);
            } else if (63 == id) {
            	onCopy(bundle);
            } else if (91 == id) {
				AlbumLauncher.updateVisualSearch(activity, ((MediaListAdapter) mAdapter).getCollection().getId());
            } else if (71 == id) {
                startVirtualOperation(10001, (AlbumCollection)((MediaListAdapter) mAdapter).getCollection(), null, bundle);
            } else if (98 == id) {
                onEditDate(bundle);
            } else if (84 == id) {
            	onPickerForCollage(activity, bundle);
            } else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == id){
            	launchDMS(activity);
            }
		}
    }

    /**
     * Builds the more-menu bubbles from the exclusion bits of makeMoreMenuExclusion; a set bit
     * hides the entry. That method, as written here, never sets 0x1000000, so Add to album is
     * always offered, and sets 0x80000000 whenever it has a collection, so Remove tag is then
     * never offered.
     */
    protected void showMoreButton(Context context, ControlButton<?> button) {
        int exclusion = makeMoreMenuExclusion(context, (MediaListAdapter) mAdapter);
        if (null == button || null == mAdapter || null == mSceneControl) {
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        GalleryCollection gCollection = adapter.getCollection();
        Activity activity = mSceneControl.activityReference();
        // VZW Cloud
        if (enableActionBarVZWCloud() && CustFeatureItem.isVZWSku()) {
            button.addBubble(15, 0, CustFeatureItem.getVZWCloudLabel());
        }
        // search
        if(enableActionBarSearch()){
			button.addBubble(99, 0, R.string.gallery_actionbar_search_hint);
        }
        // Visual search is offered only for collections of source type 2.
        if (CustFeatureItem.enableVisualSearch(activity)) {
            if (gCollection.getSourceType() == 2) {
                button.addBubble(91, 0, R.string.gallery_menu_visual_search);
            }
        }
        // Add to Album
        if ((0x1000000 & exclusion) == 0) {
            button.addBubble(71, 0, R.string.gallery_menu_add_to_album);
        }
        // Add tag
        if ((0x20000000 & exclusion) == 0) {
            button.addBubble(101, 0, R.string.gallery_menu_add_tags);
        }
        // Remove tag
        if ((0x80000000 & exclusion) == 0) {
            button.addBubble(102, 0, R.string.gallery_menu_remove_tag);
        }
        // Move to
        if ((0x100000 & exclusion) == 0) {
            button.addBubble(62, 0, R.string.gallery_comm_va_move_to);
        }
        // Copy to
        if ((0x200000 & exclusion) == 0) {
            button.addBubble(63, 0, R.string.menu_copy_to);
        }
        // Print Studio
        if(CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry()) {
            String printStudioText = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
            if(printStudioText != null) {
                button.addBubble(CommonLocalMenuID.PRINT_STUDIO, 0, printStudioText);
            }
        }
        // Edit date
        if ((0x10000000 & exclusion) == 0) {
            if (gCollection.supportEditDate()) {
                button.addBubble(98, 0, R.string.gallery_edit_date);
            }
        }
        // Delete
        if ((0x10 & exclusion) == 0) {
        	if (gCollection.supportRemove()) {
        		button.addBubble(2, 0, R.string.gallery_comm_va_remove);
        	}else{
        		if(!gCollection.isCloud()){
        			button.addBubble(2, 0, R.string.footer_bar_delete);
        		}
        	}
        }
        //picker collage
        if ((0x2000000 & exclusion) == 0) {
            button.addBubble(84, 0, R.string.footer_bar_collage);
        }
        // Media Server
        if (enableMeidaServerInMoreMenu() && !CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()) {
            button.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
        }
        // show on map
        if (enableActionBarMapView() && CustFeatureItem.enableChinaSenseCustomization()) {
            button.addBubble(100, 0, R.string.footer_bar_show_on_map);
        }
    }

    /**
     * Opens the folder share sheet with the counts of sharable images and videos; isAllDrm is true
     * when the DRM count equals the item count, which also holds for an empty collection. The
     * result flag is only logged.
     */
    protected void showShare(Bundle bundle) {
        Log.d("SceneLocalPhotoThumbnail2D", "[showShare] + ");

		if(mSceneControl == null || mSceneControl.activityReference() == null){
			Log.e("SceneLocalPhotoThumbnail2D", "[showShare]can't get context");
		}else{
	        Activity activity = mSceneControl.activityReference();
	        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
	        ImageManager.ImageListUber listUber = adapter.getImageListUber();
	        if(listUber == null){
	        	Log.e("SceneLocalPhotoThumbnail2D", "[showShare]can't get imageListUber");
	        }else{
				int totalCount = adapter.getCount();
				int drmCount = listUber.getDrmContentCount();
				boolean isAllDrm = (drmCount - totalCount == 0);
				boolean showLocalShare = mShareManager.launchLocalFolderShare(activity,
						listUber.getSharableImageCount(),
						listUber.getSharableVideoCount(),
						isAllDrm,
						bundle);
				Log.e("SceneLocalPhotoThumbnail2D", "[showShare]result="+showLocalShare);
	        }
		}
    }

    /**
     * Fills mShareIntent for sharing the whole album; callers must assign mShareIntent first. The
     * collection is cast to AlbumCollection.
     */
    private void onPrepareShareMemory() {
        AlbumCollection acol = (AlbumCollection) ((MediaListAdapter) mAdapter).getCollection();
        if (acol != null) {
            ShoeboxHelper.fillShareToMemoryIntent(mShareIntent, null, acol, -1);
        }
    }

    /**
     * Decides what leaving this scene means, based on the launching action. fromBack is true for
     * the hardware back key and false for the action-bar back or after edit date. It returns false
     * only when launched from a DMC and no folder scene id exists.
     */
    protected boolean onPostBackPressed(boolean fromBack) {
        if (mSceneControl != null) {
        	if(Constants.DEBUG)Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: begin");
	
	        String szAction = null;
	        Intent intent = mSceneControl.activityIntent();
	        if (intent != null) {
	        	szAction = intent.getAction();
	        }
	
	        // Opened from a DMC: always return to the folder scene.
	        if(DLNAHelper.isFromDMC(intent)){
	        	String strFolderSceneID = getFolderSceneId();
	        	if(strFolderSceneID == null){
	        		return false;
	        	}
	        	gotoFragment(null, strFolderSceneID, true);
	        }else{
	        	// Opened from the camera: the action-bar back goes to the folder scene, while
	        	// hardware back finishes the activity, first marking a restored activity's result
	        	// with "restore_finish_activity".
	        	if("com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA".equals(szAction)){
	        		if (!fromBack){
	        			gotoFragment(null, getFolderSceneId(), true);
	        		}
	        		else {
	        			if(intent!= null && intent.getBooleanExtra("restore_is_activity_restore", false)) {
	        				Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: activity is restore");
	        				Intent resultIntent = new Intent();
	        				resultIntent.setAction(szAction);
	        				resultIntent.putExtra("restore_finish_activity",true);
	        				mSceneControl.activityReference().setResult(Activity.RESULT_OK, resultIntent);
	        			}
	        			mSceneControl.activityReference().finish();
	        		}
	        	}else if("com.htc.album.action.VIEW_FOLDER".equals(szAction) || "com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(szAction)){
	        		if (Constants.DEBUG) Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: " + szAction);
	        		if(!fromBack){
	        			Collection collectionSet = (Collection) intent.getParcelableExtra("collection_data");
	        			if (collectionSet != null) {
	        				if(collectionSet.getSourceType() == 0){
	        					if (Constants.DEBUG) Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Albums");
	        					gotoFragment(null, getFolderSceneId(), true);
	        				}else if(collectionSet.getSourceType() == 1){
	        					if (Constants.DEBUG) Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Timeline");
	        					gotoFragment(null, getFolderSceneId(), true);
	        				}else if(collectionSet.getSourceType() == 3){
	        					if (Constants.DEBUG) Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Location");
	        					gotoFragment(null, "Location_city", true);
	        				}
	        			}
	        			return true;
	        		}
	        		mSceneControl.activityReference().finish();
	        	}else{
	        		// Any other launch leaves picking mode before finishing, so the first back in
	        		// mode 2 only cancels the selection.
	        		if (1 != mCurrentSenseMode) {
	        			changeSenseMode(1);
	        			return true;
	        		}
	        		mSceneControl.activityReference().finish();
	        	}
	        	if(Constants.DEBUG) Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: end");
	        }
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Hardware back always reports the event as handled except in the one DMC case described
        // above.
        return onPostBackPressed(true);
    }

    /**
     * Subclasses override this to return to a different folder scene.
     */
    protected String getFolderSceneId(){
    	return "SceneLocalFolder2D";
    }
    
    /**
     * Shows the collection name, except during batch picking, where it prompts to choose photos to
     * remove or delete depending on whether the collection supports removal. A single delete keeps
     * the name.
     */
    @Override
    public String onUpdateActionBarTitle() {
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] mSceneControl is null.");
            return null;
        }
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] adapter is null");
        	return null;
        }
        GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
        if (collection == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] collection is null");
        	return null;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
        	return null;
        }
        String result = null;
        if(mIsDeleteSingle || mCurrentSenseMode != 2){
            result = collection.getDisplayName();
        }else{
            if (collection.supportRemove()){
            	result = activity.getResources().getString(R.string.choose_photo_to_remove);
            }else{
            	result = activity.getResources().getString(R.string.choose_photo_to_delete);
            }
        }
        return result;
    }

    /**
     * Shows the photo count in parentheses, for example "(12)", and nothing during batch picking.
     */
    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String result = null;
        if(!mIsDeleteSingle && mCurrentSenseMode == 2){
        	return result;
        }
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] adapter is null");
            return result;
        }
        GalleryCollection collection = adapter.getCollection();
        if (collection == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] collection is null");
            return result;
        }
        int nSize = collection.getPhotoCount();
		result = "(" + nSize + ")";
        return result;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    /**
     * The action-bar back is consumed even while deleting, but it only navigates when no delete is
     * running.
     */
    @Override
    public boolean onActionBackPressedOverride() {
        if (!mIsDeleting) {
            onPostBackPressed(false);
        }
        return true;
    }

    /**
     * The base menu is prepared and then cleared, so only the items added here appear. Mode 1
     * without the China Sense customization gets the action and more items; with it the menu stays
     * empty because the footer carries the buttons. Mode 2 gets select all and deselect all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        if (1 == mCurrentSenseMode) {
			if (!CustFeatureItem.enableChinaSenseCustomization()) {
				if (null == mSceneControl || null == mSceneControl.activityReference()) {
					result = false;
				} else {
					showMore(menu);
				}
			}
        } else {
            showSelectAllInOptionsMenu(menu);
        }

        return result;
    }

    /**
     * The selection bound is the item count, capped by mMaxPickCount when one is set: 30 items
     * with a cap of 20 gives 20.
     */
    private void showSelectAllInOptionsMenu(Menu menu) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        int PickUpperBound = adapter.getCount();
        if ((-1 != mMaxPickCount) && (mMaxPickCount <= PickUpperBound)) {
            PickUpperBound = mMaxPickCount;
        }
        int pickCount = mDelPickerList.size();
        PickerItemHelper.prepareSelectMenuItem(menu, PickUpperBound, pickCount);
    }

    /**
     * Handles options-menu items. It gives up when the activity is finishing or its lifecycle
     * value is 7. Items in group 12346 or 1 are consumed without action because sharing uses the
     * chooser activity. Only some branches report true, so callers must not read false as "not
     * handled".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	if(mSceneControl == null){
    		if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] can't get SceneControl");
    		return false;
    	}
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] can't get activity");
    		return false;
    	}

        if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7){
        	if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] the activity is Finishing or destroyed");
            return false;
        }

        boolean result = false;
        int menuId = menuItem.getItemId();
        int groupId = menuItem.getGroupId();
        if(groupId == 12346 || groupId == 1){
        	Log.d("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] should use share via activity");
        	return true;
        }
        
        int pos = 0;
        if (mMainView != null) {
        	pos = mMainView.getFirstVisiblePosition();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("photo_position", pos);
    	bundle.putInt("picker_scene", pickerScene());
        
        if (CommonLocalMenuID.PRINT == menuId) {
            onPrint(bundle);
        } else if (1 == menuId) {
            onShare();
            result = true;
        } else if (CommonLocalMenuID.CAMERA == menuId) {
        	onCamera();
        } else if (15 == menuId) {
			AlbumLauncher.launchVZWCloud(activity);
        } else if (100 == menuId) {
			AlbumLauncher.launchMapView(activity);
        } else if (99 == menuId) {
        	AlbumLauncher.gotoSearch(activity);
        } else if (2 == menuId) {
            onOptionsMenuDelete();
        } else if (4 == menuId) {
            ArrayList<Integer> deleteList = prepareDeleteList();
            if(deleteList.size() > 0){
            	mIsDeleting = true;
            	((MediaListAdapter) mAdapter).setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
            	mDeleteMgr.deleteMedias(deleteList);
            }
        } else if (5 == menuId) {
			onBackPressed();
        } else if (CommonLocalMenuID.SELECT_ALL == menuId) {
        	ToggleSelectAll(true);
        } else if (CommonLocalMenuID.DESELECT_ALL == menuId) {
        	ToggleSelectAll(false);
        } else if (CommonLocalMenuID.PRINT_STUDIO == menuId) {
	        	AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, 
	            			"com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 
	            			pickerScene(), 
	            			getExportedBundle(), 
	            			null, 
	            			null,
	            			pos);
        } else if (18 == menuId) {
            onPrint(bundle);
            result = true;
        } else if (62 == menuId) {
            result = onMove(bundle);
        } else if (63 == menuId) {
            result = onCopy(bundle);
        } else if (91 == menuId) {
			AlbumLauncher.updateVisualSearch(activity, ((MediaListAdapter) mAdapter).getCollection().getId());
            result = true;
        } else if (71 == menuId) {
            startVirtualOperation(10001, (AlbumCollection)((MediaListAdapter) mAdapter).getCollection(), null, bundle);
        } else if (98 == menuId) {
            onEditDate(bundle);
            result = true;
        } else if (84 == menuId) {
        	onPickerForCollage(activity, bundle);
        	result = true;
        } else if (101 == menuItem.getItemId()) {
        	VirtualAlbumOperationManager.startVirtualOperation(activity, 
													10003, 
													(AlbumCollection)((MediaListAdapter) mAdapter).getCollection(), 
													null, 
													bundle);
			result = true;
        } else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == menuId){
            launchDMS(activity);
            result = true;
        } else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == menuId) {
            onShowHideAlbums(activity);
            result = true;
        } else {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][LocalGridviewActivity][onMenuItemSelected] Unsupported...");
        }
        return result;
    }

    /**
     * Opens the album selector for showing or hiding albums, excluding non-physical albums unless
     * this collection is the albums folder; the result returns as request 5025.
     */
    protected void onShowHideAlbums(Activity activity) {
        if (null == activity || null == mAdapter) {
            return;
        }
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        GalleryCollection gAlbum = adapter.getCollection();
        if (null == gAlbum) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, CollectionSelectorActivity.class);
        boolean excludeNonPhysicalAlbums = !gAlbum.isAlbumsFolder();
        intent.putExtra("key_exclude_non_physical_albums", excludeNonPhysicalAlbums);
        try {
            activity.startActivityForResult(intent, 5025);
        } catch (Exception ex) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onShowHideAlbums] exception: " + ex);
        }
    }

    /**
     * Returns the collection's exported bundle, or null when the adapter or collection is missing.
     */
    protected Bundle getExportedBundle() {
    	GalleryCollection gCollection= null;
    	MediaListAdapter adapter = (MediaListAdapter) mAdapter;
    	if(adapter != null){
    		gCollection = adapter.getCollection();
            Bundle bundle = null;
            if(gCollection != null){
            	bundle = gCollection.getExportedBundle();
            }
        	return bundle;
    	}
        return null;
    }

    /**
     * Shows the edit-date choice dialog. The callback launches either the whole-collection editor
     * with request 5224 or the single picker with request 5225, and onActivityResult handles both.
     */
    private void launchEditDateSelector(Activity activity, GalleryCollection gCollection, Bundle bundle){
    	if((activity == null) || (gCollection == null)){
    		Log.w2("SceneLocalPhotoThumbnail2D", "[launchEditDateSelector] NG, isNull(activity) = ", (activity == null), ", isNull(gCollection) = ", (gCollection == null));
    		return;
    	}
    	mEditDateActionSelectorDialog = new EditDateActionSelectorDialog(new EditDateActionSelectorDialog.IEditDateActionSelectorCallback(){

			@Override
			public void onSelectResult(boolean success, int action, Activity activity, GalleryCollection gCollection, Bundle bundle) {
		        Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][EditDateActionSelectorDialog][onSelectResult] success = ", success, ", action = ", action, ", isNull(activity) = ", (activity == null));
		        
		        if(success && (activity != null)){
		        	switch (action) {
	                case 5224:
	                    EditDateActivity.launch(activity, gCollection, 5224);
	    	    		break;
	
	                case 5225:
	                    EditDateActivity.launchWithSinglePicker(activity, 5225, gCollection, bundle);
	                    break;
	
	                default:
	                	break;
		        	}
		        }
			}
    		
    	}, gCollection, null);
    	mEditDateActionSelectorDialog.show(activity.getFragmentManager(), "EditDateActionSelectorDialog");
    }

    /**
     * Rebuilds the selection from scratch: selecting stores a copy of every non-null item,
     * deselecting leaves the list empty. It returns false only when the adapter or grid is
     * missing.
     */
    private boolean ToggleSelectAll(boolean selectAll) {
        boolean result = false;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;

        if (adapter == null || mMainView == null) {
        	return result;
        }
        int totalItems = adapter.getCount();

        mDelPickerList.clear();

        if (selectAll) {
            for (int i = 0; i < totalItems; i++) {
                GalleryMedia media = adapter.getItem(i);
                if (media == null) {
                    continue;
                }
                GalleryMedia cmpMedia = new GalleryMedia(media);
                mDelPickerList.add(cmpMedia);
            }
        }

        mMainView.setPickerSelectAll(selectAll);

        invalidateControlBars();
        result = true;
        return result;
    }

    /**
     * Launches the delete picker with request 5009. Physical collections allow service type 1
     * only; virtual and tag collections allow 31 and include cloud videos. It returns true even if
     * the launch throws.
     */
    protected boolean onOptionsMenuDelete() {
        boolean result = false;
        if(mSceneControl == null){
        	if(Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] can't get SceneControl");
        	return result;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null){
        	if(Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] can't get activity");
        	return result;
        }

        int pos = 0;
        if (mMainView != null){
            pos = mMainView.getFirstVisiblePosition();
        }
        Intent intent = new Intent("com.htc.album.ACTION_PICK_DELETE");
        Bundle bundle = new Bundle();
        bundle.putInt("photo_position", pos);
    	bundle.putInt("picker_scene", pickerScene());
        GalleryCollection gCollection = ((MediaListAdapter) mAdapter).getCollection();
        bundle.putParcelable("collection_info", gCollection);
        
        if (!gCollection.isVirtual() && !gCollection.isTag()) {
        	bundle.putInt("key_int_supported_service_types", 1);
        } else {
        	bundle.putInt("key_int_supported_service_types", 31);
        	bundle.putBoolean("key_boolean_picker_include_cloud_video", true);
        }
        intent.putExtras(bundle);
        intent.setType("*/*");
        try {
        	activity.startActivityForResult(intent, 5009);
        } catch(Exception ex) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] exception: " + ex);
        }
        result = true;
        return result;
    }

    @Override
    public boolean enableContextMenu() {
        return true;
    }

	/**
	 * Builds the long-press menu for one item, but never in picking mode or for fake items. It
	 * stores the item in mCompareGalleryMedia, adds Trim for local, non-Zoe, non-corrupted videos
	 * when a trimmer exists, then lets MenuManager add the rest filtered by the exclusion mask.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onCreateContextMenu]: skip1...");

        if(mCurrentSenseMode == 2 ||
        		mAdapter == null || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        GalleryMedia media = adapter.getItem(position);
        GalleryCollection collection = adapter.getCollection();

        if (media == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCreateContextMenu]: skip1...");
            return;
        } else if (true == media.isFake()) {
            return;
        }

        mCompareGalleryMedia.update(media);
        Activity activity = mSceneControl.activityReference();
        Context context = activity.getApplicationContext();
        menu.setHeaderTitle(media.getDisplayName());

        // create Trim item if needed
        if (!media.isCorrupted()) {
            boolean isEnhanceableVideo = media.isVideo() && !media.isZoe();
            String mimetype = media.getMimeType();
            if (isEnhanceableVideo && !media.isCloud() && mimetype != null && mimetype.startsWith("video") && CustFeatureItem.isTrimExists(context)) {
                menu.add(0, CommonLocalMenuID.TRIM, 17, R.string.menu_trim);
            }
        }

        // create rest menu items
        int menuExclusion = makeContextMenuExclusion(context, adapter, media);
        boolean supportRemove = collection.supportRemove();
        mMenuMgr.showPhotoMenu(context, mSceneControl.getMenuInflater(), menu, media, menuExclusion, supportRemove);
        // set print studio title if needed
        if(CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry() && HelperUtil.isAbleGotoCreatorPage(media)) {
            MenuItem miPrintStudio = menu.findItem(R.id.menu_print_studio);
            if(miPrintStudio != null) {
                String printStudioText = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                miPrintStudio.setTitle(printStudioText);
                miPrintStudio.setVisible(printStudioText != null);
            }
        }
    }

    /**
     * Builds the bit mask of context-menu items to hide. Corrupted items start from -1 with 0x10
     * and 0x40 cleared (0xFFFFFFAF), so only those two entries remain. Others start from
     * MenuManager's mask and add bits for favorite, edit, edit date, copy/move, print, tags and
     * cloud items. Finally, a cloud item in a collection without removal also hides 0x10.
     */
    protected int makeContextMenuExclusion(Context context, MediaListAdapter adapter, GalleryMedia media) {
        int exclusion = 0;

        if (null == media || null == adapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][makeContextMenuExclusion]: media: " + media + " adapter: " + adapter);
            return exclusion;
        }

        if (true == media.isFake()) {
            return exclusion;
        }

        GalleryCollection collection = adapter.getCollection();
        String mimetype = media.getMimeType();
        // WMV DRM video is treated like DRM content of type 1, so it does not hide edit on type
        // grounds.
        final boolean isWMDrm = (true == "video/x-wmv-drm".equals(mimetype));

        if (media.isCorrupted()) {
            exclusion = -1;
            exclusion = exclusion ^ 0x10 ^ 0x40;
        } else {
            exclusion = mMenuMgr.makeExclusion(context, media, false, false, 296);

            // mask favorite when it can't be set
            boolean isCanSetFavorite = MenuManager.canSetFavorite(media, collection);
            if (!isCanSetFavorite) {
                exclusion |= 0x200;
            }

            // mask edit for drm
            if (media.isDrm() || isWMDrm) {
                final int drmType = (isWMDrm) ? (1) : ((ImageManager.DrmMedia) media).getDrmType();
                if (1 != drmType) {
                    exclusion |= 4;
                }
                // Inside a highlight collection, DRM items always hide edit whatever their DRM
                // type.
                if (((MediaListAdapter) mAdapter).getCollection().getType().equals("collection_highlight")) {
                    exclusion |= 4;
                }
            }

            boolean supportEditDate = collection.supportEditDate();
            if (!supportEditDate) {
                exclusion |= 0x10000000;
            }
            if (media.isDrm() || isWMDrm || !collection.supportPhysicalManagement() || media.isCloud()) {
                // mask copy and move for drm, cloud and non physical albums
                exclusion = exclusion | 0x200000 | 0x100000;
            }
            if (media.isCloud()) {
                exclusion |= 0x20000;
            }

            // After the print rules, 0x10000 and 0x80000 are always hidden, as is 0x80000000
            // below.
            exclusion = MenuManager.exclusionPrint(context, exclusion, media, media.isDrm(), isWMDrm) | 0x10000 | 0x80000;
            if (!CustFeatureItem.enableTags()) {
                exclusion |= 0x20000000;
            }
            exclusion |= 0x80000000;
            
            // mask copy and move for non physical album
            if(!collection.supportPhysicalManagement()){
                exclusion = exclusion | 0x200000 | 0x100000;
            }
        }
        
        // Applies to corrupted items as well; a corrupted cloud item in such a collection ends
        // with mask 0xFFFFFFBF.
        if (media.isCloud() && !collection.supportRemove()) {
            exclusion |= 0x10;
        }
        return exclusion;
    }

	/**
	 * Fills the options menu in two passes, action items first and then more-menu items, each with
	 * its own exclusion mask.
	 */
	private void showMore(Menu menu){
    	Activity activity = mSceneControl.activityReference();
    	if(activity != null){
    		Context context = activity.getApplicationContext();
    	    if (context != null && mAdapter != null) {
    	    	//ActionItem exclusion
    	        int actionMenuExclusion = makeActionMenuExclusion(context, (MediaListAdapter) mAdapter);
    	        showActionMenu(activity, menu, actionMenuExclusion);
    	        
    	        //MoreMenuItem exclusion
    	        int moreMenuExclusion = makeMoreMenuExclusion(context, (MediaListAdapter) mAdapter);
    	        showMoreMenu(menu, moreMenuExclusion);
    	    }
    	}
    }

    /**
     * Bit 2 hides the share action; it is the only bit this method sets.
     */
    protected int makeActionMenuExclusion(Context context, MediaListAdapter adapter){
    	int exclusion = 0;
    	
        if(!needShare(adapter)){
        	exclusion |= 2;
        }
        return exclusion;
    }

    /**
     * Returns false only for a non-empty collection with no sharable image or video. Empty
     * collections, or a missing list, still allow share.
     */
    protected boolean needShare(MediaListAdapter adapter){
        boolean result = true;
        ImageManager.ImageListUber listUber = null;
    	if(adapter != null){
    		listUber = adapter.getImageListUber();
    		if(listUber != null){
    	        int totalCount = adapter.getCount();
	            if (totalCount != 0 && listUber.getSharableImageCount() <= 0 && listUber.getSharableVideoCount() <= 0) {
	            	result = false;
	            }
    		}
    	}
        return result;
    }

    /**
     * Adds the always-shown action items: the VZW cloud item when its icon exists, show on map
     * under the China Sense customization, share unless bit 2 is set, and either search or camera,
     * never both.
     */
    protected void showActionMenu(Context context, Menu menu, int exclusion){
    	MenuItem menuItemAction = null;

        if (enableActionBarVZWCloud() && CustFeatureItem.isVZWSku()) {
            if(mSceneControl != null){
                Activity activity = mSceneControl.activityReference();
                Drawable icon = CustFeatureItem.getVZWCloudIcon(activity);
                if (icon != null) {
                    menuItemAction = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
                    menuItemAction.setIcon(icon);
                    menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        if (enableActionBarMapView() && CustFeatureItem.enableChinaSenseCustomization()) {
        	menu.add(0, 100, 3, R.string.footer_bar_show_on_map);
        }
        
    	if((exclusion & 2) == 0){
        	menuItemAction = menu.add(0, 1, 0, R.string.footer_bar_share);
            menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItemAction.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
    	}
        if (enableActionBarSearch()) {
            menuItemAction = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
			menuItemAction.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
        	menuItemAction = menu.add(0, CommonLocalMenuID.CAMERA, 0, R.string.header_bar_camera);
            menuItemAction.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            menuItemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
    
    //show search in action bar or not
    protected boolean enableActionBarSearch(){
    	return false;
    }
    
    /**
     * Subclasses override this to show the cloud action item; it is also checked by
     * showMoreButton.
     */
    protected boolean enableActionBarVZWCloud() {
        return false;
    }
    
    //show map view in action bar or not
    protected boolean enableActionBarMapView(){
    	return false;
    }
    
    /**
     * Builds the more-menu mask from the collection and its content counts; it returns 0 when
     * either is missing. For example, 10 items that are all DRM hide move and copy, and with no
     * non-DRM photo print is hidden too.
     */
    protected int makeMoreMenuExclusion(Context context, MediaListAdapter adapter){
    	int exclusion = 0;
    	
    	GalleryCollection collection = adapter.getCollection();
        ImageManager.ImageListUber listUber = adapter.getImageListUber();
        if(collection != null && listUber != null){
	        int totalCount = adapter.getCount();
			int drmCount = listUber.getDrmContentCount();
	        int nonDrmPhotoCount = listUber.getNonDrmImageCount();
	        boolean isNotAllDrmContent = totalCount - drmCount != 0;
	
	        boolean isPrintVisible = (nonDrmPhotoCount > 0);

	        //Move or Copy
	        boolean bFileOP_Visible = isNotAllDrmContent && collection.supportPhysicalManagement() && !collection.isCloud();
	        if (!bFileOP_Visible){
	        	exclusion |= 0x100000;
	        	exclusion |= 0x200000;
	        }
	        
	        //Print
	        if(isPrintVisible){
	            boolean isPrintExists = PrintUtil.isPrintExists(context);
	            if(!isPrintExists) exclusion |= 0x40000;
	        }else{
	            exclusion |= 0x40000;
	        }
	        
	        //PICKER_COLLAGE
	        if(ACCFlagManager.isChinaSku() && CustFeatureItem.checkMTXX(mSceneControl.activityReference())){
		        boolean isAlbum = collection.isAlbumsFolder();
		        boolean isVirtualFolder = collection.isVirtual() || "collection_highlight".equals(collection.getType());
		        boolean isAllVideoFolder = "collection_all_videos".equals(collection.getType());
		        if(isAlbum){
		        	if(isVirtualFolder || isAllVideoFolder || nonDrmPhotoCount <= 0){
		        		exclusion |= 0x2000000;
		        	}
		        } else{
		            exclusion |= 0x2000000;
		        }
	        }else{
	            exclusion |= 0x2000000;
	        }
	        
	        if (!CustFeatureItem.enableTags()) {
	            exclusion |= 0x20000000;
	        }
	        exclusion |= 0x80000000;
        }
        return exclusion;
    }
    /**
     * Adds the more items to the options menu, using the same bits as showMoreButton, plus
     * show/hide albums; search, map and the VZW cloud entry are not added here.
     */
    private void showMoreMenu(Menu menu, int exclusion) {

		if (menu == null || mAdapter == null || mSceneControl == null) {
			return;
		}

		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
		GalleryCollection gCollection = adapter.getCollection();
		Activity activity = mSceneControl.activityReference();

        // visual search
        if (CustFeatureItem.enableVisualSearch(activity)) {
			if (gCollection.getSourceType() == 2) {
				menu.add(0, 91, 0, R.string.gallery_menu_visual_search);
			}
		}
        // Add to Album
        if ((0x1000000 & exclusion) == 0) {
			menu.add(0, 71, 0, R.string.gallery_menu_add_to_album);
        }
        // Add tag
        if ((0x20000000 & exclusion) == 0) {
			menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
        }
        // Remove tag
        if ((0x80000000 & exclusion) == 0) {
			menu.add(0, 102, 0, R.string.gallery_menu_remove_tag);
        }
        // Move to
        if ((0x100000 & exclusion) == 0) {
			menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
        }
        // Copy to
        if ((0x200000 & exclusion) == 0) {
			menu.add(0, 63, 0, R.string.menu_copy_to);
        }
        // Print Studio
        if (CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry()) {
            String printStudioText = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
            if(printStudioText != null) {
                menu.add(0, CommonLocalMenuID.PRINT_STUDIO, 0, printStudioText);
            }
        }
        // Edit date
        if ((0x10000000 & exclusion) == 0) {
        	if(gCollection.supportEditDate()){
            	menu.add(0, 98, 0, R.string.gallery_edit_date);
            }
        }
        // delete
        if ((0x10 & exclusion) == 0) {
        	if (gCollection.supportRemove()) {
				menu.add(0, 2, 0, R.string.gallery_comm_va_remove);
        	}else{
        		if(!gCollection.isCloud()){
					menu.add(0, 2, 0, R.string.footer_bar_delete);
        		}
        	}
        }
        //picker collage
        if ((0x2000000 & exclusion) == 0) {
            menu.add(0, 84, 0, R.string.footer_bar_collage);
        }

        if (enableShowHideAlbums()) {
            menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
        }

        // Media Server
        if (enableMeidaServerInMoreMenu() && !CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()) {
			menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
        }
    }

    // Show/hide albums
    protected boolean enableShowHideAlbums() {
        return false;
    }

    // Media Server
    protected boolean enableMeidaServerInMoreMenu() {
        return false;
    }

    /**
     * Handles context-menu items. The target is found again through mCompareGalleryMedia; if it is
     * still in the adapter, its current index replaces the menu's stale position. Unknown ids go
     * to the base class, but still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	if(mMainView == null || mAdapter == null){
    		return false;
    	}
    	if(mSceneControl == null) return false;
    	Activity activity = mSceneControl.activityReference();
    	if(activity == null){
    		if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] can't get activity");
    		return false;
    	}

        if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7){
        	if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] the activity is Finishing or destroyed");
            return false;
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int nIndex = menuInfo.position;

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if(adapter == null){
            return false;
        }
        GalleryMedia selectedImg = adapter.getItem(nIndex);
        GalleryCollection collectionInfo = adapter.getCollection();

        if(mCompareGalleryMedia != null){
            int newPos = adapter.getMediaIndex(mCompareGalleryMedia);
            if (newPos > -1) {
            	nIndex = newPos;
            	selectedImg = adapter.getItem(newPos);
            }
        }
        	
        if (activity == null || selectedImg == null) {
            return false;
        }

        int nItemId = menuItem.getItemId();
        
		if (CommonLocalMenuID.VIEW_PHOTO == nItemId
				|| CommonLocalMenuID.VIEW_VIDEO == nItemId) {
            onViewMediaContent(nIndex, activity, selectedImg);
        } else if (CommonLocalMenuID.PRINT_STUDIO == nItemId) {
	        Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] PRINT_STUDIO: " + nIndex);
            onPrintStudio(activity, selectedImg);
        } else if (CommonLocalMenuID.EDIT_PHOTO == nItemId) {
            onEffects(nIndex, activity, selectedImg);
            if(mSceneControl != null){
            	GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 1, 2);
            }
        } else if (CommonLocalMenuID.SHARE == nItemId) {
            GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(nIndex);
            if(image == null){
                Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected]: media is null");
                return false;
            }
            // 3D macro items offer a choice between dimension share and the normal share; the
            // normal choice comes back through message 20702 so it runs after the dialog callback.
            if(image.is3DMacro() && mDimensionLinkHelper.checkDimensionShareExist(activity)){
            	mDimensionLinkHelper.createDimensionShareDialog(activity, new DimensionShareHelper.DimensionDialogListener(){
					
					@Override
					public void onLaunchShareMenu() {
						onPostMessage(20702, image, 0);
					}
					
					@Override
					public void onLaunchDimensionShare() {
		            	mDimensionLinkHelper.startDimensionShare(activity, image.getUri());
		            	mDimensionLinkHelper.dimissDimensionDialog();
					}
				});
            	
            }else{
            	showShareMenu(image);
            }
        } else if (CommonLocalMenuID.SETAS == nItemId) {
        	boolean isOL = selectedImg.isCloud();
        	boolean isZoe = selectedImg.isZoe();
        	MenuManager.OnMenuItemSelectedListener onMenuItemSelectListener = null;
        	if(isZoe && mZoeImageProcessorListener != null){
        		onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, null, -1);
        		mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        	}else if(isOL && mOnlineImageProcessorListener != null){
        		onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, null, -1);
        		mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        	}
        	mMenuMgr.showSetAsMenu(activity, selectedImg, nIndex, onMenuItemSelectListener);
		} else if (CommonLocalMenuID.FAVORITE == nItemId) {
			if (!selectedImg.isCorrupted()) {
				MediaWeightHandler.pushAction((int) selectedImg.Id(), 8, selectedImg.isVideo(), 1, selectedImg.isCorrupted());
			}
			mMenuMgr.setHighlight(activity, selectedImg.getUri());
        } else if (CommonLocalMenuID.DELETE == nItemId) {
            // A continuous-shot cover in a collection without removal asks to delete the whole
            // group; everything else uses the single delete.
            GalleryCollection c = adapter.getCollection();
            if(selectedImg.isContinuousPhotoCover() && (c != null) && !c.supportRemove()) {
                onDeleteContinuousShot(nIndex, selectedImg);
            } else {
                onDeleteSingle(nIndex, selectedImg);
            }
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onContextItemSelected]: DELETE");
        } else if (CommonLocalMenuID.EDIT_DATE == nItemId) {
            EditDateActivity.launch(activity, collectionInfo, selectedImg, false, 5225);
		} else if (CommonLocalMenuID.PRINT == nItemId) {
			Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected][PRINT]");
			Intent intent = new Intent();
			intent.setDataAndType(selectedImg.getUri(), selectedImg.getMimeType());
            intent.putExtra("filename",selectedImg.getTitle());
			boolean isOL = selectedImg.isCloud();
        	boolean isZoe = selectedImg.isZoe();
        	MenuManager.OnMenuItemSelectedListener onMenuItemSelectListener = null;
        	if(isZoe && mZoeImageProcessorListener != null){
        		onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, intent, -1);
        		mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
        	}else if(isOL && mOnlineImageProcessorListener != null){
        		onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, intent, -1);
        		mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
        	}
			mMenuMgr.preDoPrintSingleMedia(activity, intent, onMenuItemSelectListener);
		} else if (CommonLocalMenuID.TRIM == nItemId) {
			Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][LocalGridviewTemplate][onMainViewContextItemSelected][TRIM]:" + selectedImg.getUri() + "," + selectedImg.getMimeType());
			MenuManager.callTrimApplication(activity, selectedImg.getUri().toString());
        } else if (CommonLocalMenuID.SHOW_ON_MAP == nItemId) {
	            MenuManager.showOnMap(activity, ((MediaListAdapter)mAdapter).getItem(nIndex));

	    } else if (CommonLocalMenuID.PROTECTED_DETAILS == nItemId) {
	         mMenuMgr.showProtectedInfo(activity, selectedImg);
	    } else if (CommonLocalMenuID.DETAILS == nItemId) {
	         mMenuMgr.showItemDetails( activity,nIndex, selectedImg, (MediaListAdapter)mAdapter, false);
        } else if (CommonLocalMenuID.MOVE_TO == nItemId) {
            // Move 
            if(FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)){
                return false;
            }
            ArrayList<Uri> imageUriList = new ArrayList<Uri>();
            imageUriList.add(selectedImg.getUri());
            ArrayList<Integer> imageIndexList = new ArrayList<Integer>();
            imageIndexList.add(nIndex);
            initFileOperationManager();
            if(mFileOPMgr == null){
                return false;
            }
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
            openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        } else if (CommonLocalMenuID.COPY_TO == nItemId) {
            // Copy
            if(FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)){
                return false;
            }
            ArrayList<Uri> imageUriList = new ArrayList<Uri>();
            imageUriList.add(selectedImg.getUri());
            ArrayList<Integer> imageIndexList = new ArrayList<Integer>();
            imageIndexList.add(nIndex);
            initFileOperationManager();
            if(mFileOPMgr == null){
                return false;
            }
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
            openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        } else if (CommonLocalMenuID.ADD_TO_ALBUM == nItemId) {
            // Add to album
            startVirtualOperation(10001, (AlbumCollection)((MediaListAdapter) mAdapter).getCollection(), selectedImg, null);
        } else if (CommonLocalMenuID.DOWNLOAD == nItemId){
            //Download file
            PPDownloadUtil.requestPhysicalFileDownload(activity, nIndex, selectedImg);
        }else if(CommonLocalMenuID.VISUAL_SEARCH == nItemId){
            AlbumLauncher.gotoVisualSearch(activity, selectedImg.getUri());
        }else if (CommonLocalMenuID.ADD_TAG == menuItem.getItemId()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
            bundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, false);
            bundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);

            bundle.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, selectedImg.getData());
            bundle.putParcelable("key_selected_media", selectedImg);
			VirtualAlbumOperationManager.startVirtualOperation(activity,
												10005,
												(AlbumCollection)((MediaListAdapter) mAdapter).getCollection(),
												selectedImg,
												bundle);
			return true;
		} else {
            Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] Unsupported context menu operation.");
            super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Zoe and cloud items are processed first, and their listener launches print studio with the
     * processed file; local items launch print studio right away with this item preselected.
     */
    private void onPrintStudio(Activity activity, GalleryMedia selectedImg){
        if(activity == null || selectedImg == null){
            return;
        }
        Uri uri = selectedImg.getUri();
		String mimeType = selectedImg.getMimeType();
		Intent intent = new Intent();
		intent.setDataAndType(uri, mimeType);
        intent.putExtra("filename",selectedImg.getTitle());
		boolean isOL = selectedImg.isCloud();
    	boolean isZoe = selectedImg.isZoe();
    	if(isZoe){
    		if(mZoeImageProcessorListener != null){
				MenuManager.OnMenuItemSelectedListener onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, intent, -1);
    			mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT_STUDIO);
        		onMenuItemSelectListener.OnMenuItemSelected(0, selectedImg, intent);
    		}
    	}else if(isOL){
    		if(mOnlineImageProcessorListener != null){
				MenuManager.OnMenuItemSelectedListener onMenuItemSelectListener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, intent, -1);
    			mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT_STUDIO);
        		onMenuItemSelectListener.OnMenuItemSelected(0, selectedImg, intent);
    		}
    	}else{
        	int pos = (mMainView == null)?0:mMainView.getFirstVisiblePosition();
        	AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity,
            			"com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 
            			pickerScene(), 
            			getExportedBundle(), 
            			uri, 
            			mimeType,
            			pos);
    	}
    }

    /**
     * Opens the target-folder picker, with result 5208, for the given items. It silently does
     * nothing unless initFileOperationManager has already created mFileOPMgr.
     */
    private void openFileOperationFolderSelector(Activity activity, GalleryCollection collectionInfo,
            ArrayList<Uri> imageUriList, ArrayList<Integer> imageIndexList) {
        if (activity == null || collectionInfo == null || imageUriList == null) {
            if (Constants.DEBUG) Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][openFileOperationFolderSelector] illegal input parameters");
            return;
        }
        if(mFileOPMgr != null){
            mFileOPMgr.callFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        }
    }

    /**
     * Starts a single delete: adapter updates are locked, DeleteManager gets the item, and the
     * item is recorded as the only selection so onDeleteEnd sees one deletion. Mode 2 is set
     * directly, so the tab and footer changes of changeSenseMode are not applied.
     */
    protected void onDeleteSingle(int nIndex, GalleryMedia selectedImg) {
		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
		if (adapter != null) {
            GalleryCollection collectionInfo = adapter.getCollection();
            adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
            mDeleteMgr.deleteSingleMedia(nIndex, selectedImg, collectionInfo);
            
            GalleryMedia media = new GalleryMedia(selectedImg);
            mCurrentSenseMode = 2;
    		mIsDeleteSingle = true;
    		mDelIdxPickerList.add(nIndex);
            mDelPickerList.add(media);
            if (mMainView != null) {
            	mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
            	mMainView.setPickerSelected(nIndex, true);
            }
            pauseZoePlayer();
        }
    }
    
    /**
     * Asks before deleting a whole continuous-shot group, showing the group size in the message
     * and a cloud-specific message when the user is logged in. The cover is recorded and shown
     * selected before the dialog appears; OK deletes, while Cancel or back returns to mode 1.
     */
    private void onDeleteContinuousShot(int nIndex, GalleryMedia selectedImg) {
        if(mSceneControl == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteContinuousShot] -: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteContinuousShot] -: Activity is null");
            return;
        }
        MediaListAdapter mediaListAdapter = ((MediaListAdapter) mAdapter);
        if(mediaListAdapter != null) {
            int totalImageCount = selectedImg.getGroupSize(activity);
            int messageID = R.string.thumbnail_confirm_delete_all_continuous_shot;
            PPManager ppMgr = new PPManager(activity);
            if(true == ppMgr.isLogin()) {
                messageID = R.string.gallery_thumbnail_confirm_cloud_delete_all_continuous_shot;
            }
			String message = String.format(activity.getString(messageID), Integer.valueOf(totalImageCount));

            GalleryMedia media = new GalleryMedia(selectedImg);
            mCurrentSenseMode = 2;
    		mDelIdxPickerList.add(nIndex);
            mDelPickerList.add(media);
            if (mMainView != null) {
            	mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
            	mMainView.setPickerSelected(nIndex, true);
            }
            mediaListAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
            mDeleteContinuousShotDialog = new HtcAlertDialog.Builder(activity)
				.setTitle(R.string.menu_delete)
				.setMessage(message)
				.setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteContinuousShot();
					}
				})
				.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
                        changeSenseMode(1);
					}
				})
                .create();
            if(mDeleteContinuousShotDialog != null) {
                mDeleteContinuousShotDialog.show();
                mDeleteContinuousShotDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        changeSenseMode(1);
                    }
                });
                pauseZoePlayer();
            }
        }
    }

    /**
     * Deletes the indexes recorded for the continuous-shot cover; it does nothing if the scene has
     * lost its activity.
     */
    private void doDeleteContinuousShot() {
        if(mSceneControl == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][doDeleteContinuousShot] -: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][doDeleteContinuousShot] -: Activity is null");
            return;
        }
        mDeleteMgr.deleteMedias(mDelIdxPickerList);
    }

    /**
     * Zoe items that should open in the standard editor are first saved as a frame, and
     * FileOperationListener launches the editor on that file when saving ends. Other items open
     * the enhancer, with Zoe videos using the variant with extra arguments.
     */
    private void onEffects(int pos, Activity activity, GalleryMedia image) {

        if (activity == null || image == null) {
            return;
        }

        if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        } else {
            if (image.isVideo() && image.isZoe()) {
                MenuManager.launchEnhancerMode(activity, image, -1, true);
            } else {
                MenuManager.launchEnhancerMode(activity, image);
            }
        }
    }

    /**
     * Opens an item. If it supports DLNA and a renderer is already playing, it is sent there.
     * Otherwise playable videos go to the player, with the screen captured first for local videos,
     * and anything the player declines opens in the fullscreen scene.
     */
    private void onViewMediaContent(int nIndex, Activity activity, GalleryMedia targetImg) {
        if (targetImg != null) {
        	GalleryCollection c = ((MediaListAdapter)mAdapter).getCollection();
        	Bundle bundle = getBundleForNextFragment(targetImg.Id(), targetImg.getDataPath(), nIndex, c);
            mIsLaunchPlayer = false;
        	Context context = activity.getApplicationContext();
        	if (targetImg.supportDLNA() && DLNAHelper.isDLNAPlaying(context)){
        		String dmr = DLNAHelper.getRunningDMR(context);
        		onDMRChanged(dmr, nIndex);
            } else{
                if (targetImg.isVideo() && !targetImg.isCloud()) {
                    captureScreenAndStop();
                }
				if (!MenuManager.playVideo(activity, targetImg, ((MediaListAdapter) mAdapter).getImageList(), (AlbumCollection) c, bundle)) {
                    playImage(nIndex, activity, targetImg, bundle);
                } else {
                    mIsLaunchPlayer = true;
	            }
            }
        }
    }

    /**
     * Carries the item and collection to the next scene; the index is stored three times, as two
     * ints and as a string, so readers can use either form.
     */
    protected Bundle getBundleForNextFragment(long id, String path, int nIndex, GalleryCollection c){
    	Bundle bundle = new Bundle();
        bundle.putLong("itemID", id);
        bundle.putString("itemfullpath", path);
        bundle.putInt("itemIndex", nIndex);
        bundle.putInt("index_id", nIndex);
        bundle.putInt("collection_source", c.getSourceType());
        bundle.putString("folder_type", c.getType());
        bundle.putString("position", Integer.toString(nIndex));
        bundle.putString("key_folder_name", c.getDisplayName());
        bundle.putString("key_bucket_id", c.getId());
        bundle.putString("from_scene", sceneIdentity());
        return bundle;
    }

    /**
     * Corrupted items are not opened; the item itself is added to the bundle for the fullscreen
     * scene.
     */
    protected void playImage(int nIndex, Activity activity, GalleryMedia targetImg, Bundle bundle) {
    	if(activity == null || targetImg == null){
    		return;
    	}else if(!targetImg.isCorrupted()){
	    	if(bundle != null)
	    		bundle.putParcelable("key_source_image", targetImg);
	        gotoFragment(bundle, getFullscreenSceneId(), false);
    	}
    }

    /**
     * Subclasses override this to open a different fullscreen scene.
     */
    protected String getFullscreenSceneId(){
    	return "SceneLocalPhotoFullscreen";
    }
    
    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoThumbnail2D";
    }

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
        return null;
    }

    /**
     * This scene has no entry animation of its own, so readiness is reported as soon as the base
     * bundle is built.
     */
    @Override
	public Bundle onCreateAnimation(int nAnimState) {
 		Bundle bundle = super.onCreateAnimation(nAnimState);
        
		mSceneControl.onNotifyAnimationReady();
        
        return bundle;
 	}

    @Override
	public void onAnimationEnd(int nAnimState) {
		super.onAnimationEnd(nAnimState);
 
        switch (nAnimState) {
	
			default:
				break;
        }
 
    }

    /**
     * Runs the picker and menu updates before the base refresh. Afterwards an empty collection is
     * reported as removed, changed covers trigger a reload, and a context-menu item that no longer
     * exists closes the menu and its dialogs. A pending reload flag is cleared once data has
     * arrived.
     */
    @Override
    public void notifyDataSetChanged() {
        onDataSetChange(INVALID_INDEX);
        super.notifyDataSetChanged();
        // check collection still exist or not should after adapter called its super.notifyDataSetChanged()
        MediaListAdapter mediaListAdapter = ((MediaListAdapter)mAdapter);
        if(mediaListAdapter != null){
            int size = mediaListAdapter.getCount();
            if(size == 0){
                Activity activity = (mSceneControl != null) ? mSceneControl.activityReference() : null;
                GalleryCollection collection = mediaListAdapter.getCollection();
                String type = collection.getType();
                String id = collection.getId();
                notifyCollectionItemRemoved(activity, type, id);
            }else{
                boolean isUpdateCovers = mediaListAdapter.isCoverChanged();
                if (isUpdateCovers) {
                    Activity activity = (mSceneControl != null) ? mSceneControl.activityReference() : null;
                    notifyReload(activity);
                }
            }
            
        	if(mCompareGalleryMedia != null){
                int position = mediaListAdapter.getMediaIndex(mCompareGalleryMedia);
                // mCompareGalleryMedia may point at an item that was deleted or moved out of this
                // collection.
                if (position < 0) { // the selected item is no longer in the adapter
                	if(mSceneControl != null && mSceneControl.activityReference() != null){
                		Activity activity = mSceneControl.activityReference();
                		activity.closeContextMenu();
                    }
                    if(mMenuMgr != null){
                    	mMenuMgr.dismissDetailDialog();
                        mMenuMgr.dismissShowingDialog();
                    }
                }
        	}
        	
            if(mDoReloadWhenLoadComplete){
                mDoReloadWhenLoadComplete = false;
                ((MediaListAdapter) mAdapter).setIntermediateDataBundle(null);
            }
        }
    }

    @Override
    public void notifyDataChangedAt(int nIndex) {
        // Updates picker state and the cached thumbnail at this index before the base class
        // refreshes the cell.
        onDataSetChange(nIndex);
        super.notifyDataChangedAt(nIndex);
    }

    /**
     * The flag pair limits invalidateControlBars during this refresh while the options menu is
     * still invalidated; the thumbnail status is checked again now that loading is complete.
     */
    @Override
    public void onNotifyUpdateComplete() {
		updateThumbImageStatus();
        mReduceinvalidateControlBar_workaround = true;
        onDataSetChange(INVALID_INDEX);
        mReduceinvalidateControlBar_workaround = false;
        super.onNotifyUpdateComplete();
        if (Constants.DEBUG) {
			Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onNotifyUpdateComplete]");
		}
    }

    @Override
    public void onTabSendToForeground(Bundle args) {
        // Cleared before the base runs, so data changes during foreground handling already update
        // the bars.
        mIsTabInBackground = false;
        super.onTabSendToForeground(args);
    }

    @Override
    public void onTabSendToBackground(Bundle args) {
        super.onTabSendToBackground(args);
        // Set only after the base has finished its background handling.
        mIsTabInBackground = true;
    }

    /**
     * Common change handling. In picking mode, selections that vanished are dropped and the bars
     * refreshed. When bound, and when not suppressed by the tab being in the background under the
     * China Sense customization, bars and menu are invalidated. A real index refreshes its cache
     * slot: 5 refreshes slot 5, -2 never does, and -1 does only when no header is shown.
     */
    private void onDataSetChange(int index) {
        if(mCurrentSenseMode == 2) {
            boolean update = updateDeleteList();
            if(update) {
            	invalidateControlBars();
            }
        }
        if(!CustFeatureItem.enableChinaSenseCustomization() || !mIsTabInBackground) {
            ISceneDisplayControl sceneControl = mSceneControl;
            if(true == mIsBound){
                if(!mReduceinvalidateControlBar_workaround){
                    invalidateControlBars();
                }
                if(sceneControl != null){
                    sceneControl.invalidateOptionsMenu();
                }
            }
        }
		updateThumbImageStatus();
        if((INVALID_INDEX != index) && !(isShowHeaderView() && HEADER_INDEX == index) && mCacheManager != null) {
            mCacheManager.refresh(index, true);
        }
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    /**
     * Each bound cell shows the indicator for the current mode. In picking mode its check state
     * comes from mDelPickerList by equality, so it survives recycling and reloads, except during
     * the delete animation.
     */
    @Override
    protected void onGridItem2DDataBindMedia(int nIndex, IItemLayoutBinder gridImageItem, GalleryMedia image) {
        super.onGridItem2DDataBindMedia(nIndex, gridImageItem, image);

        if (2 == mCurrentSenseMode) {
            gridImageItem.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
        } else {
            gridImageItem.setMode(IndicatorImage.INDICATOR_MODE.NORMAL);
        }

        if(!mIsDeleteAnimation && 2 == mCurrentSenseMode) {
            MediaListAdapter adapter = ((MediaListAdapter)mAdapter);
            if(adapter != null){
                GalleryMedia media = adapter.getItem(nIndex);
                GalleryMedia cmpMedia = new GalleryMedia(media);
                boolean isSelected = mDelPickerList.contains(cmpMedia);
                gridImageItem.setItemSelected(isSelected);
            }
        }
    }

    /**
     * In picking mode a tap toggles the item: if remove finds it, it is deselected, otherwise a
     * copy is added and it is selected. In normal mode the item opens. Fake and null items are
     * ignored.
     */
    @Override
    protected void onItemSelected(View view, int position) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onItemSelected]: " + position);
        }
        
        MediaListAdapter adapter = ((MediaListAdapter) mAdapter);

        if (adapter != null) {
            GalleryMedia image = adapter.getItem(position);

            if (image == null || true == image.isFake()) {
            	return;
            }

            if (2 == mCurrentSenseMode) {
                boolean selected = false;
                GalleryMedia cmpImage = new GalleryMedia(image);
                if(!mDelPickerList.remove(cmpImage)) selected = true;
                if (selected) {
                    mDelPickerList.add(cmpImage);
                }
                mMainView.setPickerSelected(position, selected);
                mIsDeleteAll = false;
                mSceneControl.invalidateOptionsMenu();
                invalidateControlBars();
            } else {
            	Activity activity = mSceneControl.activityReference();
            	if(activity != null){
	                onViewMediaContent(position, activity, image);
            	}
            }
        }
    }

    @Override
    public int getEnvironmentRenderOrder() {
        return 2;
    }

    /**
     * Maps each selected media to its current index by binary search in the adapter's list,
     * dropping media no longer found, and mirrors the result into mDelIdxPickerList for
     * onDeleteEnd. If the list is unavailable, it returns empty and leaves mDelIdxPickerList as it
     * was.
     */
    private ArrayList<Integer> prepareDeleteList() {
		ImageManager.ImageListUber listUber = null;
        MediaListAdapter adpater = (MediaListAdapter) mAdapter;
        if(adpater != null){
        	listUber  = adpater.getImageListUber();
        }
        

        ArrayList<Integer> delList = new ArrayList<Integer>();
        if (listUber != null) {
            mDelIdxPickerList.clear();
            for (GalleryMedia media : mDelPickerList) {
                Integer idx = listUber.binarySearch(media);
                if (idx > -1) {
                    delList.add(idx);
                }
            }
            mDelIdxPickerList.addAll(delList);
        }

        return delList;
    }

    /**
     * Drops selections whose media can no longer be found in the current list; it returns true
     * only when something was dropped, so callers refresh the bars only then.
     */
    private boolean updateDeleteList() {
        boolean update = false;

		ImageManager.ImageListUber listUber = null;
        MediaListAdapter adpater = (MediaListAdapter) mAdapter;
        if(adpater != null){
        	listUber  = adpater.getImageListUber();
        }

        if (listUber != null) {
            ArrayList<GalleryMedia> removeList = new ArrayList<GalleryMedia>();
            for (GalleryMedia media : mDelPickerList) {
                Integer idx = listUber.binarySearch(media);
                if (idx < 0) {
                    removeList.add(media);
                }
            }
            if(!removeList.isEmpty()) {
                mDelPickerList.removeAll(removeList);
                update = true;
            }
        }

        return update;
    }

    @Override 
    public void onResume() {
        // A deferred share waits until the base has resumed the grid and adapter.
        super.onResume();
        startShare();
    }
    private void onTickleScreenRender() {
		if (mMainView == null) {
		}
 	}	
 	
    /**
     * Rewrites the launching action to its thumbnail variant, so onPostBackPressed treats camera
     * launches with its thumbnail branch and folder launches as VIEW_FOLDER_IN_THUMBNAIL, then
     * hides the footer outside the China Sense customization.
     */
    @Override
    public void onSendToForeground(Bundle args) {

    	super.onSendToForeground(args);

		onTickleScreenRender();

        Intent intent = mSceneControl.activityIntent();
        if (intent != null) {
            if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(intent.getAction())){
            	intent.setAction("com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA");
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToForeground]: action reset 1...");
            }else if("com.htc.album.action.VIEW_FOLDER".equals(intent.getAction())){
                intent.setAction("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL");
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToForeground]: action reset 2...");
            }
        }
        resetControlBarState();
    }

    /**
     * The footer is hidden only without the China Sense customization, where it is the default
     * footer.
     */
    protected void resetControlBarState(){
        if(!CustFeatureItem.enableChinaSenseCustomization()){
            mControlBarMgr.hideFooterControlBar();
        }
    }

    /**
     * Creates the file-operation manager once; later calls reuse it. Without a fragment or adapter
     * it stays null, and every caller checks for that.
     */
    private void initFileOperationManager() {
        if (mSceneControl == null) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][initFileOperationManager] scene control is null.");
            return;
        }
        Fragment fragment = mSceneControl.mfragmentReference();
        if (mFileOPMgr == null && fragment != null && mAdapter != null) {
            mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter) mAdapter).getCollectionManager(), new FileOperationListener());
        }
    }

    @Override
    public void onSendToBackground(Bundle args) {
        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToBackground]:");
        super.onSendToBackground(args);
    }
    
    /**
     * When storage goes away, a running file operation is marked as a storage problem and
     * cancelled; the broadcast still goes on to the base class.
     */
    @Override
	public boolean onBroadcastReceive(Context context, Intent intent){

		if(DeviceStorageManager.isStorageDisconnected(intent)){
			Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
			if(mFileOPMgr != null){
				mFileOPMgr.setStorageProblemState();
				mFileOPMgr.cancel();
			}
		}
        
        return super.onBroadcastReceive(context, intent);
	}
	
    /**
     * Playback is never resumed during picking, so cells do not animate under the selection.
     */
    @Override
	protected void resumeZoePlayer() {
        if (mCurrentSenseMode != 2) {
            super.resumeZoePlayer();
        }
    }

    /**
     * Starts an add-to-album or tag operation through VirtualAlbumOperationManager once the
     * activity is available.
     */
    private void startVirtualOperation(int processType, AlbumCollection sourceCollection, GalleryMedia media, Bundle bundle) {
        if (mSceneControl == null || mAdapter == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SmartFolderScene2D][iniEventOperationManager] scene control/adapter is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SmartFolderScene2D][iniEventOperationManager] activity is null");
            return;
        }
        VirtualAlbumOperationManager.startVirtualOperation(activity, processType, sourceCollection, media, bundle);
    }
	
    /**
     * Receives file-operation results. It finishes a pending Zoe frame edit, requeries the
     * collection when the operation can change what it shows, and reports failures in a dialog.
     */
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack{
        
        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE process_type) {
            
        }

        /**
         * Result 427360 and 427365 return quietly; 427361 first rescans the failing files and
         * then, like 427362, shows the error dialog; any other code returns silently.
         */
        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE operationType, int result, Bundle extra) {
            if(Constants.DEBUG)Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] " + result);
    		if(mSceneControl == null || mAdapter == null){
    			return;
    		}
    		Activity activity = mSceneControl.activityReference();
    		if(activity == null || true == activity.isFinishing()){
    			return;
    		}
    		
    		MediaListAdapter adapter = (MediaListAdapter) mAdapter;
    		if(adapter == null) return; 

			boolean isInAllSmartFolder = false;
    		GalleryCollection gCollection = adapter.getCollection();
    		if(gCollection!= null && ("collection_all_photos".equals(gCollection.getType())
					|| "collection_all_videos".equals(gCollection.getType()))) {
				isInAllSmartFolder = true;
			}

			if(mIsSaveFrameForEdit && mFileOPMgr != null){
				String destPath = mFileOPMgr.getSelectedItemUri();
				if(destPath != null){
					MenuManager.showZoeSaveFrameResult(operationType, activity);
					MenuManager.launchStandardEdit(activity, Uri.parse(destPath), "image/jpeg");
				}
			}
			mIsSaveFrameForEdit = false;

			// Moves and saves always requery. Copies requery only in the all-photos or all-videos
			// collection: a copy inside a normal album skips the requery, while the same copy in
			// all-photos runs it.
			if(operationType != FileOperationManager.PROCESS_TYPE.TYPE_COPY || isInAllSmartFolder) {
				CollectionRequeryTask.CollectionRequeryCallBack callback = new CollectionRequeryTask.CollectionRequeryCallBack() {

					@Override
					public void onBegin() {
					}

					@Override
					public void onEnd() {
						MediaListAdapter adapter = (MediaListAdapter) mAdapter;
						ISceneDisplayControl sceneControl = mSceneControl;

						if (sceneControl == null || adapter == null) {
							return;
						}
						Activity activity = sceneControl.activityReference();

						if (activity == null || true == activity.isFinishing()) {
							return;
						}

						// force the grid to update its items
						adapter.notifyDataSetChanged();
						sceneControl.invalidateOptionsMenu();

					}
				};

				CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity, adapter, activity
						.getString(R.string.please_wait_while_updating), callback);
				requeryTask.execute();
			}
    		switch(result){
			    case 427360:
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] File operation success.");
                    return;
	    		case 427361:
		            FileOperationHelper.scanErrorFiles(activity, extra, null); 
		            break;
			    case 427362:
                    break;
		        case 427365:
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] File operation cancelled.");
		            return;
		        default:
		            return;
	        }
			HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(activity, result, operationType);
			dialog.show(activity.getFragmentManager(), "SceneLocalPhotoThumbnail2D");
        }
        
    }

    /**
     * Follows a delete from start to end and decides whether to animate. The adapter count is
     * taken at start and at end: if it shrank by exactly the number deleted, for example 50 to 47
     * after deleting 3, removal is animated. If the counts do not match, for example because the
     * list has not reloaded yet, cleanup runs without animation.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        private int mAdapterCountBegin = 0;
        private int mAdapterCountEnd = 0;
        
        @Override
        public void onDeleteStart() {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter != null){
                mAdapterCountBegin = adapter.getCount();
            }else{
                mAdapterCountBegin = 0;
            }
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteStart]: adapter: " + mAdapterCountBegin);
        }

        @Override
        public void onDeleteEnd() {
        	MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        	if (adapter != null) {
        	    postDataToShoeboxIfNeed(adapter.getCollection());
        	}

            // An empty index list means nothing was recorded to delete, so the scene just leaves
            // picking mode.
            int count = mDelIdxPickerList.size();
            int deleteCount = count;
            if(count == 0){
                // nothing left to delete, leave the delete mode
                changeSenseMode(1);
            }else{
                int [] delete = new int[count];
                int idx = 0;
                
                ArrayList<Integer> deleteArray = new ArrayList<Integer>(count);
                
                for(Integer i : mDelIdxPickerList) {
                    deleteArray.add(i);
                    delete[idx++] = i;
                }

                mDelIdxPickerList.clear();
                mDelPickerList.clear();
                if (delete != null){
                    // The first deleted index refreshes its cache slot and runs the usual change
                    // handling.
                    onDataSetChange(delete[0]);
                }
                
				if (adapter != null) {
					mAdapterCountEnd = adapter.getCount();
				} else {
					mAdapterCountEnd = 0;
                }

				Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: adapter: " + mAdapterCountEnd);
				boolean bDoDeleteAnim = false;
				if (mAdapterCountBegin - mAdapterCountEnd == deleteCount) {
					bDoDeleteAnim = true;
				}

				if (bDoDeleteAnim) {
					Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: doDeleteAnimation...");
					doDeleteAnimation(deleteArray);
				} else {
					Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: onHandleAnimatioEnd...");
					onHandleDeleteEnd(); // no need to do delete animation
				}

				mAdapterCountBegin = 0;
				mAdapterCountEnd = 0;
            }
        }

        /**
         * A cancelled delete leaves picking mode and still reports any errors.
         */
        @Override
        public void onDeleteCancel() {
            changeSenseMode(1);
            onHandleErrorReport(false);
        }

        @Override
        public void onDismissDeleteAll() {
            changeSenseMode(1);
        }

        @Override
        public boolean requestReloadAdapter() {
            return true;
        }
        
        /**
         * Final step of every delete that animates or skips animation. The mode change is posted
         * so it runs after the current callback, playback resumes, errors are reported, and other
         * scenes learn that items were removed.
         */
        private void onHandleDeleteEnd() {
			Handler h = getHandler();
			if (h != null) {
				h.post(new Runnable() {
	
					@Override
					public void run() {
						changeSenseMode(1);
					}
				});
			}

            resumeZoePlayer();
            onHandleErrorReport(false);

            if (mSceneControl != null) {
                notifyCollectionItemRemoved(mSceneControl.activityReference(), null, null);
            }
        }

        /**
         * Gives the grid the positions to animate away. The grid's listener marks the animation
         * active, refreshes the adapter on each update so cells collapse, and finishes with
         * onHandleDeleteEnd.
         */
        private void doDeleteAnimation(ArrayList<Integer> removeList) {
            mMainView.setDeleteAnimationListener(new HtcGridView.DeleteAnimationListener() {
                @Override
                public void onAnimationStart() {
    				int nCount = 0;
    				MediaListAdapter adapter = (MediaListAdapter) mAdapter;
    				if (adapter != null) {
    					nCount = adapter.getCount();
    				}
    				Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onAnimationStart]: adapter: " + nCount);
                    mIsDeleteAnimation = true;
                }
                @Override
                public void onAnimationEnd() {
                    mIsDeleteAnimation = false;
                    onHandleDeleteEnd();
                }
                @Override
                public void onAnimationUpdate() {
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    if (adapter != null){
                    	adapter.notifyDataSetChanged();
                    }
                }
            });
            mMainView.setDelPositionsList(removeList);
        }
    }
    
    /**
     * Opens an image picker for 2 to 9 items over this collection, keeping the grid position; the
     * result returns as request 34816.
     */
    private void onPickerForCollage(Activity activity, Bundle bundle){
        if(mAdapter == null){
            Log.d("SceneLocalPhotoThumbnail2D", "[onPickerForCollage]: adapter is null");
            return;
        }
        int minLimit = 2;
        int maxLimit = 9;
        Intent collagePickerIntent = new Intent();
        collagePickerIntent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
        collagePickerIntent.setType("image/*");
        collagePickerIntent.putExtra("min_pick", minLimit);
        collagePickerIntent.putExtra("max_pick", maxLimit);
        Bundle extras = new Bundle();
        extras.putParcelable("collection_info", ((MediaListAdapter) mAdapter).getCollection());
        if(bundle != null){
        	int pos = bundle.getInt("photo_position", 0);
        	extras.putInt("photo_position", pos);
        	extras.putInt("picker_scene", bundle.getInt("picker_scene"));
        }
        collagePickerIntent.putExtras(extras);

        try {
            activity.startActivityForResult(collagePickerIntent, 34816);
        } catch (Exception ex) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onPickerForCollage] exception: " + ex);
        }
    }
    
    /**
     * Runs only when the collage editor reports "isSucceed" as 1. It reloads and commits the
     * adapter, scrolls to the top and opens whichever item is at index 0 after the reload.
     */
    private void onCollageFinish(Activity activity, Intent data){
    	Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]:");
        if(activity == null){
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: activity is null");
            return;
        }
        MediaListAdapter listAdapter = (MediaListAdapter) mAdapter;
        if(listAdapter == null){
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: adapter is null");
            return;
        }
        HeaderGridView mainView = mMainView;
        if(mainView == null){
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: mainView is null");
            return;
        }

    	if(data == null || data.getExtras() == null || data.getExtras().getInt("isSucceed") != 1){
        	return;
        }
    	Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]collage success");
    	listAdapter.reloadData();
        
        listAdapter.checkCommitChange();
        listAdapter.notifyDataSetChanged();

        int index = 0;

        mainView.setSelection(index);

        final GalleryMedia image = listAdapter.getItem(index);

        onViewMediaContent(index, activity, image);
    }

    /**
     * Subclasses override this value, which every picker launched here receives as "picker_scene".
     */
    protected int pickerScene(){
    	return 33554432;
    }

    /**
     * Subclasses return false to drop print studio entries from the menus.
     */
    protected boolean hasPrintStudioEntry() {
        return true;
    }

	/**
	 * Finishes actions that need a processed copy of an item. The caller sets the menu id before
	 * each request; on a result code of 0 the processed URI, or the first stream entry when there
	 * is none, is written into the source intent and then shared, set, printed or sent to print
	 * studio. Other result codes do nothing.
	 */
	protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener {
	    protected String TAG = "ZoeImageProcessorListener";
	    int mCommonLocalMenuID = -1;
	    public void setCommonLocalMenuID(int nCommonLocalMenuID){
	        mCommonLocalMenuID = nCommonLocalMenuID;
	    }

		public ZoeImageProcessorListener(){
			
		}

        @Override
        public void OnProcessBegin() {
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
        	Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]+");
	    	if(processorMgr == null){
	    		Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get processor manager");
	    		return;
	    	}

            ISceneDisplayControl sceneControl = mSceneControl;
	    	if(sceneControl == null || sceneControl.activityReference() == null){
	    		Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get activity");
	    		return;
	    	}
			Activity activity = sceneControl.activityReference();

	    	Intent souceIntent = processorMgr.getSource();
	    	if(souceIntent == null){
	    		Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get source intent");
	    		return;
	    	}
	    	
			souceIntent.getData();
			souceIntent.getType();
	    	int resultCode = processorMgr.getResultCode();
			Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]Result:" + resultCode);
			
	        // Unknown menu ids are only logged, so a request started without setting an id ends
	        // silently.
	        if(resultCode == 0){
	        	Intent resultIntent = processorMgr.getResult();
	        	Uri resultUri = resultIntent.getData();
	        	if(resultUri == null){
	        		ArrayList<Uri> arr = resultIntent.getParcelableArrayListExtra("android.intent.extra.STREAM");
	        		if(arr != null && arr.size() > 0) resultUri = arr.get(0);
	        	}
	        	String resultType = resultIntent.getType();
	        	Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] Result Uri: "+resultUri);
	        	Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] Result MimeType: "+resultType);

	            souceIntent.setDataAndType(resultUri, resultType);
	            
	            if(CommonLocalMenuID.SHARE == mCommonLocalMenuID){
				    MenuManager.doShareSingleMedia(activity, souceIntent, resultUri, resultType);
	            }else if(CommonLocalMenuID.SETAS == mCommonLocalMenuID){
					MenuManager.doSetAsSingleMedia(activity, souceIntent, resultUri, resultType, false);
	            }else if(CommonLocalMenuID.PRINT == mCommonLocalMenuID){
	                if(resultUri != null){
		            	MenuManager.CallPrintDialog2(activity, resultUri.toString(), resultType, souceIntent.getStringExtra("filename"));
	            	}
	            }else if(CommonLocalMenuID.PRINT_STUDIO == mCommonLocalMenuID){
		        	int pos = (mMainView == null)?0:mMainView.getFirstVisiblePosition();
	            	AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, 
	            			"com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 
	            			pickerScene(), 
	            			getExportedBundle(), 
	            			resultUri, 
	            			resultType,
	            			pos);
	            }else{
	            	Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] undefine ID " +mCommonLocalMenuID);
	            }
	        }
	        
        	Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]-");
        }
        
        @Override
        public void OnCancelPirorProcess() {
        }
        
        @Override
        public void OnCancelProcessing() {
        }
    }

	/**
	 * Adds cache control around cloud processing. The thumbnail cache is paused when processing
	 * starts and resumed on end or cancel, but only while the activity lifecycle reports 3.
	 */
	protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {

		public OnlineImageProcessorListener(){
			super();
			TAG = "OnlineImageProcessorListener";
		}

        @Override
        public void OnProcessBegin() {
            // pause the cache while processing
            IMediaCacheManager mCacheMgr = mCacheManager;
        	if(mCacheMgr != null){
        		mCacheMgr.pause();
        	}
            super.OnProcessBegin();
        }
        
        /**
         * The cache is resumed only when the activity lifecycle value is 3; otherwise it stays
         * paused for the scene's own resume handling.
         */
        private void resumeCacheManagerIfNecessary() {
            IMediaCacheManager mCacheMgr = mCacheManager;
            ISceneDisplayControl sceneContorl = mSceneControl;
            if (mCacheMgr != null && sceneContorl != null) {
                if (3 == sceneContorl.activityLifeCycle()) {
                    mCacheMgr.resume();
                }
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            resumeCacheManagerIfNecessary();
            super.OnProcessEnd(processorMgr);
        }

        @Override
        public void OnCancelPirorProcess() {
            resumeCacheManagerIfNecessary();
            super.OnCancelPirorProcess();
        }
        
        @Override
        public void OnCancelProcessing() {
            resumeCacheManagerIfNecessary();
            super.OnCancelProcessing();
        }
    }
}
