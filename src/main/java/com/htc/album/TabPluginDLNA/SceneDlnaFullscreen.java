/*
 * Drives a full-screen film view for browsing media on a DLNA media server. The scene creates an
 * AdapterDlnaFullscreen, binds the DLNA service between onStart and onStop, and hands the adapter
 * to the FullFilmView positioned on the item named by the bundle's "DLNA_CONTENT" string. Server
 * and medium details are parsed from the "directory_info" list into mServerInfo, which feeds the
 * action bar title and the file path shown in details. Data changes and image entry show or hide a
 * LoadingControl by each item's media quality, and that control's visibility decides whether the
 * control view stays up when the bars hide. A details request is posted to the adapter as message
 * 20021, and message 20116 arriving in onMessage builds a details intent through the nested
 * DetailDlgParams and starts it.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetFullscreenview;
import com.htc.album.R;
import com.htc.album.helper.GalleryActivityDlnaCaller;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;

import java.util.ArrayList;

/**
 * Scene of DLNA fullscreen.<br>
 */
public class SceneDlnaFullscreen extends SceneDlnaFullscreenBase {
    /** scene identification */
    final static int    SCENE_ID        = SceneDlnaFullscreen.class.hashCode();
    /**
     * TAG and SCENE_NAME hold the same text; TAG is the log tag and SCENE_NAME is embedded in each
     * message prefix.
     */
    private static final String TAG = "SceneDlnaFullscreen";
    private static final String SCENE_NAME = "SceneDlnaFullscreen";
    /**
     * Created and attached in onEnterScene, so it is null before that. Its visibility is read by
     * shouldHideControlViewWhileHidingControlBars.
     */
    private LoadingControl mLoadingControl = null;

    /**
     * on start scene.<br>
     * bind DMS to scene
     */
    @Override
    public void onStart() {
        // The adapter is created in onNewAdapter, and this check covers a start that comes before
        // it exists. Each bind here pairs with the unbind in onStop.
        if( mAdapter != null) {
            mAdapter.bindDLNAService();
        }

        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onStart]...");
    }

    /**
     * on stop scene.<br>
     * unBind DMS to scene
     */
    @Override
    public void onStop() {
        if( mAdapter != null) {
            mAdapter.unBindDLNAService();
        }

        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onStop]...");
    }
    
    /**
     * Called when data changes
     */
    @Override
    public void notifyDataSetChanged() {
        // The base class handles the change first. The film view then gets
        // pushRetryCurrentFailVideoEventIHT, the same call onResume makes.
        super.notifyDataSetChanged();
        if(mMainView != null)
            mMainView.pushRetryCurrentFailVideoEventIHT();
    }

    /**
     * Called when data changes at specif index
     * @param nIndex data index
     */
    @Override
    public void notifyDataChangedAt(int nIndex) {
        if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][notifyDataChangedAt]: " + nIndex);
        // The film view is refreshed before anything else, so the early returns below skip only
        // the page progress and loading-indicator steps.
        mMainView.notifyMediaDataChange(nIndex);

        //step 1: turn-off progress
        enablePageProgressLoading(false);

        //step: check hd.
        AdapterDlnaFullscreen adapter = (AdapterDlnaFullscreen) mAdapter;
        // The cast is to the adapter type created in onNewAdapter. With no adapter there is no
        // item to inspect.
        if( adapter == null) {
            return;
        }

        DLNAMediumInfo medium = (DLNAMediumInfo) adapter.getItem(nIndex);
        // Without the item or the loading control there is nothing to toggle, so the indicator is
        // left as it was, although page progress has already been turned off.
        if( medium == null || mLoadingControl == null) {
            return;
        }

        // show loading unless the item is already in original quality (1)
        int quality = medium.getMediaQuality();
        // Quality 1 hides the indicator, and any other value, e.g. 0, shows it. enableLoading also
        // decides whether the control view is shown, and onEnterImageIHT runs the same check.
        enableLoading( 1 != quality);
    }

    /**
     * Set once the film view has been moved to the DLNA_CONTENT item after an update. Nothing in
     * this class resets it, so later updates keep the current position.
     */
    private boolean mContentPositioned = false;

    /**
     * on notify update complete
     */
    @Override
    public void onNotifyUpdateComplete() {
        Log.i( TAG, "[HTCAlbum]["+SCENE_NAME+"][onNotifyUpdateComplete]");
        super.onNotifyUpdateComplete();
        // The media arrive after the bind: the first time, the film view goes to the item of
        // "DLNA_CONTENT".
        if (!mContentPositioned && mMainView != null && mAdapter != null && mSceneBundle != null) {
            // The flag is set first, so the jump happens only on the first completed update that
            // finds the view, adapter and bundle all present.
            mContentPositioned = true;
            mMainView.setSelection(mAdapter.getItemIndex(mSceneBundle.getString("DLNA_CONTENT")));
        }
    }

    /**
     * on new adapter<br>
     * 1. initial AdapterDlnaFullscreen<br>
     * 2. load data<br>
     */
    @Override
    public void onNewAdapter(Bundle data) {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onNewAdapter]: ...");

        super.onNewAdapter(data);
        // Each call replaces any previous adapter with a new one built on the hosting activity. It
        // is registered for change notifications before loading starts, so the scene is already
        // listening when onLoadData runs.
        mAdapter = new AdapterDlnaFullscreen(mSceneControl.activityReference());
        mAdapter.addSceneDataChangeNotify(this);
        // The data bundle has to be in place before onLoadData, which is the call that starts
        // loading.
        mAdapter.setDataBundle(data);
        mAdapter.onLoadData();
    }
    
    /**
     * scene string identification.
     */
    @Override
    public String sceneIdentity() { return "SceneDlnaFullscreen"; };

    /**
     * adapter string identification.
     */
    @Override
    public String adapterIdentity() { return "AdapterDlnaFullscreen"; };

    /**
     * on back pressed key
     * @return result
     */
    @Override
    public boolean onBackPressed() {
        boolean bResult = false;
        // Back first undoes a zoom. When the view is zoomed in fullscreen, it only unzooms and
        // reports the key as handled; otherwise it navigates away through onBack, whose result is
        // always false.
        if(mMainView.isFullScreenAndZoomed()) {
            mMainView.unzoomCenter();
            bResult = true;
        }else {
            bResult = onBack();
        }
        return bResult;
        
    }
    public boolean onBack() {
        boolean bResult = false;
        boolean bIsFullScreen = mMainView.isFullScreen();
        // Outside fullscreen mode the transition animation is disabled before leaving.
        if( !bIsFullScreen)
            onDisableTransitionAnimation(true);
        // The last viewed item is recorded before navigation. The gallery caller then gets the
        // current bundle, the adapter's service directory and directory info, and the mFromGallery
        // flag read in onCreateScene.
        onLastViewItemUpdate();
        GalleryActivityDlnaCaller.navigateTo( mSceneControl.activityReference(), mSceneBundle, 
                (DLNAServiceDirectory) mAdapter.getServiceDirectory(), 
                (DLNADirectoryInfo) mAdapter.getDirectoryInfo(), null ,mFromGallery);
        // Always false, even though navigation has been started above.
        return bResult;
    }

    /**
     * force finishing this scene when DMR changed
     */
    @Override
    protected boolean forcedFinishSelfWhenDMRChanged() {
        // Always true. onDMRSelected reaches onDMRChanged only for renderer types that DLNAHelper
        // supports.
        return true;
    }
    /**
     * on enter scene.
     */
    @Override
    public void onEnterScene(Bundle data) {
        super.onEnterScene(data);
        if( data != null) {
            //create ServerInfo
            ArrayList dirlist = data.getParcelableArrayList("directory_info");

            // Unlike onSendToForeground, an existing server info object is reused. Only its ID,
            // name and medium fields are overwritten, and mLocation keeps whatever value it had.
            if(mServerInfo == null){
                mServerInfo = new DLNAServerInfo();
            }
            mServerInfo.mID = data.getString("server_id");
            mServerInfo.mName = data.getString("server_name");

            // Element 0 of directory_info is a decimal string i, and group i of four entries
            // starting at index 1 holds the medium ID at i*4+1 with its name right after. Example:
            // "1" gives n = 5, so the ID comes from index 5 and the name from index 6.
            int i = Integer.parseInt((String) dirlist.get(0));
            int n = i*4+1;

            mServerInfo.mMediumID = (String) dirlist.get(n);
            mServerInfo.mMediumName = (String) dirlist.get(n+1);

            if( Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum]["+SCENE_NAME+"][onEnterScene]: Directories: "+dirlist.size());
                Log.d(TAG, "[HTCAlbum]["+SCENE_NAME+"][onEnterScene]: " + mServerInfo.mName);
            }
        }
        /*
         * set footer bar 1 button id
         */
        createFooterBar(1, defaultControlBarOn());
        // The footer bar is created just above, so the footer container used as the portrait
        // anchor is looked up only after the footer exists.
        Activity activity = mSceneControl.activityReference();
        ViewGroup controlView = mSceneControl.controlView();
        mLoadingControl = new LoadingControl( activity);
        // Stays 0 in landscape or when there is no footer container; otherwise it becomes the
        // footer container's ID, which is handed to attach.
        int anchorId = 0;
        int orientation = activity.getResources().getConfiguration().orientation;
        if( Configuration.ORIENTATION_LANDSCAPE == orientation) {
            // In landscape the loading control is aligned to the parent's bottom edge.
            mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else {
            ControlBarContainer cont = getFooterContainer();
            if( cont != null) {
                anchorId = cont.getId();
            }
            // RelativeLayout.addRule with a subject of 0 removes the rule, so in portrait the
            // bottom alignment is cleared and positioning is left to the footer anchor.
            mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }
        mLoadingControl.attach( controlView, anchorId);
    }

    /**
     * on create scene.
     */
    @Override
    public FullFilmView onCreateScene() {
        Log.i( TAG, "[HTCAlbum]["+SCENE_NAME+"][onCreateScene]");
        FullFilmView fullfilmview = super.onCreateScene();

        Intent intent = null;
        // mFromGallery becomes false when the intent lacks the extra. If the scene control or its
        // intent is missing, the field keeps its earlier value and only a warning is logged.
        if( (mSceneControl != null) && ((intent = mSceneControl.activityIntent()) != null)) {
            mFromGallery = intent.getBooleanExtra("from_gallery" , false);
        } else {
            Log.w2(TAG, "[onCreateScene] mSceneControl = ", mSceneControl != null, ", activityIntent = ", intent != null);
        }
        return fullfilmview;
    }

    /**
     * on leave scene.
     */
    @Override
    public void onLeaveScene() {
        if( mLoadingControl != null) {
            // The loading indicator is hidden here, as in onSendToBackground. Within this class
            // only enableLoading shows it again.
            mLoadingControl.setVisibility( View.GONE);
        }
        super.onLeaveScene();
    }

    /**
     * on update action bar title.
     */
    @Override
    public String onUpdateActionBarTitle() {
        // The title is the medium name parsed from directory_info. It stays null until
        // onEnterScene or onSendToForeground has filled mServerInfo.
        return (mServerInfo == null) ? null : mServerInfo.mMediumName;
    }

    /**
     * on update action bar secondary(sub)-title.
     */
    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String szSubText = null;
        if( mMainView != null && mAdapter != null) {
            // The position is 0-based, so the first of 12 items reads "1/12". Null is returned
            // while the view or the adapter is missing.
            int nPhotoIndex = mMainView.getSelectedItemPosition() + 1;
            szSubText = Integer.toString(nPhotoIndex) + "/" + Integer.toString(mAdapter.getCount());
        }
        return szSubText;
    }

    /**
     * on enable/disable actionbar back button
     */
    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    /**
     * override actionbar back button pressed.
     */
    @Override
    public boolean onActionBackPressedOverride() {
        // Routes the action bar back through the same zoom check as the back key. It always
        // reports the press as handled, even when onBackPressed returns false.
        onBackPressed();
        return true;
    }

    /**
     * prepare options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing after the base call drops whatever the base class added, so the menu holds only
        // the media output button and the details item with ID 11.
        menu.clear();
        Activity activity = mSceneControl.activityReference();
        DLNAHelper.addMediaOutputButton(activity, menu);
        // 11: details
        menu.add(0, 11, 0, R.string.footer_bar_details);
        return true;
    }

    /**
     * on option menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh (6) and details (11) share their IDs with the control buttons in
        // onControlButtonClick. Every selection returns true, including IDs with no case.
        switch (item.getItemId()) {
            case 6: // refresh
                onRefresh();
                break;

            case 11: // details
                onRequestDetails();
                break;

            case 78: // media output
                onMediaOutput();
                break;
        }
        return true;
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        // Builds the scene animation around the current film view instance.
        return new animationSetFullscreenview( mMainView);
    }
    
    /**
     * get enter ternsition value
     */
    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        boolean bResult = super.onPrepareAnimation(nAnimState);
        // Any pending message 20028 is removed when an animation is prepared, and again when an
        // animation in state 0 ends.
        onRemoveMessage( 20028);

        if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onPrepareAnimation]"+nAnimState);

        // Whenever the grid view scene is not present, the result is false, whatever the base
        // class decided.
        boolean isFromGridView = mSceneControl.isSceneExist("SceneDlnaGridview2D");
        if(!isFromGridView){
            bResult = false;
        }

        // States 2 and 3 refresh the control bars; other states leave them alone.
        switch( nAnimState) {
            case 2:
            case 3:
                invalidateControlBars();
                break;
        }
        
        return bResult;
    }
    
    /**
     * on create animation
     */
    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        Bundle bundle = super.onCreateAnimation( nAnimState);

        // The scene control is told the animation is ready once the base bundle is built, and that
        // bundle is returned unchanged.
        if(mSceneControl != null) mSceneControl.onNotifyAnimationReady();

        return bundle;
    }
    
    /**
     * on animation end
     */
    @Override
    public void onAnimationEnd(int nAnimState) {
        super.onAnimationEnd( nAnimState);
        if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onAnimationEnd]"+nAnimState);

        switch( nAnimState) {
            case 0:
                // State 0 clears a pending 20028 message, matching the removal in
                // onPrepareAnimation.
                onRemoveMessage( 20028);
                break;
        }
    }
    
    /**
     * called when scene send to foreground.<br>
     * <p class="note">Note:<br>
     * 1. set server info from the bundle.<br>
     * 2. reset main view position and alpha.<br>
     * 3. set adapter quality, handler and scene type.<br>
     * @param bundle bring data by job params
     */
    @Override
    public void onSendToForeground( android.os.Bundle bundle) {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onSendToForeground]: ...");
        
        super.onSendToForeground(bundle);

        ArrayList dirlist = bundle.getParcelableArrayList("directory_info");
        // A fresh DLNAServerInfo replaces any earlier one, so every field is rebuilt from this
        // bundle, including mLocation.
        mServerInfo = new DLNAServerInfo();
        mServerInfo.mID = bundle.getString("server_id");
        mServerInfo.mName = bundle.getString("server_name");

        String strLocation = "/";

        // The medium ID and name come from group i, just as in onEnterScene. For example, "0"
        // gives n = 1, so the ID is at index 1 and the name at index 2.
        int i = Integer.parseInt((String) dirlist.get(0));
        int n = i*4+1;

        mServerInfo.mMediumID = (String) dirlist.get(n);
        mServerInfo.mMediumName = (String) dirlist.get(n+1);
        mServerInfo.mLocation = strLocation;
        // The location starts at "/" and appends the elements at indices 2, 6, 10 and so on, each
        // followed by "/". A 9-element list holding "a" and "b" at 2 and 6 gives "/a/b/", and a
        // list of 2 or fewer elements leaves just "/". onShowDetails prefixes file names with this
        // value.
        if( dirlist.size() > 2) {
            for( int idx=2; idx<dirlist.size(); idx=idx+4) {
                mServerInfo.mLocation += (String) dirlist.get(idx) + "/";
            }
        }

        if( Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum]["+SCENE_NAME+"][onSendToForeground]: mediumID: " + mServerInfo.mMediumID);
            Log.d(TAG, "[HTCAlbum]["+SCENE_NAME+"][onSendToForeground]: mediumName: " + mServerInfo.mMediumName);
            Log.d(TAG, "[HTCAlbum]["+SCENE_NAME+"][onSendToForeground]: Directories: " + dirlist.size());
        }

        //set default position
        if( mMainView != null) {
            // Offset 0,0,0 and alpha 1 put the film view back at rest and fully opaque, whatever
            // state it was left in.
            mMainView.setPosition(0, 0, 0);
            mMainView.setAlpha(1f);
        }

        if( mAdapter != null) {
            // The adapter gets this scene's handler and SCENE_ID, which is the class object's hash
            // code; setSceneQuality is passed false.
            mAdapter.setSceneQuality( false);
            mAdapter.setHandler(getHandler());
            mAdapter.setSceneType(SCENE_ID);
        }
    }

    /**
     * on bind adapter
     */
    @Override
    public void onBindAdapter() {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onBindAdapter]: ...");
        super.onBindAdapter();

        // The item to open is named by the bundle's DLNA_CONTENT string, and its index in the
        // adapter is where the film view starts. onNotifyUpdateComplete repeats this lookup once,
        // after data arrives.
        String data = mSceneBundle.getString("DLNA_CONTENT");
        int nIndex = mAdapter.getItemIndex(data);
        
        mMainView.setMediaListIHT(mAdapter, nIndex);

        if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onBindAdapter]: nIndex: " + nIndex);

        sendIDLEScrollState(2000);
    }

    /**
     * on unbind adapter
     */
    @Override
    public void onUnbindAdapter() {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onUnbindAdapter]: ...");
        super.onUnbindAdapter();

        // Clearing the media list mirrors setMediaListIHT in onBindAdapter, so the view no longer
        // holds the unbound adapter.
        mMainView.setMediaListIHT(null);
    }

    /**
     * called when scene send to background.<br>
     * <p class="note">
     * Note:<br>
     * 1. hide loading control<br>
     * @param bundle bring data by job params
     */
    @Override
    public void onSendToBackground(android.os.Bundle bundle) {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onSendToBackground]: ...");
        // The loading indicator is hidden before the base class handles the move to background.
        if(mLoadingControl != null)
            mLoadingControl.setVisibility( View.GONE);
        super.onSendToBackground(bundle);
    }


    /**
     * interface -- on refresh<p>
     * <p class="note">
     * Note:<br>
     * 1. get picture from current view index, and refresh it<br>
     */
    public void onRefresh() {
        if(( mAdapter != null) && (mMainView != null)){
            // Only the selected item is refreshed. The update indicator is switched off and page
            // progress on; notifyDataChangedAt turns page progress off again when that item
            // changes.
            int nIndex = mMainView.getSelectedItemPosition();
            mAdapter.refreshSinglePhoto(nIndex);
            onNotifyUpdating(false);
            enablePageProgressLoading(true);
        }
    }

    /**
     * interface -- on details.
     */
    public void onRequestDetails() {
        /*
         * get current index
         */
        DLNAMediumInfo mediumInfo = (DLNAMediumInfo) mAdapter.
                                                    getItem(mMainView.getSelectedItemPosition());

        /*
         * request for specific photo
         */
        mAdapter.onPostMessage(20021,
                                                        mediumInfo, 0);
    }

    /**
     * Reached from onMessage for message 20116; the request before it is posted by
     * onRequestDetails as message 20021 with the selected item. The selected item supplies the
     * thumbnail, and msg.obj supplies the other details.
     */
    public void onShowDetails( android.os.Message msg) {
        Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onShowDetails]: ");
        /*
         * get current index
         */
        DLNAMediumInfo mediumInfo = (DLNAMediumInfo) mAdapter.
                                                    getItem(mMainView.getSelectedItemPosition());
        
        if( mediumInfo == null){
            Log.w( TAG, "[onShowDetails][NG]: mediumInfo = " + mediumInfo );
        } else {

            /*
             * send intent to sense detail activity.
             */
            DLNAContentItemDetails cid = (DLNAContentItemDetails) msg.obj;
            
            // With no details object in the message, the method returns without showing or logging
            // anything.
            if(cid == null){
                return;
            }

            // Fields this source does not provide, such as manufacturer, model and video timing,
            // get the shared unknown marker. Date, resolution, type, status and thumbnail get it
            // too when they are null.
            String szCallerName = DetailDlgParams.VALUE_callername01_UNKNOWN;
            String szSource = DetailDlgParams.VALUE_source02_REMOTE;
            // The path joins the location built in onSendToForeground with the file name, e.g.
            // "/a/b/" and "x.jpg" give "/a/b/x.jpg".
            String szFilePath = mServerInfo.mLocation + cid.getFileName();
            String szMode = DetailDlgParams.VALUE_mode04_IMAGE;
            String szDate = cid.getContentDate()==null?DetailDlgParams.VALUE_date05_UNKNOWN:cid.getContentDate();
            // The size is passed as a decimal string, e.g. 20480 becomes "20480".
            String szSize = Long.toString(cid.getContentSize());
            String szResolution = cid.getContentResolution()==null?DetailDlgParams.VALUE_resolution07_UNKNOWN:cid.getContentResolution();
            String szType = cid.getContentType()==null?DetailDlgParams.VALUE_type08_UNKNOWN:cid.getContentType();
            String szStatus = cid.getContentStatus()==null?DetailDlgParams.VALUE_status09_UNKNOWN:cid.getContentStatus();
            String szManufacture = DetailDlgParams.VALUE_manufacture10_UNKNOWN;
            String szModel = DetailDlgParams.VALUE_model11_UNKNOWN;
            String szDuration = DetailDlgParams.VALUE_duration12_UNKNOWN;
            String szFramerate = DetailDlgParams.VALUE_framerate13_UNKNOWN;
            String szBitrate = DetailDlgParams.VALUE_bitrate14_UNKNOWN;
            String szThumnail = mediumInfo.getThumbnailPath()==null?DetailDlgParams.VALUE_thumbnail15_UNKNOWN:mediumInfo.getThumbnailPath();
            String szFilename = DetailDlgParams.VALUE_filename16_UNKNOWN;
            String szExtra99 = DetailDlgParams.VALUE_extra99_UNKNOWN;
            // After the fallbacks above, every argument is non-null, so CreateExtraParam returns
            // an intent rather than null.
            Intent intent = DetailDlgParams.CreateExtraParam(
                    szCallerName,
                    szSource,
                    szFilePath,
                    szMode,
                    szDate,
                    szSize,
                    szResolution,
                    szType,
                    szStatus,
                    szManufacture,
                    szModel,
                    szDuration,
                    szFramerate,
                    szBitrate,
                    szThumnail,
                    szFilename,
                    szExtra99
                    );
            if( (intent != null) && (mSceneControl != null)) {
                Activity activity = mSceneControl.activityReference();
                if( activity != null) {
                    // startActivity can throw, for example ActivityNotFoundException when no
                    // activity handles the details action. Any exception is logged, and the
                    // details are then not shown.
                    try {
                        activity.startActivity( intent);
                    } catch( Exception e) {
                        Log.w( TAG, "[onShowDetails] exception: " + e);
                    }
                }
            }
        }
    }

    /**
     * Footer back (0) and action bar back (19) call onBack directly, which skips the zoom check in
     * onBackPressed. Refresh (6) is the footer button added in onCreateFooterBar.
     */
    @Override
    public void onControlButtonClick( ControlButton<?> button) {

        if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onControlButtonClick]: " + button.getId());

        switch( button.getId()) {
        case 0:  // footer back
        case 19: // action bar back
            onBack();
            break;
            
        case 6: // refresh
            onRefresh();
            break;
            
        case 17: // more
            // The more button gets a details bubble with ID 11, the same ID the details case
            // handles.
            showMore(button);
            break;

        case 11: // details
            onRequestDetails();
            break;
        }
    }

    private void showMore(ControlButton<?> moreBtn) {
        if (moreBtn != null && mSceneControl != null
                && mSceneControl.activityReference() != null) {
            // Old bubbles are cleared first, so repeated taps never stack a second details entry.
            moreBtn.clearBubble();
            moreBtn.addBubble(11, 0, R.string.footer_bar_details);
        } else {
            Log.e(TAG, "[showMore]can't get context");
        }
    }
    
    @Override
    protected void onScrollStateChanged(int scrollState) {
        // The base scroll handling runs first. The adapter then receives the new state together
        // with the selected index and the value 3.
        super.onScrollStateChange(scrollState);
        if(( mAdapter != null) && (mMainView != null)) {
            int index = mMainView.getSelectedItemPosition();
            if( Constants.DEBUG) Log.d( TAG, "[HTCAlbum]["+SCENE_NAME+"][onScrollStateChanged]:nIndex :"+index);

            mAdapter.setScrollState(scrollState, index, 3);
        }
    }
    
    /**
     * Message 20116 goes to onShowDetails without reaching the base handler, and every other
     * message is passed on. The result is false either way, whatever the base handler returns.
     */
    @Override
    public boolean onMessage(Message msg) {
        switch( msg.what) {
            case 20116: // detailed info of medium is ready
                onShowDetails(msg);
                break;
            default:
                super.onMessage( msg);
                break;
        }

        return false;
    }

    /**
     * Create the footer bar with a refresh button.
     * @return instance of GalleryFooterBar
     */
    @Override
    public GalleryFooterBar onCreateFooterBar( int nLayoutID) {
        Log.d( TAG, "[HtcAlbum]["+SCENE_NAME+"][onCreateFooterBar]  ");

        Context context = mSceneControl.activityReference();
        // The footer holds a single button, ID 6 for refresh, which onControlButtonClick maps to
        // onRefresh.
        GalleryFooterBar cResult = GalleryFooterBar.makeFooter( context, 1);
        cResult.setBackgroundStyleMode( 8);
        cResult.setDividerEnabled( false);
        cResult.addButton( context,
            0,// group view pager
            6,
            R.drawable.icon_btn_updates_dark,
            R.string.refresh);
        
        return cResult;
    };
    
    @Override
    public boolean requestFooterBar() {
        // Always asks for a footer bar, which onCreateFooterBar then supplies.
        return true;
    };

    @Override
    public void onResume() {
        super.onResume();

        // On resume the tile decoder is marked valid again, reversing onPause, and a retry of a
        // failed video is pushed, as in notifyDataSetChanged.
        if(mMainView != null) {
            TileDecoder decoder = mMainView.getTileDecoder();
            if( decoder != null) {
                decoder.setValid(true);
            }
            mMainView.pushRetryCurrentFailVideoEventIHT();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mMainView != null) {
            // While paused, texture maps are purged and the tile decoder is marked invalid before
            // its region decoder is freed. Tile textures are then purged and any zoom is reset, so
            // the scene comes back unzoomed.
            mMainView.purgeTextureMapsForMemory(true);
            TileDecoder decoder = mMainView.getTileDecoder();
            if( decoder != null) {
                decoder.setValid(false);
                decoder.freeBitmapRegionDecoder();
            }
            mMainView.purgeTileTextures();
            if( mMainView.isFullScreenAndZoomed()) {
                mMainView.unzoomCenter();
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newcfg) {
        // The loading control's rules are rebuilt only when a footer container exists. Landscape
        // drops ABOVE (subject 0 removes a rule) and aligns to the parent bottom; portrait places
        // it above the footer and removes the bottom alignment. All of this runs before the base
        // call.
        ControlBarContainer cont = getFooterContainer();
        if( cont != null) {
            int anchorId = cont.getId();
            if( Configuration.ORIENTATION_LANDSCAPE == newcfg.orientation) {
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ABOVE, 0);
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
            }else {
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ABOVE, anchorId);
                mLoadingControl.getLayoutParams().addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }
        super.onConfigurationChanged( newcfg);
    }

    @Override
    protected void onEnterImageIHT(int nPosition) {
        // Applies the same quality check as notifyDataChangedAt when the film view enters an
        // image, so the indicator follows the item shown; quality 1 hides it.
        super.onEnterImageIHT( nPosition);

        //step: check hd.
        AdapterDlnaFullscreen adapter = (AdapterDlnaFullscreen) mAdapter;
        if( adapter == null) {
            return;
        }

        DLNAMediumInfo medium = (DLNAMediumInfo) adapter.getItem(nPosition);
        if( medium == null) {
            return;
        }

        // show loading unless the item is already in original quality (1)
        int quality = medium.getMediaQuality();
        enableLoading( 1 != quality);
    }

    /**
     * There are three outcomes. Enabling shows both the loading control and the control view;
     * disabling while control bars show hides only the loading control; disabling with bars hidden
     * also hides the control view. Without a loading control nothing happens.
     */
    private void enableLoading(boolean isEnable){
        if(mLoadingControl != null){
            mLoadingControl.setVisibility(isEnable ?  View.VISIBLE : View.GONE);
            if(!isEnable && isControlBarShowing()){
                //nothing
            }else{
                showControlView(isEnable);
            }
        }
    }

    @Override
    public void onDMRSelected(String rendererID, String rendererName, int filterType) {
        // Only renderer types that DLNAHelper accepts reach onDMRChanged; the renderer name is not
        // used.
        if( DLNAHelper.isSupportedDLNARenderer(filterType)) {
            onDMRChanged(rendererID);
        }
    }

    /**
     * keep the control view while the loading control is visible
     */
    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        // True when there is no loading control or it is not visible. While loading is visible,
        // the control view stays up even as the bars hide.
        return mLoadingControl == null || mLoadingControl.getVisibility() != View.VISIBLE;
    }

    /**
     * Builds the intent that opens the details view. Each value field has an UNKNOWN constant, all
     * set to the same marker string, for details the caller lacks.
     */
    public static class DetailDlgParams {

        /* CallerName : (Launching App's PackagName) */
        /* Constant Values */
        private static final String VALUE_callername01_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Source : cloud / local / remote */
        /* Constant Values */
        private static final String VALUE_source02_REMOTE = "remote";

        /* FilePath */
        /* User's Input */

        /* Mode : video / image / audio */
        /* Constant Values */
        private static final String VALUE_mode04_IMAGE = "image";

        /* Date : long string */
        /* User's Input or unknown */
        private static final String VALUE_date05_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Size : long string */
        /* User's Input */

        /* Resolution : resx,resy ex: 640,480 */
        /* User's Input or unknown */
        private static final String VALUE_resolution07_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Type : the filename extension */
        /* User's Input or unknown */
        private static final String VALUE_type08_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Status : download/sync/other */
        /* User's Input */
        private static final String VALUE_status09_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Manufacture */
        /* User's Input or unknown */
        private static final String VALUE_manufacture10_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Model */
        /* User's Input or unknown */
        private static final String VALUE_model11_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Duration : video duration */
        /* User's Input or unknown */
        private static final String VALUE_duration12_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Framerate : video frame rate */
        /* User's Input or unknown */
        private static final String VALUE_framerate13_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Bitrate : ex: BR total / Audio / Video */
        /* User's Input or unknown */
        private static final String VALUE_bitrate14_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Thumbnail : thumbnail path */
        /* User's Input or unknown */
        private static final String VALUE_thumbnail15_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Filename : filename */
        /* User's Input or unknown */
        private static final String VALUE_filename16_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        /* Reserved for extension */
        /* User's Input or unknown */
        private static final String VALUE_extra99_UNKNOWN = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";

        private static final String PARAMVERSION = "1"; // the version of the
                                                        // parameters
        private static final String VIEW_INTENT = "android.intent.action.VIEW";
        /**
         * This action replaces the VIEW action in CreateExtraParam, so it is the action the
         * started intent carries.
         */
        private static final String TYPE_INTENT = "com.htc.album.action.LAUNCH_DetailsView";

        /**
         * Extra keys for the details view; each argument of CreateExtraParam is stored under one
         * of them.
         */
        private static final String KEY_PARAMVERSION = "PARAMVERSION";
        private static final String KEY_CALLERNAME = "CALLERNAME";
        private static final String KEY_SOURCE = "SOURCE";
        private static final String KEY_FILEPATH = "FILEPATH";
        private static final String KEY_MODE = "MODE";
        private static final String KEY_DATE = "DATE";
        private static final String KEY_SIZE = "SIZE";
        private static final String KEY_RESOLUTION = "RESOLUTION";
        private static final String KEY_TYPE = "TYPE";
        private static final String KEY_STATUS = "STATUS";
        private static final String KEY_MANUFACTURE = "MANUFACTURE";
        private static final String KEY_MODEL = "MODEL";
        private static final String KEY_DURATION = "DURATION";
        private static final String KEY_FRAMERATE = "FRAMERATE";
        private static final String KEY_BITRATE = "BITRATE";
        private static final String KEY_THUMBNAIL = "THUMBNAIL";
        private static final String KEY_FILENAME = "FILENAME";
        private static final String KEY_EXTRA99 = "EXTRA99";// if this value
                                                            // changes, please
                                                            // change
                                                            // PARAMVERSION
                                                            // also.

        public static Intent CreateExtraParam(String callername01, /*
                                                                     * 一般請使用
                                                                     * CALLERNAME
                                                                     */
                String source02, String filepath03, String mode04, String date05, String size06,
                String resolution07, String type08, String status09, String manufacture10,
                String model11, String duration12, String framerate13, String bitrate14,
                String thumbnail15, String filename16, String extra99) {

            // Any null argument makes the method return null with no intent built. onShowDetails
            // checks for that before starting an activity.
            Intent intent = null;

            // check parameter
            if (callername01 == null || source02 == null || filepath03 == null || mode04 == null
                    || date05 == null || size06 == null || resolution07 == null || type08 == null
                    || status09 == null || manufacture10 == null || model11 == null
                    || duration12 == null || framerate13 == null || bitrate14 == null
                    || thumbnail15 == null || filename16 == null || extra99 == null) {
                return intent;
            }

            intent = new Intent(VIEW_INTENT, null);
            // setAction overwrites the VIEW action given to the constructor, and the constructor's
            // null URI leaves the intent without data.
            intent.setAction(TYPE_INTENT);
            // The parameter version goes in first, ahead of the seventeen values.
            intent.putExtra(KEY_PARAMVERSION, PARAMVERSION);

            intent.putExtra(KEY_CALLERNAME, callername01);
            intent.putExtra(KEY_SOURCE, source02);
            intent.putExtra(KEY_FILEPATH, filepath03);
            intent.putExtra(KEY_MODE, mode04);
            intent.putExtra(KEY_DATE, date05);
            intent.putExtra(KEY_SIZE, size06);
            intent.putExtra(KEY_RESOLUTION, resolution07);
            intent.putExtra(KEY_TYPE, type08);
            intent.putExtra(KEY_STATUS, status09);
            intent.putExtra(KEY_MANUFACTURE, manufacture10);
            intent.putExtra(KEY_MODEL, model11);
            intent.putExtra(KEY_DURATION, duration12);
            intent.putExtra(KEY_FRAMERATE, framerate13);
            intent.putExtra(KEY_BITRATE, bitrate14);
            intent.putExtra(KEY_THUMBNAIL, thumbnail15);
            intent.putExtra(KEY_FILENAME, filename16);

            intent.putExtra(KEY_EXTRA99, extra99);

            // Every intent also carries "fullscreen" set to true, which no argument controls.
            intent.putExtra("fullscreen", true);
            return intent;
        }

    }
}
