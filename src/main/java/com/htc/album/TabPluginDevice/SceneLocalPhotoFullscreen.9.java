package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * <code>SceneLocalPhotoFullscreen</code> is the scene to view a media
 * full-screen.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    private ViewGroup mContentTypeIndicator;
    private boolean mNeedContentTypeIndicatorFadeIn;
    private AlphaAnimation mIndicatorFadeInAnimation;
    private boolean mIsForeground;
    protected FileOperationManager mFileOPMgr;
    private DimensionShareHelper mDimensionLinkHelper;
    private GalleryMedia mCompareGalleryMedia;
    private Uri mEffectedUri;
    boolean mDoReloadWhenLoadComplete;
    private boolean mIsRotated;
    private GalleryMedia mRotateImage;

    protected void onActivityResult_CROP_NONE(int resultCode, Intent intent) {
        String TAG = "[onActivityResult_CROP_NONE]";
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " + ");

        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "activity is null");
            return;
        }

        if (null == intent) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "data is null");
            return;
        }

        Bundle extras = intent.getExtras();
        String dstFilePath = null != extras ? extras.getString("filePath") : null;
        if (null != dstFilePath) {
            MediaScannerRes.SyncScanSingleFile(activity, dstFilePath, "image/jpeg");
        }

        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " - ");
    }

    protected void onActivityResult_EFFECT(int resultCode, Intent intent) {
        String TAG = "[onActivityResult_EFFECT]";
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " + ");

        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "activity is null");
            return;
        }

        if (null == intent) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "data is null");
            return;
        }

        Bundle extras = intent.getExtras();
        if (null == extras) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "extras is null");
            return;
        }

        int rotateDegree = intent.getIntExtra("degree", 0);
        String dstFilePath = extras.getString("filePath");
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + " adapter is null");
            return;
        }

        // A rotate that is still pending is undone on the image it was applied to before this
        // result is applied, looked up by media rather than by the current position.
        if( true == mIsRotated && null != mRotateImage ) {
        	//need reset the rotate degree
		    int restoreIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mRotateImage);
		    resetRotateDegree(restoreIndex);
        }

        if (null != dstFilePath && null != mCompareGalleryMedia) {
            boolean bEffectSaved = false;
            int currentViewIndex = -1;
            // Lock on mCompareGalleryMedia, which onScroll and getStartupIndex also use, so the
            // path check and index lookup see one consistent current item.
            synchronized (mCompareGalleryMedia) {
                // A result saved to the path of the item being viewed means the file was rotated
                // in place; any other path is treated as a new effect file.
                if (null != dstFilePath && dstFilePath.equals(mCompareGalleryMedia.getDataPath())) {
                    bEffectSaved = true;
                }
                currentViewIndex = adapter.getMediaIndex(mCompareGalleryMedia);
            }
            if (bEffectSaved) { // rotate
                if (currentViewIndex > -1) {
                    // Read the item before the rotate update so its sort base is taken from the
                    // edited entry; -1 is sent when no item is found.
                    GalleryMedia currentEditedMedia = adapter.getItem(currentViewIndex);
                    updateMainViewAndAdapterForImageRotate(adapter, rotateDegree, currentViewIndex, true);
                    long currentEditedImageSortBase = -1;
                    if (null != currentEditedMedia)
                        currentEditedImageSortBase = currentEditedMedia.getSortBase();
                    else
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "media is null,index= " + currentViewIndex);

                    notifyImageRotated(activity, dstFilePath, rotateDegree, currentEditedImageSortBase);
                }
            }
            else { // effect
                String data = intent.getAction();
                // For an effect, the URI of the new file comes from the result's action string,
                // and the adapter is reloaded only after the current load completes.
                mEffectedUri = Uri.parse(data);
                GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
                collection.setNewAddedUri(mEffectedUri);
                adapter.setIntermediateDataBundle(null);
                mDoReloadWhenLoadComplete = true;
            }
        }

        // Reached for rotate, effect, and when no path came back, as long as an adapter exists.
        adapter.setObservedDataChange();

    }

    @Override
    public int getEnvironmentRenderOrder() {
        return 3;
    }


    private void onHideDownloadStatus() {
        if (null != mSceneControl) {
            Activity activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing()) {
                // hideSystemUI changes window flags, so it is posted to the UI thread; it is
                // skipped once the activity is finishing.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        WindowHelper.hideSystemUI(activity);
                    }
                });
            }
        }
    }

    protected void hideControlBars() {
        super.hideControlBars();
        onHideDownloadStatus();
    }

    protected void toggleControlBarsVisibility() {
        if( null != mControlBarMgr ) {
	        // Checked before super toggles, so the system UI is hidden only when the bars are
	        // about to go away.
	        boolean isControlBarShow = mControlBarMgr.isControlBarShowing();
	        if( true == isControlBarShow ) {
	        	onHideDownloadStatus();
	        }
        }
        super.toggleControlBarsVisibility();
    }

    @Override
    public boolean onMessage(Message message) {
        if (mSceneControl == null) {
            return false;
        }
        
        Activity activity = mSceneControl.activityReference();
        // With no live activity every message is reported unhandled, and super.onMessage is not
        // called either.
        if (activity == null || activity.isFinishing() == true) {
            return false;
        }
        
        boolean handled = true;
        switch (message.what) {
            case 20028:
                // The indicator is hidden here only if the temporary hide did not apply and the
                // view is zoomed.
                if( false == doHideContentTypeIndicatorTemporary(activity) ) {
                    if (((FullFilmView) mMainView).isFullScreenAndZoomed()) {
                        showContentTypeIndicator_inUIThread(false);
                    }
                }
                hideControlBars();
                showDrmFileNameBar(false, false);
                ((FullFilmView) mMainView).hideDRMIndicator();
                onHideDownloadStatus();
                break;
            case 20040:
                break;
            case 20042:
                // The fade-in runs only once per request; the flag is cleared after the animation
                // is started.
                if (mNeedContentTypeIndicatorFadeIn && null != mIndicatorFadeInAnimation) {
                    mIndicatorFadeInAnimation.cancel();
                    mIndicatorFadeInAnimation.reset();
                    // mContentTypeIndicator is a ViewGroup, so this test only fails when it is
                    // null.
                    if (mContentTypeIndicator instanceof View) {
                        mContentTypeIndicator.startAnimation(mIndicatorFadeInAnimation);
                    }
                    mNeedContentTypeIndicatorFadeIn = false;
                }
                showContentTypeIndicator_inUIThread(true);
                break;
            case 20063:
                invalidateDuoLensIndicator();
                break;
            case 20303:
                onScrollStateChange(message);
                break;
            case 20043:
                // Clearing the request and resetting the animation keeps a later show from
                // replaying a stale fade-in.
                mNeedContentTypeIndicatorFadeIn = false;
                if (null != mIndicatorFadeInAnimation) {
                    mIndicatorFadeInAnimation.cancel();
                    mIndicatorFadeInAnimation.reset();
                }
                showContentTypeIndicator_inUIThread(false);
                break;
            case 20045:
                // Extreme quality decoding is applied only on full HD or larger screens.
                if( LayoutConstants.isFULLHDOrHigher(activity.getApplicationContext()) ) {
                    onDecodeExtremeQuality(message);
                }
                break;
            case 20055:
                // Any pending 20028 is removed before a new one is posted, so only one delayed
                // hide stays queued and it fires 5000 ms after the latest 20055.
                onRemoveMessage(20028);
                onPostMessage(20028, null, 5000);
                showContentTypeIndicator_inUIThread(true);
                showControlBars();
                MediaListAdapter adapter = (MediaListAdapter)mAdapter;
                if (adapter != null) {
                    boolean isSingleCollection = adapter != null &&
                    		adapter.getCollection() instanceof SingleCollection;
                    boolean isDRM = false;
                    FullFilmView mainView = ((FullFilmView) mMainView);
                    if (mainView != null) {
                        int position = ((FullFilmView) mMainView).getSelectedItemPosition();
                        GalleryMedia media = adapter.getItem(position);
                        if (media != null) {
                            isDRM = media.isDrm();
                        }
                        // The DRM name bar and indicator are shown only for a DRM item outside a
                        // SingleCollection.
                        if (!isSingleCollection && isDRM) {
                        	showDrmFileNameBar(true, false);
                            mainView.showDRMIndicator(true);
                        }
                    }//mainView != null
                }
                break;
            case 20702:
                if (mDimensionLinkHelper != null) {
                    mDimensionLinkHelper.dimissDimensionDialog();
                }
                showShare(null, (GalleryMedia)message.obj);
                break;
            case 5034:
                // arg1 is the adapter index; corrupted items are skipped, so the last argument
                // passed below is always false.
                GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(message.arg1);
                if( img != null && !img.isCorrupted()) {
                    MediaWeightHandler.pushAction((int)img.Id(), 12, img.isVideo(), 1, img.isCorrupted());
                }
                break;
            default:
                handled = super.onMessage(message);
                break;
        }
        
        return handled;
    }

    private void onDecodeExtremeQuality(Message message) {
        if (mMainView != null) {
            // message.obj must be a non-null Integer; unboxing null throws.
            int itemIndex = (Integer)message.obj;
            // Only the currently selected item takes the extreme quality data; others are ignored.
            if (itemIndex == ((FullFilmView) mMainView).getSelectedItemPosition()) {
                if( false == ((FullFilmView) mMainView).setExtremeQualityItemIndex(itemIndex) ) {
                    Log.w("SceneLocalPhotoFullscreen", 
                            "[HTCAlbum][SceneLocalPhotoFullScreen][onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
                    return;
                }
            }
        }
    }

    private void onScrollStateChange(Message message) {
        // State 0 is idle and 2 is scrolling; any other value is ignored.
        int newState = (Integer)(message.obj);

        if (newState == 0) {
            onScrollStateIDLE();
        } else if (newState == 2) {
            onScrollStateScroll();
        }
    }

    private void onScroll(int currentItemIndex) {
        // mCompareGalleryMedia must be non-null here. A failed update is logged and not rethrown.
        synchronized (mCompareGalleryMedia) {
            try {
                mCompareGalleryMedia.update(((MediaListAdapter)mAdapter).getItem(currentItemIndex));
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "onScroll fail", e);
            }
        }
    }

    protected int getDLNAOutputIndex() {
        if (mAdapter != null && mMainView != null) {
            return ((FullFilmView) mMainView).getSelectedItemPosition();
        }
        // -1 means there is no adapter or main view to take a position from.
        return -1;
    }

    private int getStartupIndex() {
        int itemIndex = 0;

        Intent intent = mSceneControl.activityIntent();
        if (null == intent || null == mAdapter)
            return itemIndex;

        String action = intent.getAction();
        Uri startUri = intent.getData();
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]: "+ action);

        String strCameraFilePath = intent.getStringExtra("camera_last_file_path");
        Uri uriCameraLastFile = null;
        if (null != strCameraFilePath) {
            // The camera path is turned into a file URI for queryPosByUri.
            uriCameraLastFile = Uri.parse("file://" + strCameraFilePath);
        }
        GalleryMedia latestMedia = ((MediaListAdapter) mAdapter).getItem(itemIndex);
        String latestMediaPath = null;
        if( null != latestMedia ) {
            latestMediaPath = latestMedia.getDataPath();
        }
        boolean bPathEqual = false;
        // && binds tighter than ||: the paths match if the first item's path equals the camera
        // path, or if both are null.
        if( null != latestMediaPath && latestMediaPath.equals(strCameraFilePath) || null == latestMediaPath && null == strCameraFilePath  ) {
            bPathEqual = true;
        }

        if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
            itemIndex = ((MediaListAdapter) mAdapter).queryPosByUriFromFileManager(startUri);
        }
        else if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) &&
                ( true == Uri.EMPTY.equals(startUri) || true == Uri.parse("null").equals(startUri) || !bPathEqual) ) { // for camera full screen
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]start query");
            long timeBeforeQuery = SystemClock.elapsedRealtime();
            itemIndex = ((MediaListAdapter) mAdapter).queryPosByUri(uriCameraLastFile);
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]find pos= " + itemIndex + ",query time =" + (SystemClock.elapsedRealtime() - timeBeforeQuery));
        }
        else if (mSceneBundle == null) {
            itemIndex = 0;
        } else {
            // The saved index is checked against the saved source image. If the item there
            // differs, the image is looked up; the saved index is kept when it is not found.
            itemIndex = mSceneBundle.getInt("itemIndex", 0);

            // check current image item index in mSceneBundle image could be or not the same to
            // one in adapter
            GalleryMedia preImage = mSceneBundle.getParcelable("key_source_image");
            if (null != preImage && !preImage.equals(((MediaListAdapter)mAdapter).getItem(itemIndex))) {
                int seekItemIndex = ((MediaListAdapter)mAdapter).getMediaIndex(preImage);
                if (seekItemIndex > -1) {
                    itemIndex = seekItemIndex;
                }
            }

        }

        // When the activity is restored, find the item the user was viewing before by its path and sort base.
        boolean isRestore = intent.getBooleanExtra("restore_is_activity_restore", false);
        // A restore match needs all three extras. Without a match the saved position is used, and
        // the extras are removed so a later call does not restore again.
        if( isRestore) {
            int restorePosition = intent.getIntExtra("restore_leaving_fullscreen_photo_index", -1);
            String restoreDataPath = intent.getStringExtra("restore_leaving_fullscreen_photo_path");
            long restoreSortBase = intent.getLongExtra("restore_leaving_fullscreen_photo_sort_base", -1);
            if( -1 != restorePosition && null != restoreDataPath && -1l != restoreSortBase ){
                itemIndex = getMatchedAdapterItemIndex(restoreDataPath, restoreSortBase, restorePosition);
            }
            
            if( -1 >= itemIndex  ) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]can't get matched adapter item index. ");
                itemIndex = restorePosition;
            }
            OnSaveInstanceHelper.removeRestoreFullScreenInfoFromIntent(intent);
        }

        // Negative indexes, including -1 from a failed restore, start at the first item.
        if( itemIndex < 0 ) {
            itemIndex = 0;
        }
        
        // The item index may be greater than or equal to the item count, so keep it in range.
        final int itemCount = ((MediaListAdapter) mAdapter).getCount();
        // Out-of-range indexes go to the last item. With an empty adapter the result is -1.
        if (itemCount <= itemIndex) {
            Log.w("SceneLocalPhotoFullscreen", "Item count : " + itemCount + " current pos: " + itemIndex + ", need reset pos.");
            itemIndex = itemCount -1;
        }

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]: " + itemIndex);
        // The bundle keeps the final index and drops the source image, so a later call trusts the
        // index directly.
        if (mSceneBundle != null) {
            GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(itemIndex);
            if( null != image ) {
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }

            mSceneBundle.putInt("itemIndex", itemIndex);
            mSceneBundle.remove("key_source_image");
        }

        return itemIndex;
    }

    public boolean isFileCachable() {
        return true;
    }

    public void onAnimationBegin() {

        int currItemIndex = ((FullFilmView) mMainView).getSelectedItemPosition();

        // Hidden when an animation starts unless zoomed; onAnimationEnd shows it again only in
        // full screen and unzoomed.
        if (mIsForeground && !((FullFilmView) mMainView).isFullScreenAndZoomed()) {
            showContentTypeIndicator(false);
        }
    }

    public void onAnimationEnd() {

        int currItemIndex = ((FullFilmView) mMainView).getSelectedItemPosition();

        if (mIsForeground && ((FullFilmView) mMainView).isFullScreen() && !((FullFilmView) mMainView).isFullScreenAndZoomed()) {
            showContentTypeIndicator(true);
        }
    }

    public void onAnimationSwitched() {

        int currItemIndex = ((FullFilmView) mMainView).getSelectedItemPosition();

    }

    public boolean supportDLNA() {
        return true;
    }

    @Override
    public void onDMRSelected(String dmrId, String dmrName, int filterType) {
        if (mAdapter != null && mMainView != null) {
            int itemIndex = ((FullFilmView) mMainView).getSelectedItemPosition();

            GalleryMedia item = ((MediaListAdapter) mAdapter).getItem(itemIndex);

            // DRM items are never sent to a DLNA renderer, and other items only to supported
            // renderer types.
            if(item != null && item.isDrm())
            {
                Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] image.isDrm() = true");
            } 
            else
            {
                if (DLNAHelper.isSupportedDLNARenderer(filterType)) {
                        onDMRChanged(dmrId);
                }
            }
        }
        else
        {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] mAdapter = ", mAdapter == null , ", mMainView = ", mMainView == null);
        }
    }

    public boolean onBroadcastReceive(Context context, Intent intent) {

        if (DeviceStorageManager.isStorageDisconnected(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
            if (mFileOPMgr != null) {
                // The problem state is set before the running file operation is cancelled.
                mFileOPMgr.setStorageProblemState();
                mFileOPMgr.cancel();
            }

        }
        
        if (HelperUtil.isScreenshotSaved(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
            if (null == mAdapter) {
                // false is returned only when a screenshot arrives with no adapter; every other
                // broadcast returns true.
                return false;
            }
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Seek imageID in adapter to get item index
     * @param imageID : id of image to be sought
     * @param nIndex : start seek position
     * @return item index of imageID, nIndex if not found, -1 if the adapter is empty
     */
    private int seekImageIdInAdapter(long imageID, int nIndex, MediaListAdapter adapter) {
        final String TAG = "[seekImageIdInAdapter]";
        // A negative id or missing list gives back nIndex unchanged, and an empty adapter gives
        // -1.
        if (0 > imageID) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "imageID=" + imageID + ",return seekBeginPos=" + nIndex);
            return nIndex;
        }

        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG +
                    "null adapter, return seekBeginPos=" + nIndex);
            return nIndex;
        }

        int nCount = adapter.getCount();
        if (0 >= nCount) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "count <= 0");
            nIndex = -1;
            return nIndex;
        }
        ImageManager.IImageList imageList = adapter.getImageList();
        if (null == imageList) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + " no image list...");
            return nIndex;
        }

        // 1. seek from nIndex to nCount-1
        for (int i = nIndex; i < nCount; ++i) {
            GalleryMedia curImage = imageList.getMediaAt(i);
            if (null != curImage && imageID == curImage.Id()) {
                    nIndex = i;
                return nIndex;
            }
        }

        // 2. seek from 0 to nIndex-1
        for (int i = 0; i < nIndex; ++i) {
            GalleryMedia curImage = imageList.getMediaAt(i);
            if (null != curImage && imageID == curImage.Id()) {
                    nIndex = i;
                return nIndex;
            }
        }

        // if not found, use the original index
        return nIndex;
    }
}
