/*
 * Drives a DLNA media-controller scene for local photos on top of LocalDMCScene. It reconnects the
 * renderer and replays the last item after the scene returns from the background. It builds a back
 * intent whose action depends on the collection type, and it carries the launching scene id
 * through the intent or shared preferences. For the burst-shot button, onRequestItemBurstState
 * checks the selected item on a worker thread and posts message 2228608. onMessage hands that
 * message to onSyncItemBurstState, and a click on the button switches to the burst-shot scene.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.BurstShotButton;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;

public class LocalPhotoDMCScene extends LocalDMCScene<LocalPhotoDMCAdapter> {
    
    /**
     * Set by onSendToBackground and read by onSendToForeground, so a replay is forced only on a
     * real return from the background, not on the first foreground.
     */
    private boolean mSendToBackground = false;
    /**
     * Created lazily the first time a burst-state result arrives, and dropped whenever the scene
     * goes to the background or is left.
     */
    private BurstShotButton mBurstShotButton = null;
    /**
     * True only from a return from the background until the next onRendererConnected, which
     * replays mLastPlayIndex and then clears it.
     */
    private boolean mForcePlay = false;
    /**
     * Holds -1 until switchToContinuousShot stores the playing index there for the forced replay
     * after reconnection.
     */
    private int mLastPlayIndex = -1;
    /**
     * Id of the scene that launched this one; it is loaded from the intent or preferences, saved
     * on onSaveData and passed on by getBackIntent.
     */
    protected String mFromSceneID = null;
    /**
     * Created on demand by onRequestDetails and released and nulled in onPause, so each pause
     * leads to a fresh instance.
     */
    MenuManager mMenuManager = null;
    
    public LocalPhotoDMCScene(Context context) {
        super(context);
    }

    @Override
    public void onSendToForeground(Bundle sceneData) {
        super.onSendToForeground(sceneData);
        // The DLNA service is disconnected on background, so it is reconnected here and mForcePlay
        // asks onRendererConnected to replay the last index.
        if (mSendToBackground) {
            mForcePlay = true;
            connectDLNAService();
        }
        mSendToBackground = false;
        
        // The button was removed on background, so the burst state is queried again to rebuild it
        // for the current selection.
        onRequestItemBurstState();
    }

    @Override
    public void onSendToBackground(Bundle sceneData) {
        // Disconnecting first keeps the renderer from being used while the scene is hidden.
        disconnectDLNAService();
        mSendToBackground = true;
        super.onSendToBackground(sceneData);
        mMainView.hideFullFilmView();
        
        // The button is detached here; onSendToForeground recreates it through a new burst-state
        // query.
        onRemoveBurstShotButton();
    }
    
    @Override
    public void onLeaveScene() {
        onRemoveBurstShotButton();
        super.onLeaveScene();
    }
    
    @Override
    protected LocalPhotoDMCAdapter createAdapter(GalleryCollection collection, Bundle sceneData) {
        // The adapter gets the scene's handler along with the activity and collection.
        Activity activity = mSceneControl.activityReference();
        return new LocalPhotoDMCAdapter(activity, getHandler(), collection);
    }
    
    @Override
    public String sceneIdentity() {
        return "LocalPhotoDMCScene";
    }

    @Override
    public String adapterIdentity() {
        return "LocalPhotoDMCAdapter";
    }

    @Override
    protected String getLaunchAction() {
        return "com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC";
    }
    
    @Override
    protected void onLoadData(Intent intent, SharedPreferences pref, boolean fromGallery) {
        super.onLoadData(intent, pref, fromGallery);
        // A launch from the gallery carries the id as an intent extra; otherwise it is restored
        // from the preferences written by onSaveData, defaulting to null.
        if (fromGallery) {
            mFromSceneID = intent.getStringExtra("key_string_dmc_launch_scene_id");
        } else {
            mFromSceneID = pref.getString("key_string_dmc_launch_scene_id", null);
        }
        Log.d2("LocalPhotoDMCScene", "[DMCFlow][onLoadData] mFromTierOneScene = ", mFromSceneID, ", fromGallery = ", fromGallery);
    }
    
    @Override
    protected void onSaveData(SharedPreferences.Editor editor) {
        super.onSaveData(editor);
        // Uses the same key that onLoadData reads back when the launch is not from the gallery.
        editor.putString("key_string_dmc_launch_scene_id", mFromSceneID);
        Log.d2("LocalPhotoDMCScene", "[DMCFlow][onSaveData] mFromTierOneScene = ", mFromSceneID);
    }
    
    @Override
    protected Intent getBackIntent() {
        Intent intent = null;
        GalleryCollection collection = mAdapter.getCollection();
        // Without a collection there is no place to go back to, so null is returned.
        if (collection == null) {
            intent = null;
        } else {
            String folderType = collection.getType();
            // A city collection leads to the location tier; place and map collections lead to the
            // location photo screen, and any other type returns to the local DLNA browse. For
            // example, "collection_location_map" yields LAUNCH_LOCATION_PHOTO_FROM_DMC.
            if ("collection_location_city".equals(folderType)) {
                intent = new Intent("com.htc.album.action.LAUNCH_LOCATION_TIER_FROM_DMC");
            } else if ("collection_location_place".equals(folderType)
                    || "collection_location_map".equals(folderType)) {
                intent = new Intent("com.htc.album.action.LAUNCH_LOCATION_PHOTO_FROM_DMC");
            } else {
                intent = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL");
            }
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("Render", mRendererID);
            intent.putExtra("collection_source", collection.getSourceType());
            intent.putExtra("key_bucket_id", collection.getId());
            intent.putExtra("key_folder_name", collection.getDisplayName());
            intent.putExtra("folder_type", folderType);
            intent.putExtra("browse_mode", true);
            Bundle bundle = new Bundle();
            collection.setSupportedMediaTypes(1023);
            bundle.putParcelable("collection_info", collection);
            intent.putExtras(bundle);
            // The launch scene id is forwarded only when known, so the receiver can tell where the
            // DMC flow began.
            if(mFromSceneID != null) {
                intent.putExtra("key_string_dmc_launch_scene_id", mFromSceneID);
            }
            Log.d2("LocalPhotoDMCScene", "[DMCFlow][getBackIntent] mFromSceneID = ", mFromSceneID);
        }
        return intent;
    }
    
    @Override
    protected void onRequestDetails() {
        if (mMenuManager == null) {
            mMenuManager = new MenuManager();
        }
        // The selected position is used both as the position argument and to fetch the item shown
        // in the details.
        mMenuManager.showItemDetails(mSceneControl.activityReference(), mMainView.getSelectedItemPosition(), mAdapter.getItem(mMainView.getSelectedItemPosition()), (MediaListAdapter)mAdapter, true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mMenuManager != null) {
            mMenuManager.onPause();
            mMenuManager = null;
        }
    }
    
     @Override
     protected void requestPlay() {
         // Playback proceeds only when isSecureSendToForeground allows it, and the burst state is
         // refreshed before play starts.
         if(isSecureSendToForeground()) {
             onRequestItemBurstState();
             super.requestPlay();
         }
     }

    
    @Override
    public boolean onMessage(Message msg) {
        boolean bResult = false;
        
        switch(msg.what) {
            // The burst-state result is consumed here with bResult left false; all other messages
            // are delegated to the superclass.
            case 2228608:
                onSyncItemBurstState((Bundle)msg.obj);
                break;
            default:
                bResult = super.onMessage(msg);
                break;
        }
        
        return bResult;
    }

    // ==================== Continuous Shot Support =============================
    private void onShowContinuousShotIndicator(boolean bShow) {
        // Nothing happens before the button exists, because onSyncItemBurstState creates it before
        // calling here.
        if(mBurstShotButton != null) {
            if(bShow) {
                mBurstShotButton.setVisibility(View.VISIBLE);
            } else {
                mBurstShotButton.setVisibility(View.GONE);
            }
            // Showing always shows the control view. Hiding calls showControlView(false) only when
            // the control bar is not already showing, so a visible bar stays up when the button
            // hides.
            if (bShow || !isControlBarShowing()) {
                showControlView(bShow);
            }
        }
    }
    
    private void onRequestItemBurstState() {
        FullFilmView mainView = mMainView;
        LocalPhotoDMCAdapter adapter = mAdapter;
        // Fields are copied to locals and checked, since this runs from foreground, play and touch
        // paths that may come before the view or adapter exist.
        if((mainView == null) || (adapter == null)) {
            Log.w("LocalPhotoDMCScene", "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: mainView or adapter is null");
            return;
        }
        int nSelected = mainView.getSelectedItemPosition();
        final GalleryMedia media = adapter.getItem(nSelected);
        if(media == null) {
            Log.w("LocalPhotoDMCScene", "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: media is null");
        } else {
            // The index is captured so the result names the item that was checked, letting
            // onSyncItemBurstState discard it if the selection has moved.
            final int nSelectedItem = nSelected;
            // isContinuousPhotoCover runs off the UI thread, and its result returns through
            // onPostMessage so view changes happen in onMessage. On an exception the failure is
            // logged and no message is posted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("image_index", nSelectedItem);
                        boolean bIsContinuousShot = media.isContinuousPhotoCover();
                        bundle.putBoolean("is_continuous_shot_image", bIsContinuousShot);
                        onPostMessage(2228608, bundle, 0);
                    } catch(Exception e) {
                        Log.w("LocalPhotoDMCScene", "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: Exception: " + e);
                    }
                }
            }).start();
        }
    }
    
    private void onSetupBurstShotButton() {
        ViewGroup root = mSceneControl.controlView();
        Activity activity = mSceneControl.activityReference();
        ControlBarContainer footerContainer = getFooterContainer();
        // The button is built once and only when both the footer container and the control root
        // exist; it is anchored to the footer's id.
        if(mBurstShotButton == null && footerContainer != null && root != null) {
            mBurstShotButton = new BurstShotButton(activity.getApplicationContext());
            mBurstShotButton.attach(root, footerContainer.getId());
            mBurstShotButton.setBackgroundResId(CustSkinnable.getDrawable_GalleryBtnLeft());
            mBurstShotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    switchToContinuousShot();
                }
            });
        }
    }
    
    private void onRemoveBurstShotButton() {
        if(mBurstShotButton != null) {
            mBurstShotButton.detach();
            mBurstShotButton.setOnClickListener(null);
        }
        // The field is nulled even when no button existed, so the next setup always builds a new
        // one.
        mBurstShotButton = null;
    }
    
    private void onSyncItemBurstState(Bundle bundle) {
        if(bundle == null) {
            return;
        }
        try {
            int nIndex = bundle.getInt("image_index");
            boolean bIsContinuousShot = bundle.getBoolean("is_continuous_shot_image");
            
            // The button is created even for a stale result, but only its visibility depends on
            // the index check below.
            onSetupBurstShotButton();
            int nSelected = mMainView.getSelectedItemPosition();
            // Stale results are ignored: if the worker checked item 3 but the selection is now 4,
            // the indicator is left unchanged.
            if(nIndex == nSelected) {
                onShowContinuousShotIndicator(bIsContinuousShot);
            }
        } catch(Exception ex) {
            Log.w("LocalPhotoDMCScene", "[HTCAlbum][LocalPhotoDMCScene][onSyncItemBurstState]: Exception: " + ex);
        }
    }
     
    @Override
    protected void onScrollStateScroll() {
        super.onScrollStateScroll();
        // Scrolling changes the selection, so the indicator is hidden until a new burst-state
        // result arrives.
        onShowContinuousShotIndicator(false);
    }

    private void switchToContinuousShot() {
        
        // The playing index is saved so a later return from the background can replay it in
        // onRendererConnected.
        mLastPlayIndex = (int)mPlayingIndex;
        // Cached textures and the region decoder are released before the next scene starts, to
        // free memory for it.
        mMainView.purgeTextureMapsForMemory(true);
        
        TileDecoder tileDecoder = mMainView.getTileDecoder();
        if (tileDecoder != null)
            tileDecoder.freeBitmapRegionDecoder();
        mMainView.purgeTileTextures();
        
        int selection = mMainView.getSelectedItemPosition();
        GalleryMedia media = mAdapter.getItem(selection);
        Bundle bundle = new Bundle();
        Context context = mSceneControl.activityReference().getApplicationContext();
        
        BurstShotCollection bsC;
        // A selfie gets a SelfieCollection keyed by data path; any other item gets a
        // BurstShotCollection keyed by bucket id and path. Either one is saved to preferences
        // before being passed on.
        if (media.isSelfie()) {
            bsC = new SelfieCollection(context, media.getDataPath());
        } else {
            bsC = new BurstShotCollection(context, media.getBucketId(), media.getDataPath());
        }
        bsC.saveToPerference();
        
        bundle.putParcelable("collection_info", bsC);
        bundle.putBoolean("from_gallery", true);
        bundle.putInt("photoId", (int)media.Id());
        bundle.putString("Render", mRendererID);
        // The same extras are merged into the activity intent as well as passed to gotoScene.
        mSceneControl.activityIntent().putExtras(bundle);
        mSceneControl.gotoScene(bundle, "LocalBurstShotDMCScene", false);
        disconnectDLNAService();
    }
      
    @Override
    public void onRendererConnected(String uuid) {
        super.onRendererConnected(uuid);
        if(mForcePlay) {
            // A forced replay first sets the data source, then plays the saved index; the flag is
            // cleared afterwards whether or not it was set.
            setDataSource(mLastPlayIndex);
            playItemAt(mLastPlayIndex);
            if(Constants.DEBUG)
                Log.d("LocalPhotoDMCScene","[GalleryDLNA][onRendererConnected] Force Play, index = "+mLastPlayIndex);
        }
        mForcePlay = false;
    }
    
    @Override
    protected void doSimulateScreenTouched(int position, boolean bInvokeByIME) {
        super.doSimulateScreenTouched(position, bInvokeByIME);
        // A simulated touch can change the selected item, so its burst state is queried again.
        onRequestItemBurstState();
    }
}
