/*
 * Shows a paged grid of the items in one DLNA server folder and drives an AdapterDlnaGridview
 * through the scene lifecycle. onNewAdapter creates and loads the adapter. onStart and
 * onSendToForeground bind the DLNA service or resume browsing, and onPause, onStop and
 * onSendToBackground cancel pending requests, with onStop and onSendToBackground also unbinding.
 * onEnterScene fills mServerInfo from the entry bundle, and the title, request cancelling and
 * video launch all read it. Taps on page items browse the previous or next page, and taps on media
 * items open an image viewer or a video player. Back relaunches ActivityMainExpandBrowser with the
 * current directory chain so it can restore its state.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GalleryActivityDlnaCaller;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

import java.util.ArrayList;

public class SceneDlnaGridview2D extends SceneDlnaGridviewBase2D{
	/**
	 * Built from the class hash code, so every instance in a process gets the same value;
	 * onSendToForeground hands it to the adapter as the scene type.
	 */
	private final int SCENE_ID = SceneDlnaGridview2D.class.hashCode();
	/**
	 * Set true on construction, onStart and onResume, and false on onPause and onStop.
	 * onScrollStateChanged is its only reader and uses it to stop pushing scroll positions to the
	 * adapter while the activity is hidden.
	 */
	private boolean bContainerActivityForeground;

	public SceneDlnaGridview2D(HtcTvDisplayHelper.HtcTvDisplayListener tvListener) {
		super();
		bContainerActivityForeground = true;

		mTVDisplayListener = tvListener;
	}
	
	@Override
	public void onNotifyUpdating(boolean bIsLoading) {
		Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onNotifyUpdating] bIsLoading:" + bIsLoading);
		super.onNotifyUpdating(bIsLoading);
		// The page progress indicator is forced off after every update notification; refreshFolder
		// is the only place that turns it back on.
		enablePageProgressLoading(false);
	}
	
	@Override
	public void onNotifyUpdateComplete() {
		Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onNotifyUpdateComplete]");
		super.onNotifyUpdateComplete();
		enablePageProgressLoading(false);
	}
	
	@Override
	public void onNewAdapter(Bundle bud) {
		Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onNewAdapter][DLNAFlow]: ...");
		super.onNewAdapter(bud);
		
		// A new adapter replaces any previous one on each call. The scene registers for
		// data-change notifications before the bundle is set and loading starts, so it receives
		// the first updates.
		mAdapter = new AdapterDlnaGridview(mSceneControl.activityReference());
		mAdapter.addSceneDataChangeNotify(this);
		mAdapter.setDataBundle(bud);
		mAdapter.onLoadData();
	}
	
	@Override
	public String sceneIdentity() {
		return "SceneDlnaGridview2D";
	}
	
	@Override
	public String adapterIdentity() {
		return "AdapterDlnaMediumItem";
	}
	
    @Override
    public void onSendToForeground(Bundle bud) {
    	Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onSendToForeground]: ...");
		super.onSendToForeground(bud);

		// If the service is already bound, browsing continues downward; otherwise binding starts
		// it. An idle scroll state is then scheduled with delay argument 1000 so visible
		// thumbnails get requested.
		if(mAdapter != null){
			mAdapter.setSceneQuality(true);
			mAdapter.setHandler(this.getHandler());
			mAdapter.setSceneType(SCENE_ID);
			if(mAdapter.isServiceActive()){
				((AdapterDlnaGridview)mAdapter).continueBrowseDown();
			}
			else{
				mAdapter.bindDLNAService();
			}
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onSendToForeground][DLNAFlow]: trigger refresh...");
			sendIDLEScrollState(1000);
		}
    }
    
    @Override
    public void onStart() {
    	Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onStart][DLNAFlow]:start...");
    	super.onStart();
    	bContainerActivityForeground = true;
    	// Binding here pairs with the unbind in onStop.
    	if(mAdapter != null){
	    	mAdapter.bindDLNAService();
    	}
    }
    
    @Override
    public void onResume() {
    	Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onResume][DLNAFlow]:resume...");
    	super.onResume();
    	bContainerActivityForeground = true;
		sendIDLEScrollState(1000);
		if(mAdapter.isServiceActive()){
    		((AdapterDlnaGridview)mAdapter).continueBrowseDown();
    	}
    }
    
    @Override
    public void onPause() {
    	Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onPause][DLNAFlow]:pause...");
    	super.onPause();
    	bContainerActivityForeground = false;
    	// Pending thumbnail and browse requests are dropped so nothing keeps loading while paused.
    	cancelAllRequestingContent();
    }

    @Override
    public void onStop() {
    	Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onStop][DLNAFlow]:stop...");
    	super.onStop();
    	bContainerActivityForeground = false;
    	cancelAllRequestingContent();
    	if(mAdapter != null){
	    	mAdapter.unBindDLNAService();
    	}
    }

    @Override
    public void onEnterScene(Bundle bud) {
    	Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onEnterScene][DLNAFlow]");
    	super.onEnterScene(bud);
    	if (bud != null) {
    		// Expected layout: element 0 holds a directory index as a string, and each directory
    		// takes four slots starting at 1. With index "2", the medium ID is read from 2*4+1 = 9
    		// and the name from 10. The list must be present and hold at least nIndex*4+3 entries.
    		ArrayList arrDir = bud.getParcelableArrayList("directory_info");
    		// An existing mServerInfo is reused and its fields are overwritten.
    		if(mServerInfo == null){
    			mServerInfo = new DLNAServerInfo();
    		}
    		mServerInfo.mID = bud.getString("server_id");
    		mServerInfo.mName = bud.getString("server_name");
    		int nIndex = Integer.parseInt((String) arrDir.get(0));
    		mServerInfo.mMediumID = (String) arrDir.get(nIndex * 4 + 1);
    		mServerInfo.mMediumName = (String) arrDir.get(nIndex * 4 + 2);
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onEnterScene]: Directories: " + arrDir.size());
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onEnterScene]: " + mServerInfo.mName);
    	}
    }
    
	@Override
    public ISceneAnimation onCreateSceneAnimation() {
		return null;
	}
	
	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		Bundle ret = super.onCreateAnimation(nAnimState);
		
		// No scene animation is created (onCreateSceneAnimation returns null), so the control is
		// told at once that the animation is ready.
		if (mSceneControl != null) {
			mSceneControl.onNotifyAnimationReady();
		}
		
		return ret;
	}

	@Override
	public String onUpdateActionBarTitle() {
		// Stays null until onEnterScene has filled mServerInfo.
		return ((mServerInfo == null) ? null : mServerInfo.mMediumName);
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		return "";
	}

	@Override
	public boolean onEnableActionBarBackButton() {
		return true;
	}
	@Override
	public boolean onActionBackPressedOverride() {
		onBackPressed();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared so refresh is its only item; onOptionsItemSelected matches the same
		// Menu.FIRST+5 id.
		menu.clear();
		Activity aty = mSceneControl.activityReference();
		aty.getApplicationContext();

		menu.add(Menu.NONE, Menu.FIRST+5, Menu.NONE, R.string.refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case Menu.FIRST+5:
			refreshFolder();
			break;
		default:
			break;
		}
		// Every selection is reported as consumed, including ids other than refresh.
		return true;
	}

	@Override
    public void onBindAdapter() {
		Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onBindAdapter][DLNAFlow]: ...");
		super.onBindAdapter();
		((IViewHook)mMainView).setAdapter(mAdapter);
		mMainView.setOnLayoutScrollListener(new GridView2DScrollListener());
		trigger2DDecode();
		invalidateControlBars();
		sendIDLEScrollState(2000);
    }
    
	@Override
	public void onUnbindAdapter() {
		Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onUnbindAdapter]: ...");
		// Listeners and adapter are detached before the base unbind runs.
		mMainView.setOnLayoutScrollListener(null);
		mMainView.setAdapter(null);
		super.onUnbindAdapter();
		mMainView.setOnScrollListener(null);
	}
	
    @Override
    public void onSendToBackground(Bundle bud){
    	Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onSendToBackground]: ...");
		super.onSendToBackground(bud);
		cancelAllRequestingContent();
    	if(mAdapter != null){
    		mAdapter.unBindDLNAService();
    	}
    }
    
    @Override
    public void onControlButtonClick(ControlButton<?> button) {
    	if (Constants.DEBUG) {
    		Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onControlButtonClick]: " + button.getId());
    	}
    	
    	// Ids 0 and 19 both go back, 6 refreshes the folder, and 17 only clears the button's
    	// bubble through showMore.
    	switch (button.getId()) {
    	case 0:
    	case 19:
    		onBackPressed();
    		break;
    	case 6:
    		refreshFolder();
    		break;
        case 17:
            showMore(button);
        	break;
        default:
        	break;
        }
    }
    
    /**
     * Asks the adapter to reload the folder, then shows the loading page. onNotifyUpdating turns
     * progress off, so the enable call has to come after it. The adapter is then flagged for
     * invalidation.
     */
    private void refreshFolder() {
    	if (mAdapter != null) {
    		mAdapter.refreshFolder();
    		
    		// Prepare and show loading page for user.
			onNotifyUpdating(false);
			enablePageProgressLoading(true);
			// Manual to refresh!
			((AdapterDlnaGridview) mAdapter).setInvalidateAdapter(true);
    	}
    }
    
    private void showMore(ControlButton<?> moreBtn) {
    	if (moreBtn == null || (mSceneControl == null || mSceneControl.activityReference() == null)) {
    		Log.e("SceneDlnaGridview2D", "[showMore]can't get context");
    		return;
    	}
        
        moreBtn.clearBubble();
    }
    
    @Override
    protected void onScrollStateChanged(int scrollState) {
    	super.onScrollStateChanged(scrollState);
    	
    	// The visible count is last minus first plus one: first 10 and last 24 give 15 items.
    	if(null!=mAdapter && null!=mMainView) {
    		if (bContainerActivityForeground) {
    			if (Constants.DEBUG) {
    				Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onScrollStateChange]:" + scrollState);
    			}
    			
				mAdapter.setScrollState(
						scrollState,
						mMainView.getFirstVisiblePosition(),
						(mMainView.getLastVisiblePosition() - mMainView.getFirstVisiblePosition()) + 1);
    		} else {
    			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onScrollStateChagne]: scene activity is push to background");
    		}
    		
    	}
    }
    
	@Override
	protected void onItemSelected(int nIndex) {
		// A null item is only logged. Items that are neither page info nor medium info are
		// ignored.
		IMediaData objItem = mAdapter.getItem(nIndex);
		if(objItem == null){
			Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemSelected]:" + nIndex);
		}
		else if(objItem instanceof DLNAPageInfo){
			onItemClickPageInfo((DLNAPageInfo)objItem);
		}
		else if(objItem instanceof DLNAMediumInfo){
			onItemClickMediumInfo(nIndex, (DLNAMediumInfo)objItem);
		}
	}
	
	/**
	 * A tap is ignored while the page item is intermediate or the adapter's load-more flag is set.
	 * Otherwise the flag is set before paging, and cancelAllRequestingContent clears it. Direction
	 * -1 pages up and 1 pages down.
	 */
	public void onItemClickPageInfo(DLNAPageInfo pageInfo){
		if (true == pageInfo.getIntermediate()) {
			Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: already loading...");
			return;
		}
		AdapterDlnaGridview item = null;
		if(null != mAdapter){
			item = (AdapterDlnaGridview)mAdapter;
		}
		if(null != item){
			if(item.getLoadMoreState()){
				Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: request loading processing...");
				return;
			}
			item.setLoadMoreState(true);
		}
		if(-1 == pageInfo.getDirection()){
			onPageUp();
			Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: start loading up...");
		}
		else if(1 == pageInfo.getDirection()){
			onPageDown();
			Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: start loading down...");
		}
		else{
			Log.w("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: page direction wrong...");
		}
	}
	
	/**
	 * Media of any other type are not opened.
	 */
	public void onItemClickMediumInfo(int nIndex, DLNAMediumInfo mediumInfo){
		if (Constants.DEBUG) {
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onItemClickPageInfo]: " + mediumInfo.mType);
		}
		// "2" is a picture, "4" a video.
		if("2".equals(mediumInfo.mType) || "4".equals(mediumInfo.mType)){
			onGoToActivityView(nIndex, mediumInfo);
		}
	}

	@Override
	protected boolean forcedFinishSelfWhenDMRChanged() {
		return false;
	}
	
	protected void onGoToActivityView(int nIndex, DLNAMediumInfo mediumInfo){
		if (Constants.DEBUG) {
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][onGoToActivityView]: " + mediumInfo.mType);
		}

		// While DLNA playback is running, the tap goes to onDMRChanged with the running DMR
		// instead of opening a viewer.
		Context objContext = mSceneControl.activityReference().getApplicationContext();
		if(DLNAHelper.isDLNAPlaying(objContext)){
			String strDMR = DLNAHelper.getRunningDMR(objContext);
			onDMRChanged(strDMR,nIndex);
		}
		else{
			if(null != mAdapter){
				// Nothing opens unless the adapter has directory info; the medium type then picks
				// the image or the video path.
				DLNADirectoryInfo objDirectory = (DLNADirectoryInfo)mAdapter.getDirectoryInfo();
				if(null != objDirectory){
					DLNAServiceDirectory objServiceDIR = (DLNAServiceDirectory)mAdapter.getServiceDirectory();
					if("2".equals(mediumInfo.mType)){
						onGoToViewImage(nIndex, objDirectory, objServiceDIR, mediumInfo);
					}
					else if("4".equals(mediumInfo.mType)){
						onGoToViewVideo(nIndex, objDirectory, objServiceDIR, mediumInfo);
					}
				}
			}
		}
    }
	
	public void onGoToViewImage(int nIndex, DLNADirectoryInfo objDirectory, DLNAServiceDirectory objServiceDIR, DLNAMediumInfo mediumInfo){
		// Requests are cancelled before handing off to the gallery viewer with the scene bundle,
		// service directory, directory and medium.
		cancelAllRequestingContent();
		GalleryActivityDlnaCaller.navigateTo(mSceneControl.activityReference(),mSceneBundle, objServiceDIR, objDirectory, mediumInfo, true);
	}
	
	public void onGoToViewVideo(int nIndex, DLNADirectoryInfo objDirectory, DLNAServiceDirectory objServiceDIR, DLNAMediumInfo mediumInfo) {
		// The directory chain is exported both as a list and as a string URI for "location". A
		// null service directory passes null to the exporter.
		ArrayList<Object> arrDirectories = null;
		if(null != objServiceDIR){
			arrDirectories = objServiceDIR.exportDirectories();
		}
		String strDirectoryTree = DLNAServiceDirectory.exportDirectoriesToStringURI(arrDirectories);
		
		// Cancel all pending requests.
		cancelAllRequestingContent();

		// Package DLNA server information and directories.
		Bundle bunBrowse = new Bundle();
		// mServerInfo must be non-null here, which holds once onEnterScene has run with a bundle.
		bunBrowse.putString("key_bucket_id", mServerInfo.mID);
		bunBrowse.putString("key_folder_name", mServerInfo.mName);
		bunBrowse.putString("location", strDirectoryTree);
		bunBrowse.putParcelableArrayList("directory_info", (ArrayList) arrDirectories);
		
		// Trigger to launch the video player.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediumInfo.mUri));
		try {
			if (Constants.DEBUG) {
				Log.d("SceneDlnaGridview2D", "Launch Video Player " + mediumInfo.mUri);
			}

			intent.setClassName("com.htc.video", "com.htc.video.ViewVideo");
			// setDataAndType replaces the data set by the constructor and fixes the MIME type as
			// "video/3gpp".
			intent.setDataAndType(Uri.parse(mediumInfo.mUri), "video/3gpp");
			intent.putExtra("landscape", true);
			intent.putExtra("launcher", 0);
			intent.putExtra("DLNA_SERVER", mServerInfo.mID);
			intent.putExtra("DLNA_CONTENT", mediumInfo.mID);
			intent.putExtra("DLNA_CONTENT_TITLE", mediumInfo.mName);
			intent.putExtra("DLNA_CONTAINER", objDirectory.getID());
			intent.putExtra("Extras", bunBrowse);
			intent.putExtra("dmc_mode",  1);
			
			Log.i("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D][LaunchVideo]:" + mediumInfo.mName);
			// Started with request code 0. Any exception while building or starting the intent is
			// logged and the launch is dropped.
			mSceneControl.activityReference().startActivityForResult(intent, 0);
		} catch (Exception ex) {
			Log.w("SceneDlnaGridview2D", "Launch Video Player failed " + ex);
		}
	}
	
	@Override
    public GalleryFooterBar onCreateFooterBar(int nLayoutID) {
		// The scene has no footer bar.
		return null;
	}
	@Override
	public boolean requestFooterBar(){
		return false;
	}
	
	/**
	 * Requests the previous page and flags the adapter so the grid is rebuilt; onPageDown does the
	 * same for the next page.
	 */
	public void onPageUp(){
		if(null != mAdapter){
			mAdapter.browsePreviousPage();
			// Manual to refresh!
			((AdapterDlnaGridview) mAdapter).setInvalidateAdapter(true);
		}
	}
	
	public void onPageDown(){
		if(null != mAdapter){
			mAdapter.browseNextPage();
			// Manual to refresh!
			((AdapterDlnaGridview) mAdapter).setInvalidateAdapter(true);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		boolean ret = false;
		cancelAllRequestingContent();

		if(null!=mSceneControl) {
			 Activity act = mSceneControl.activityReference();
			 if(null!=act) {
				 Intent intent = new Intent();
				 intent.setClass(act, com.htc.album.TabPluginDLNA.ActivityMainExpandBrowser.class);
				 
				 Intent orgIntent = act.getIntent();
				 if (orgIntent != null) {
					 intent.putExtra("directmode", orgIntent.getIntExtra("directmode", 0));
					 intent.putExtra("browse_mode", orgIntent.getBooleanExtra("browse_mode", false));
					 
					 // With a scene bundle, the browse_info bundle carries the server id, server
					 // name and directory chain, and the intent gets the recovery action. The
					 // chain comes from the adapter's service directory when an adapter exists, or
					 // from the original bundle otherwise.
					 if (mSceneBundle != null) {
						 // Consolidate data to let ActivityMainExpandBrowser recover previous status again.
						 Bundle bud = new Bundle();
						 bud.putString("server_id", mSceneBundle.getString("server_id"));
						 bud.putString("server_name", mSceneBundle.getString("server_name"));

						 if (mAdapter != null) {
							 DLNAServiceDirectory objServiceDIR = (DLNAServiceDirectory) mAdapter.getServiceDirectory();
							 if (objServiceDIR != null) {
								 bud.putParcelableArrayList("directory_info", objServiceDIR.exportDirectories());
							 }
						 } else {
							 bud.putParcelableArrayList("directory_info", mSceneBundle.getParcelableArrayList("directory_info"));
						 }
						 
						 intent.putExtra("browse_info", bud);
						 intent.setAction("com.htc.album.action.DLNA_BROWSE_DMS_RECOVERY");
					 }
				 }
				 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 try {
					 act.startActivity(intent);
				 }
				 catch(Exception ex) {
					 Log.w("SceneDlnaGridview2D", "[onBackPressed] exception: " + ex);
				 }
				 act.finish();
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Cancels thumbnail downloads and, when the server is known, the browse for the current
	 * medium. It clears the load-more flag so page items can be tapped again.
	 */
	private void cancelAllRequestingContent() {
		// Cancel all pending requests.
		if (mAdapter != null) {
			Log.d("SceneDlnaGridview2D", "[HTCAlbum][SceneDlnaGridview2D]cancelRequestingContent");
			mAdapter.cancelThumbnailDownloadRequests();
			AdapterDlnaGridview myAdapter = (AdapterDlnaGridview) mAdapter;
			if (mServerInfo!=null)
				myAdapter.browseCancel(mServerInfo.mID, mServerInfo.mMediumID, 0L);
			myAdapter.setLoadMoreState(false);
		}
	}
	
	@Override
	public boolean onMessage(Message msg){
		switch(msg.what){
		// Message 20100 continues browsing downward. Every other message goes to the base class,
		// and the method returns false in all cases.
		case 20100:
			if(null != mAdapter){
				// Manual to refresh!
				((AdapterDlnaGridview) mAdapter).continueBrowseDown();
			}
			break;
		default:
			super.onMessage(msg);
			break;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 5037, a RESULT_OK with data and an available activity intent syncs the
		// last viewed item; any other outcome is logged. Other request codes go to the base class.
		if (requestCode == 5037) {
			Intent activityIntent = null;
			if (resultCode == Activity.RESULT_OK && data != null && null != mSceneControl){
				activityIntent = mSceneControl.activityIntent();
				if (activityIntent != null) {
					onLastViewItemSyncIntent(data,activityIntent);
					onLastViewItemSync();
					return;
				}
			}
			Log.w2("SceneDlnaGridview2D", "[onActivityResult] resultCode = ", resultCode, ", data = ", (data == null), ", activityIntent = ", activityIntent);	
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
