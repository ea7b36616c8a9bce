/*
 * Shows an error screen in the album when local media cannot be listed, and leaves it for the
 * folder scene once storage is ready again. onCreateScene builds an ErrorViewManager and
 * onNewAdapter builds and loads an AdapterLocalError. onSendToForeground attaches the view, sets
 * its message and turns the adapter observer on; onSendToBackground reverses that, and
 * onLeaveScene destroys the view. Refreshes reach onHandleRefreshAdapter, which checks storage
 * readiness and either opens SceneLocalFolder2D or re-enters this scene. The same actions (search,
 * show/hide albums, media server, cloud) are offered through the options menu, or, under the China
 * Sense customization, through a footer "more" button whose bubbles use the same item ids.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.ErrorMsgProvider;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.helper.ErrorViewManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

/**
 * Scene whose root is a plain View (the error view) and whose adapter is AdapterLocalError.
 */
public class SceneLocalError extends SceneLocalBase2DwithZoePlayer<View, AdapterLocalError> {

    /**
     * Created in onCreateScene and destroyed and nulled in onLeaveScene, so every later use checks
     * it for null first.
     */
    protected ErrorViewManager mErrorViewManager = null;

    /**
     * Holds the action string of the most recent media connect or disconnect broadcast received
     * while mSceneControl was set.
     */
    private String mMediaAction = null;

    @Override
    public String sceneIdentity() {
        // This same string is also compared in onActivityResult before jumping to the folder
        // scene.
        return "SceneLocalError";
    }

    @Override
    public String adapterIdentity() {
        return AdapterLocalError.class.getSimpleName();
    }

    /**
     * Builds the error view against the hosting activity and initializes it before returning;
     * onCreateScene keeps the result and returns it as the scene root.
     */
    protected ErrorViewManager createErrorView() {
        Activity activity = mSceneControl.activityReference();
        ErrorViewManager errorView = new ErrorViewManager(activity);
        errorView.initialize(activity);
        return errorView;
    }

    @Override
    public View onCreateScene() {
        Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onCreateScene]: ");
        // Kept in the field so the foreground, background and leave callbacks attach, detach and
        // destroy this same instance.
        mErrorViewManager = createErrorView();
        return mErrorViewManager;
    }

	@Override
	public void onEnterScene(Bundle pEnterBundle) {
		super.onEnterScene(pEnterBundle);
		
		// With this customization the scene asks for a footer bar (see requestFooterBar) and
		// leaves the menu empty, so the control bars are invalidated on entry.
		if(CustFeatureItem.enableChinaSenseCustomization()) {
			invalidateControlBars();
		}
	}

    @Override
    public void onNewAdapter(Bundle pSceneBundle) {
        super.onNewAdapter(pSceneBundle);
        
        Activity activity = mSceneControl.activityReference();
        // Service type 31 and media type 1023 come from the protected getters, so a subclass can
        // change them without touching this method.
        mAdapter = new AdapterLocalError(
                activity, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
        // Observer notification and the refresh listener are set before onLoadData so changes seen
        // during loading can route into the refresh path.
        mAdapter.enableObserverNotify();
        mAdapter.setRefreshAdapterListener(getRefreshAdapterListener());
        mAdapter.onLoadData();
        // The adapter is handed to the scene control only after it has started loading.
        mSceneControl.setNewAdapter(this, mAdapter);
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        // A "scenelocalerror_db_dirty" flag in the entry bundle starts a refresh as soon as the
        // adapter is bound; a null bundle or a missing flag skips it.
        if (mSceneBundle != null && mSceneBundle.getBoolean("scenelocalerror_db_dirty")) {
            onStartRefreshAdapter(4, true, 0);
        }
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // Back is delegated to the activity's own handling, and true reports the press as
        // consumed.
        mSceneControl.activityReference().onBackPressed();
        return true;
    }

    @Override
    public String onUpdateActionBarTitle() {
        ISunnyActionBar bar = actionBar();
        String actionBarTitle = "";
        // The collections title is shown only when a drawer is enabled; otherwise the title is the
        // empty string.
        if (bar != null && true == bar.isDrawerEnabled()) {
            Activity activity = mSceneControl.activityReference();
            actionBarTitle = activity.getResources().getString(R.string.collections_view_title);
        }
        return actionBarTitle;
    }
    /**
     * Picks the collection view from the scene that led here: "SceneLocalFolder2D" gives FOLDERS,
     * any other non-null name gives TIMELINE, and a missing bundle or key falls back to the app's
     * default collection.
     */
    protected CustAlbumCollection.ALBUM_COLLECTION getCurrentView(){
        if(mSceneBundle != null){
            String currentScene = mSceneBundle.getString("scenelocalerror_previous_scene");
            if(currentScene != null){
                if("SceneLocalFolder2D".equals(currentScene)){
                    return CustAlbumCollection.ALBUM_COLLECTION.FOLDERS;
                }else{
                    return CustAlbumCollection.ALBUM_COLLECTION.TIMELINE;
                }
            }
        }
        
        Activity activity = mSceneControl.activityReference();
		return CustAlbumCollection.getDefaultAlbumCollection(activity.getApplicationContext());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared on every call so items are rebuilt from scratch and never duplicated.
        menu.clear();

        if(CustFeatureItem.enableChinaSenseCustomization()) {
        	// Under the China Sense customization the menu stays empty but is still reported as
        	// shown; its actions live in the footer "more" button.
        	return true;
        }
        
        boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady();
        // While any storage is not ready no menu is shown at all.
        if (false == bIsStorageReady) {
            Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]: exits 1 ");
            return false;
        }
        Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]... ");
        // Picker mode, read from the launch intent, gets no menu either.
        if (true == mSceneControl.activityIntent().getBooleanExtra("in_pickermode", false)) {
            Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onPrepareOptionsMenu]: picker mode skip...");
            return false;
        }
        
		Activity activity = mSceneControl.activityReference();

			CustAlbumCollection.ALBUM_COLLECTION cur_view = getCurrentView();
			// Show/hide albums only applies to the folders view, matching the bubble rule in
			// showMoreButton.
			if(cur_view == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS){
				menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
			}

			// The media server item needs DLNA enabled and internal storage not in an error state.
			if (CustFeatureItem.isDisableDLNA(activity) == false && false == DeviceStorageManager.isInternalStorageStateError()) {
				//Add DMS item
				menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
			}

        if(CustFeatureItem.isVZWSku()){
            Drawable ic_vzw_cloud = CustFeatureItem.getVZWCloudIcon(activity);
            // The cloud item is added only when the customization supplies an icon; id 15 is the
            // one onOptionsItemSelected dispatches to launchVZWCloud.
            if(ic_vzw_cloud != null){
	            // 15: VZW cloud item
	            MenuItem item = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
	            item.setIcon(ic_vzw_cloud);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

			{
				// 99: search item
				MenuItem item = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
				item.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
        // Reaching here means the menu was built, so it is shown.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = mSceneControl.activityReference();
        if (null != activity) {
            if(Constants.DEBUG) {
                    Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onOptionsItemSelected]: " + item.getItemId());
            }
			// Ids are compared against the same values used in onPrepareOptionsMenu and in the
			// footer bubbles.
			final int nItemId = item.getItemId();
			if(CommonLocalMenuID.SHOW_HIDE_ALBUMS == nItemId) {
				Intent intent = new Intent();
				intent.setClass(activity, CollectionSelectorActivity.class);
				CustAlbumCollection.ALBUM_COLLECTION cur_view = getCurrentView();
				// In the folders view bExcludeNonPhysicalAlbums is true, so the extra sent is
				// false; in any other view the extra is true.
				boolean bExcludeNonPhysicalAlbums = (cur_view == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS) ? true:false;
				intent.putExtra("key_exclude_non_physical_albums", !bExcludeNonPhysicalAlbums);
				try {
					// Request code 5025 is the one onActivityResult waits for; a failure to start
					// the activity is logged and the selection is dropped.
					activity.startActivityForResult(intent, 5025);
				} catch (Exception e) {
					Log.w("SceneLocalError", "[onOptionsItemSelected] exception: " + e);
				}
			}else if (99 == nItemId) {
				AlbumLauncher.gotoSearch(activity);
			} else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == nItemId) {
				launchDMS(activity);
			} else if (15 == nItemId) {
				AlbumLauncher.launchVZWCloud(activity);
			} else if (100 == nItemId) {
				AlbumLauncher.launchMapView(activity);
			} 
        }
        // Every item, handled or not, returns false to the caller.
        return false;

    }

    @Override
    public void onSendToForeground(Bundle pSceneBundle) {
        Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onSendToForeground]: ");

        super.onSendToForeground(pSceneBundle);

        // The error view is attached only when the scene control is itself a ViewGroup.
        if (null != mErrorViewManager && mSceneControl instanceof ViewGroup) {
            mErrorViewManager.attachTo((ViewGroup) mSceneControl);
        }

        // Refreshes both the menu and the error text on each return to the foreground.
        onUpdateErrorView();
        
        Activity activity = mSceneControl.activityReference();
        // Data source updating stays off while the error is shown; onBroadcastMediaConnected turns
        // it back on.
        if(activity instanceof IDataSourceSwitchHost) {
        	((IDataSourceSwitchHost)activity).enableDataSourceUpdating(false);
        } 
        
        // mAdapter must already exist from onNewAdapter, as it is used without a null check.
        mAdapter.setEnableObserver(true);
    }

    @Override
    public void onSendToBackground(Bundle pSceneBundle) {
    	if(Constants.DEBUG) {
            Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onSendToBackground]: ");
    	}

        if (null != mErrorViewManager) {
            mErrorViewManager.detach();
        }

        // Observer is turned off before the base class handles the background transition.
        mAdapter.setEnableObserver(false);
        
        super.onSendToBackground(pSceneBundle);
    }

    @Override
    public void onLeaveScene() {
    	if(Constants.DEBUG) {
            Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onLeaveScene]: ");
    	}

        if (null != mErrorViewManager) {
            // Destroyed and nulled so the null checks in later callbacks skip it.
            mErrorViewManager.onDestroy();
            mErrorViewManager = null;
        }

        super.onLeaveScene();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5025:
                // The jump happens only on RESULT_OK; a subclass that overrides sceneIdentity with
                // a different name skips it.
                if (Activity.RESULT_OK == resultCode && null != mSceneControl && "SceneLocalError".equals(sceneIdentity())) {
                	Bundle arg = new Bundle();
                	arg.putBoolean("disable_load_cache", true);
                    if (null != data) {
                        Bundle retData = data.getExtras();
                        if (null != retData) {
                        	// Returned extras are copied after disable_load_cache, so a returned
                        	// key with that name replaces the true set above.
                        	arg.putAll(retData);
                        }
                    }
					mSceneControl.gotoScene(arg,"SceneLocalFolder2D",true);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        super.onPrepareAnimation(nAnimState);

        // For animation states 2 and 3 the error view is hidden; the method returns false in every
        // case.
        if (3 == nAnimState || 2 == nAnimState) {
            if (null != mErrorViewManager) {
                mErrorViewManager.setVisibility(View.GONE);
            }
        }

        return false;
    }

    @Override
    public void onAnimationEnd(int nAnimState) {
        super.onAnimationEnd(nAnimState);

        ISunnyActionBar bar = actionBar();
        // After any animation a hidden action bar is made visible again.
        if (null != bar && View.GONE == bar.getVisibility()) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBroadcastMediaConnected(Context pContext, Intent pIntent) {
        if (null != mSceneControl) {
            Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onBroadcastMediaConnected]");
            Activity activity = mSceneControl.activityReference();
            if(activity instanceof IDataSourceSwitchHost) {
            	((IDataSourceSwitchHost)activity).enableDataSourceUpdating(true);
            }
            // Connect enables data source updating and returns false, while disconnect below
            // disables it and returns true.
            mMediaAction = pIntent.getAction();
        }
        return false;
    }

    @Override
    public boolean onBroadcastMediaDisconnected(Context pContext, Intent pIntent) {
        if (null != mSceneControl) {
            Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onBroadcastMediaDisconnected]");
            Activity activity = mSceneControl.activityReference();
            if(activity instanceof IDataSourceSwitchHost) {
            	((IDataSourceSwitchHost)activity).enableDataSourceUpdating(false);
            }
            mMediaAction = pIntent.getAction();
        }
        return true;
    }

    @Override
    public void onImageRotated(Bundle pResultBundle) {
    }

    @Override
    public void onCollectionItemsRemoved(Bundle data) {
    }

    public void onUpdateErrorView() {
        Log.d("SceneLocalError", "[HTCAlbum][SceneLocalError][onUpdateErrorView]");

        // Invalidating the menu makes onPrepareOptionsMenu run again against the current storage
        // state.
        mSceneControl.invalidateOptionsMenu();

        int fakeType = 1023;
        // The message comes from ErrorMsgProvider for the fixed type 1023, the same value
        // getAdapterMediaType returns.
        ErrorMsgProvider.ErrorMsg errMsg = ErrorMsgProvider.getErrorState(mSceneControl.activityReference(), fakeType, true);
         

        if (null != mErrorViewManager) {
            mErrorViewManager.setErrorText(mSceneControl.activityReference(), errMsg.getMsg());
        }

    }

    @Override
    protected boolean onHandleRefreshAdapter(boolean bForceUpdate, Bundle pResultBundle) {

        ISceneDisplayControl pSceneControl = mSceneControl;
        Activity activity = null;
        if (null == pSceneControl) {
            return false;
        }
        // A non-forced refresh is skipped once activityLifeCycle reports 4 or more; a forced one
        // always continues.
        if (false == bForceUpdate && 4 <= pSceneControl.activityLifeCycle()) {
            Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onHandleRefreshAdapter]: skip 1: " + sceneIdentity());
            return false;
        }

        if (null == mAdapter) {
            return false;
        }

        // Refreshing stops and the observer is silenced before the collection manager is marked
        // dirty, so it reloads on next use.
        onStopRefreshAdapter();
        mAdapter.setEnableObserver(false);    // disable adapter observer before getContentResolver
        
        CollectionManager<? extends AlbumCollection> collectionManager = getFragmentCollectionManager();
        if(collectionManager != null){
        	collectionManager.setDirty();
        }
        
        activity = mSceneControl.activityReference();
        activity.getContentResolver();
        boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady();

        // Ready storage opens SceneLocalFolder2D through startOpeningScene; otherwise this scene
        // is entered again by its class name.
        if(bIsStorageReady){
            startOpeningScene(null);
        }else{
        	mSceneControl.gotoScene(null, SceneLocalError.class.getSimpleName(), true);
        }

        Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][onHandleRefreshAdapter]: " + bIsStorageReady);
        // Returns true whenever the refresh gets past the early checks, whichever scene it went
        // to.
        return true;
    }

    protected int getAdapterServiceType() {
        return 31;
    }

    protected int getAdapterMediaType(){
    	return 1023;
    }

    /**
     * pIntent is not read; the scene always goes to SceneLocalFolder2D with "disable_load_cache"
     * set to true, as onActivityResult does.
     */
    protected void startOpeningScene(Intent pIntent) {
        if (null == mSceneControl) {
            Log.w("SceneLocalError", "[HTCAlbum][SceneLocalError][startOpeningScene]: mSceneControl is null");
            return;
        }
        
        Bundle arg = new Bundle();
        arg.putBoolean("disable_load_cache", true);
		mSceneControl.gotoScene(arg,"SceneLocalFolder2D", true);
    }

    @Override
    public boolean requestFooterBar() {
    	// The footer bar is requested only under the China Sense customization, the same case in
    	// which the menu stays empty.
    	if(CustFeatureItem.enableChinaSenseCustomization()) {
    		return true;
    	}
    	
        return false;
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar footerbar) {
    	if(footerbar == null) {
    		Log.d("SceneLocalError", "[SceneLocalError][onRefreshFooterBar]: footer is null");
    		return;
    	}
    	
    	if(mSceneControl ==  null || mSceneControl.activityReference() == null) {
    		Log.d("SceneLocalError", "[SceneLocalError][onRefreshFooterBar]: SceneControl or Activity null");
    		return;
    	}
    	
    	// Existing views and buttons are removed first so each refresh builds the bar from empty.
    	footerbar.getRootView().removeAllViews();
    	footerbar.clear();
    	footerbar.setDividerEnabled(false);
    	
        final ContextThemeWrapper themeContext = mSceneControl.activityReference();
        // Button id 17 is the one onControlButtonClick routes to showMoreButton.
        if(true == CustFeatureItem.enableChinaSenseCustomization()) {
        	// 17: "more" button
        	footerbar.addButton(themeContext, 0, 17, R.drawable.icon_btn_menu_light, R.string.footer_bar_more);
        }
    }

    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (null == mSceneControl) {
            Log.w("SceneLocalError", "[HTCAlbum][TimelineErrorScene][onControlButtonClick] mSceneControl is null...");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.w("SceneLocalError", "[HTCAlbum][TimelineErrorScene][onControlButtonClick] activity is null...");
            return;
        }
        // Bubble ids mirror the menu ids, but show/hide albums here sends no exclude extra, and
        // 201 acts only while ShowMe is installed; otherwise it falls through to the base class.
        if(CustFeatureItem.enableChinaSenseCustomization()) {
        	int resId = button.getId();
        	if (17 == resId) {
        		showMoreButton(button);    	
        	} else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == resId) {
    			Intent intent = new Intent();
    			intent.setClass(activity, CollectionSelectorActivity.class);
    			try {
    				activity.startActivityForResult(intent, 5025);
    			} catch (Exception e) {
    				Log.w("SceneLocalError", "[onOptionsItemSelected] exception: " + e);
    			}
    		} else if (99 == resId) {
    			AlbumLauncher.gotoSearch(activity);
    		} else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == resId) {
    			launchDMS(activity);
    		} else if (15 == resId) {
    			AlbumLauncher.launchVZWCloud(activity);
    		} else if (100 == resId) {
    			AlbumLauncher.launchMapView(activity);
    		} else if (201 == button.getId() && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())){
    			AlbumLauncher.gotoShowMe(activity);
    		} else {
        		super.onControlButtonClick(button);
        	}
        } else {
    		super.onControlButtonClick(button);
        }
    }
    /**
     * Rebuilds the "more" bubbles: search always, show/hide albums only in the folders view, the
     * media server under the same conditions as the menu, and help (201) when ShowMe is installed;
     * a click on any bubble comes back through onControlButtonClick by its id.
     */
    protected void showMoreButton(ControlButton<?> button) {
        if(button == null || mSceneControl == null|| mSceneControl.activityReference() == null) {
        	Log.e("SceneLocalError", "[showMore]can't get context");
        	return;
        }
        
        button.clearBubble();
	
		button.addBubble(99, 0, R.string.gallery_actionbar_search_hint);
 				
		Activity activity = mSceneControl.activityReference();

		CustAlbumCollection.ALBUM_COLLECTION cur_view = getCurrentView();
		if (cur_view == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS) {
			button.addBubble(CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
		}

		if (CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) == false && false == DeviceStorageManager.isInternalStorageStateError()) {
			// Add DMS item
			button.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
		}

		if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
			// 201: help item
			button.addBubble(201, 0, R.string.landing_page_help);
		} 

    }
}
