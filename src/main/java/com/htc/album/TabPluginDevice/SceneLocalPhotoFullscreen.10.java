package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.processor.ZoeExtractionProcessor;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;

import java.io.File;
import java.util.ArrayList;

/**
 * Fullscreen scene for local photos. It handles media launch on indicator taps, Android Beam
 * sharing of the selected item, image rotation updates and loading of creator plugins.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback,INfcSupport{
    private boolean mDrmDecoded = false;
    private DrmFileNameBar mDrmFileNameBar;
    private boolean mSkipRefreshAdapter = false;

    private ViewGroup mContentTypeIndicator;
    private boolean mNeedContentTypeIndicatorFadeIn = false;
   
    private NfcAdapter mNfcAdapter = null;
    private Uri[] mUrisForNFC = null;
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener = null;

    protected boolean mIsLaunchPlayer = false;

    private LoadingController mLoadingController;

    /**
     * Registers the callback that creates Android Beam Uris for the selected item.
     */
    public void initNfcAdapter(Activity activity) {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter]");
        // A null activity leaves mNfcAdapter untouched.
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] activity is null");
            return;
        }
        // Null on devices without NFC. In that case no callback is registered and mNfcAdapter
        // stays null.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] could not get NFC adapter");
            return;
        } else {
            // Called when an Android Beam push starts. Returns the selected item's Uri, or null
            // after setting the album launch message as the fallback. Every early return leaves
            // the previous Beam settings as they are.
            NfcAdapter.CreateBeamUrisCallback createBeamUrisCallback = new NfcAdapter.CreateBeamUrisCallback() {
                @Override
                public Uri[] createBeamUris(NfcEvent event) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris]");
                    if (mNfcAdapter == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Nfc adapter is null");
                        return null;
                    }

                    if (mMainView == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mMainView is null");
                        return null;
                    }

                    if (mAdapter == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mAdapter is null");
                        return null;
                    }

                    if (mSceneControl == null || mSceneControl.activityReference() == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mSceneControl or mSceneControl.activityReference() is null");
                        return null;
                    }

                    Activity activity = mSceneControl.activityReference();
                    if (activity.isFinishing()) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] activity is finishing");
                        return null;
                    }

                    // The view's selected position indexes the adapter. A missing item is handled
                    // like any other unsupported item.
                    int position = ((FullFilmView) mMainView).getSelectedItemPosition();
                    GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
                    if (image == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] image is null, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return null;
                    } else if (image.isDrm() || image.isCorrupted()) {
                        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Do not support drm, burst, corrupted image, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                    Uri imageUri = image.getUri();
                    if (imageUri == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] imageUri is null, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                    // Uses the non-short-circuit &, so both flags are always read. A Zoe video
                    // goes through ZoeExtractionProcessor, and this call never fills mUrisForNFC
                    // on that path, so it falls through to the album launch message below.
                    boolean isNewZoe = image.isZoe() & image.isVideo();
                    // Cleared on every push so a Uri from a previously selected item is never
                    // beamed again.
                    mUrisForNFC = null;
                    if (isNewZoe) {
                        if (null == mNfcZoeExtractionProcessListener)
                            mNfcZoeExtractionProcessListener = new NfcZoeExtractionProcessListener();
                        Intent intent = new Intent();
                        intent.setDataAndType(imageUri, image.getMimeType());
                        intent.putExtra("zoe_convert_type", 2);
                        ArrayList<Uri> mUriList = new ArrayList<Uri>(1);
                        mUriList.add(imageUri);
                        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, mUriList);
                        ZoeExtractionProcessor.startProcess(activity, intent, mNfcZoeExtractionProcessListener);
                    } else {
                        // The item Uri is swapped for its media provider form before beaming. A
                        // null result means there is nothing to send.
                        imageUri = MediaProviderHelper.convertToMPUri(imageUri, image.isVideo());
                        if (imageUri == null) {
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] can't convert to MP, use default behavior!");
                            setNfcNdefPushMessage(activity);
                            return null;
                        }
                        String scheme = imageUri.getScheme();
                        // Only file and content Uris are beamed. Any other scheme leaves
                        // mUrisForNFC null and falls back to the message.
                        if ("file".equals(scheme) || "content".equals(scheme)) {
                            mUrisForNFC = new Uri[] {
                                imageUri
                            };
                        }
                    }
                    if (mUrisForNFC != null) {
                        return mUrisForNFC;
                    } else {
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                }
            };
            mNfcAdapter.setBeamPushUrisCallback(createBeamUrisCallback, activity);
        }
    }
    
    public void setNfcNdefPushMessage(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] activity is null");
            return;
        }
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] Nfc adapter is null");
            // Re-initialising also registers the Beam Uris callback. If the device still has no
            // adapter, nothing is pushed.
            initNfcAdapter(activity);
        }
        if (mNfcAdapter != null) {
            NdefMessage msg = INfcSupport.LAUNCH_ALBUM_MESSAGE;
            // Clears any static Uri list before setting the NDEF message, so an earlier Uri list
            // does not override the album launch message.
            mNfcAdapter.setBeamPushUris(null, activity);
            mNfcAdapter.setNdefPushMessage(msg, activity);
        }
    }

    /**
     * Disabling Uri push simply switches Beam to the album launch message.
     */
    public void disableNfcBeamPushUris(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris] activity is null");
            return;
        }
        setNfcNdefPushMessage(activity);
    }

    @Override
    protected void checkAdapterDataSetChange() {
        // While mSkipRefreshAdapter is set, the base class check for adapter data changes is
        // skipped entirely.
        if (mSkipRefreshAdapter) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][checkAdapterDataSetChange]skip check...");
        } else {
            super.checkAdapterDataSetChange();
        }
    }

    private void playOrLaunchMedia(int index, boolean isIndicatorClick) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]adapter is null");
            return;
        }

        GalleryMedia image = adapter.getItem(index);
        if (image == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]image is null");
            return;
        }
        
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]activity is null");
            return;
        }

        final GalleryCollection c = adapter.getCollection();

        Bundle b = new Bundle();
        b.putInt("index_id", index);
        b.putInt("collection_source", c.getSourceType());
        b.putString("folder_type", c.getType());
        b.putString("key_folder_name", c.getDisplayName());
        b.putString("key_bucket_id", c.getId());
        // The index is stored twice, as an int under "index_id" and as a string under "position".
        b.putString("position", String.valueOf(index));

        // Reset on every call. It ends true only when a local player, a DRM dialog or a viewer was
        // started. The cloud video path leaves it false.
        mIsLaunchPlayer = false;
        // Without an indicator click nothing is launched. Only mIsLaunchPlayer is reset.
        if (isIndicatorClick) {
        	// Cloud videos are checked first so they go to PPManager and never reach the local
        	// video player.
        	if(image.isCloud() && image.isVideo()) {
        		PPManager ppMgr = new PPManager(activity);
        		ppMgr.playVideo(activity, image);
            } else if (image.isVideo() && !image.isZoe()) {
                if (image.isDrm()) {
                    mDrmDecoded = false;
                }
                mIsLaunchPlayer = true;
                MenuManager.launchVideo(activity, image, (AlbumCollection) c, b);
            } else if (image.isZoe()) {
                // Set before the video path lookup, so it stays true even when a Zoe still has no
                // video to launch.
                mIsLaunchPlayer = true;
                if (!image.isVideo()) {
                    String videoPath = ImageManager.getZoeVideo(image.getDataPath());
                    if (videoPath != null) {
                        MenuManager.launchVideo(activity, Uri.fromFile(new File(videoPath)),
                                "video/*", (AlbumCollection) c, b);
                    }
                } else {
                    MenuManager.launchVideo(activity, image, (AlbumCollection) c, b);
                }
            } else if (showDrmConsumeDialog(index, image)) {
                mIsLaunchPlayer = true;
            } else if (image.isPanoramaPlus()) {	
                mIsLaunchPlayer = true;
                launchPanoramaViewer();
            } else if (image.is3DMacro()) {
                mIsLaunchPlayer = true;
                launch3DMacroViewer();
            } 
        }
    }

    @Override
    protected boolean isForwardActivityResultToDMC() {
        return true;
    }

    private void startVirtualOperation(int operation, AlbumCollection collection, GalleryMedia image){
        if(mSceneControl!=null && mAdapter != null){
            Activity activity = mSceneControl.activityReference();
            if(activity == null){
                Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] activity is null");
                return;
            }
            VirtualAlbumOperationManager.startVirtualOperation(activity, operation, collection, image, null);
        }else{
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] scene control/adapter is null");
        }
    }

    /**
     * Returns true only when the selected item needs the content type indicator and the device is
     * in portrait. In that case the indicator is hidden now. Unless the view is zoomed in
     * fullscreen, a fade-in is also scheduled.
     */
    private boolean doHideContentTypeIndicatorTemporary(Activity activity) {
        boolean doHideTemporary = false;
        if (activity == null || activity.isFinishing()) {
            return doHideTemporary;
        }

        if (mMainView == null || mAdapter == null) {
            return doHideTemporary;
        }
        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(((FullFilmView) mMainView).getSelectedItemPosition());
        if (needToshowContentTypeIndicator(image)) {
            int orientation = Configuration.ORIENTATION_UNDEFINED;
            try {
                Context context = activity.getApplicationContext();
                orientation = context.getResources().getConfiguration().orientation;
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[setSystemLayoutStable] Can't get orientation.");
                return doHideTemporary;
            }

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                doHideTemporary = true;
                showContentTypeIndicator(false);

                if (!((FullFilmView)mMainView).isFullScreenAndZoomed()) {
                    mNeedContentTypeIndicatorFadeIn = true;
                    // Removing before posting keeps at most one pending 20042 message. Repeated
                    // calls restart its 250 ms delay.
                    onRemoveMessage(20042);
                    onPostMessage(20042, 250);
                }
            }
        }

        return doHideTemporary;
    }

    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        // The control view hides together with the bars only when the content type indicator, the
        // loading control and the DRM file name bar are all not visible. An overlay that is null
        // counts as not visible.
        boolean bContentTypeIndicatorVisible = ((mContentTypeIndicator != null) && (mContentTypeIndicator.getVisibility() == View.VISIBLE));
        boolean bLoadingControlVisible = ((mLoadingController != null) && (mLoadingController.getVisibility() == View.VISIBLE));
        boolean bDrmFileNameBarVisible = ((mDrmFileNameBar != null) && (mDrmFileNameBar.getVisibility() == View.VISIBLE));

        return !bContentTypeIndicatorVisible && !bLoadingControlVisible && !bDrmFileNameBarVisible;
    }
	
	@Override
    public void onImageRotated(Bundle rotateInfo){
        if(rotateInfo != null){
            int orientation = rotateInfo.getInt("key_notify_image_rotated_orientation");
            // -1 marks a missing sort base. Both it and the path are required to find the item.
            long sortBase = rotateInfo.getLong("key_notify_image_rotated_sort_base", -1);
            String path = rotateInfo.getString("key_notify_image_rotated_path");
            
            if(path != null && sortBase != -1){
                int matchedItemIndex = getMatchedAdapterItemIndex(path, sortBase, 0);
                // A negative index means the rotated image is not in the adapter. That case is
                // only logged.
                if(matchedItemIndex >= 0){
                    updateMainViewAndAdapterForImageRotate((MediaListAdapter)mAdapter, orientation, matchedItemIndex, true);
                }
                Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] orientation/path/sortBase/index= "+orientation+","+path+","+sortBase+","+matchedItemIndex);
            }else{
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] illegal parameter");
            }
        }
    }

    /**
     * Writes the new rotation into the item first, then refreshes the view at that index. The flag
     * chooses between the adapter's own notify and the scene's notifyDataChangedAt.
     */
    private void updateMainViewAndAdapterForImageRotate(MediaListAdapter adapter, int orientation, int index, boolean notifyDataSetChangedAll){
        FullFilmView mainview = (FullFilmView)mMainView;
        if(adapter == null || mainview == null){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][updateImageRotate] illegal parameter");
            return;
        }
        GalleryMedia matchItem = adapter.getItem(index);
        if(matchItem != null){
            matchItem.setDegreesRotated(orientation);
        }
        mainview.onMediaItemRefreshIHT(index, 0);
        if (true == notifyDataSetChangedAll) {
            adapter.notifyDataChangedAt(index);
        } else {
            notifyDataChangedAt(index);
        }
    }

    /**
     * Any running plugin list task is cancelled first, so only the latest task's result updates
     * mPluginList.
     */
    protected void loadCreatorPluginList() {
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: mSceneControl is null");
            return;
        }

        final Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: Activity is null");
            return;
        }
        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: context is null");
            return;
        }

        checkAndStopTask();
        mGetPluginListTask = new GetPluginListTask(context,new GetPluginListCallBack());
        mGetPluginListTask.execute();
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>> {

        @Override
        public void onPreExecute() {
            // Do Nothing
        }

        @Override
        public void onPostExecute(ArrayList<PagerTabSpecWrapper> result) {
            // A null or empty result keeps the previous mPluginList and does not redraw the
            // control bars.
            if (result != null && result.size() > 0) {
                mPluginList = result;
                invalidateControlBars();
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    private GetPluginListTask mGetPluginListTask = null;

    /**
     * Cancels the task unless it is both already cancelled and finished, then drops the reference.
     * The next loadCreatorPluginList therefore always starts a fresh task. Synchronized on the
     * scene instance.
     */
    private synchronized void checkAndStopTask() {
        // Because of the ||, a finished task that was never cancelled still gets cancel(true)
        // here. That only changes its cancelled state, since it has stopped running.
        if (mGetPluginListTask != null && (!mGetPluginListTask.isCancelled() || mGetPluginListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetPluginListTask.cancel(true);
            mGetPluginListTask = null;
        }
    }

    /**
     * True for ids 300 through 400 inclusive. For example, 350 gives true, while 299 and 401 give
     * false.
     */
    private boolean isCreateViewControlButtonID(int id) {
        if (id == 300 || (id >= 301 && id <= 400))
            return true;
        return false;
    }
}
