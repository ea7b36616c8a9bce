/*
 * Fullscreen DMC scene that shows media-server items and drives playback through mDLNAManager by
 * content ID. setDataSource builds a DLNARemotePlaylistInfo from the launching intent's extras,
 * and playItemAt plays the adapter item at an index. Play-index and scroll changes are forwarded
 * to the adapter. The adapter's DLNA service binding follows start/stop and foreground/background.
 * Server id, name and directory list are saved when launched from the gallery and loaded back
 * otherwise, and getBackIntent uses them to return to DMS browsing.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNARemotePlaylistInfo;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MediaServerDMCScene extends DMCBaseScene<AdapterDlnaMediumItem> {
	/**
	 * Differs from AdapterDlnaFullscreen only in its identity, which matches adapterIdentity.
	 */
	public class AdapterMediaServerDMC extends AdapterDlnaFullscreen {

		public AdapterMediaServerDMC(final Activity activity) {
			super(activity);
		}

		@Override
		public String getIdentity() {
			return "AdapterMediaServerDMC";
		}
	}

	public MediaServerDMCScene(final Context context) {
		super(context);
	}

	@Override
	public String sceneIdentity() {
		return "MediaServerDMCScene";
	}
	
	@Override
	public String adapterIdentity() {
		return "AdapterMediaServerDMC";
	}

	@Override
	protected void onPlayIndexChanged(final long newIndex) {
		super.onPlayIndexChanged(newIndex);
		// Passes the new play index to the adapter with scroll state 0 and the same last argument,
		// 3, that onScrollStateChanged uses.
		if (mAdapter != null)
			mAdapter.setScrollState(0, (int) newIndex, 3);
	}

	@Override
	protected void playItemAt(final int index) {
		if (mAdapter != null) {
			// A null item leaves playback unchanged.
			final DLNAMediumInfo item = (DLNAMediumInfo) mAdapter.getItem(index);
			if (item != null) {
				final String contentID = item.mID;
				mDLNAManager.play(contentID);
				if (Constants.DEBUG)
					Log.d("MediaServerDMCScene", "[GalleryDLNA][playItemAt] selectedIndex = " + index + ", contentID = " + contentID);
			}
		}
	}

	@Override
	protected String getLaunchAction() {
		return "com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC";
	}

	@Override
	protected Intent getBackIntent() {
		// Reopens DMS browsing in browse mode, carrying the server id, name and directory list
		// from mDMCExtras, which onLoadData fills when not launched from the gallery.
		Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_DMS");
		intent.addCategory("android.intent.category.DEFAULT");
		Bundle browseExtras = new Bundle();
		browseExtras.putString("server_id", mDMCExtras.getString("server_id"));
		browseExtras.putString("server_name", mDMCExtras.getString("server_name"));
		browseExtras.putParcelableArrayList("directory_info", mDMCExtras.getParcelableArrayList("directory_info"));
		intent.putExtra("browse_info", browseExtras);
		intent.putExtra("browse_mode", true);
		return intent;
	}

	@Override
	protected AdapterDlnaMediumItem createAdapter(final Bundle bundle) {
		// Kept in mAdapter, since the other callbacks reach the adapter through that field.
		mAdapter = new AdapterMediaServerDMC(this.mSceneControl.activityReference());
		mAdapter.setDataBundle(bundle);
		return mAdapter;
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		// Removing any pending 20303 first means only one stays queued, delivered 2000 ms after
		// the latest bind.
		onRemoveMessage(20303);
		onPostMessage(20303, Integer.valueOf(0), 2000);
	}

	@Override
	protected void setDataSource(int startIndex) {
		DLNARemotePlaylistInfo plinfo = new DLNARemotePlaylistInfo();

		try {
			final Intent callerIntent = this.mSceneControl.activityIntent();
			plinfo.setServerID(callerIntent.getStringExtra("server_id"));
			plinfo.setContentID(callerIntent.getStringExtra("content_id"));
			plinfo.setContainerID(callerIntent.getStringExtra("container"));
			plinfo.setFilterCapability(2);
			// "interval" is read in seconds and converted to milliseconds; for example, 5 becomes
			// 5000, and a missing value gives 0. Missing index and direction extras default to -1.
			plinfo.setDurationMillis(callerIntent.getIntExtra("interval", 0) * 1000);
			plinfo.setStartIndex(callerIntent.getLongExtra("startIdx", -1));
			plinfo.setEndIndex(callerIntent.getLongExtra("endIdx", -1));
			plinfo.setDirection(callerIntent.getIntExtra("direction", -1));
			if (Constants.DEBUG)
				Log.d("MediaServerDMCScene", "[GalleryDLNA][setDataSource]: ContentID: " + plinfo.getContentID());
		} catch (Exception e) {
			Log.e("MediaServerDMCScene", "[GalleryDLNA][setDataSource]: set data NG !");
			return;
		}

		mDLNAManager.setDataSource(plinfo);
	}
	
	@Override
	public void onSendToForeground(final Bundle bundle) {
		super.onSendToForeground(bundle);
		// Each time the scene comes forward, the service is bound and the adapter gets this
		// scene's handler and the fullscreen scene type.
		if(mAdapter!=null){
			mAdapter.bindDLNAService();
			mAdapter.setSceneQuality(false);
			mAdapter.setHandler(getHandler());
			mAdapter.setSceneType(SceneDlnaFullscreen.SCENE_ID);
		}
	}
	@Override
	public void onSendToBackground(final Bundle bundle) {
		mAdapter.unBindDLNAService();
		super.onSendToBackground(bundle);
	}
	
    @Override
    public void onStart() {
    	// Binding here pairs with the unbinding in onStop.
    	if(mAdapter != null) {
    		mAdapter.bindDLNAService();
    	}
        Log.d("MediaServerDMCScene", "[onStart]...");
    }

    @Override
    public void onStop() {
    	if(mAdapter != null) {
    		mAdapter.unBindDLNAService();
    	}
        Log.d("MediaServerDMCScene", "[onStop]...");
    }
    
	@Override
	protected void onScrollStateChanged(int scrollState){
		super.onScrollStateChanged(scrollState);
		if (mAdapter != null && mMainView != null) {
			// The main view's selected position is the index reported with the new scroll state.
			int index = mMainView.getSelectedItemPosition();
			mAdapter.setScrollState(scrollState, index, 3);
		}
	}

	@Override
	public String onUpdateActionBarTitle() {
		String s = "";
		try {
			// The title is the selected item's name; a null item, or any exception while reading
			// it, gives an empty title.
			final DLNAMediumInfo info = (DLNAMediumInfo) mAdapter.getItem(mMainView.getSelectedItemPosition());
			s = (info == null) ? "" : info.mName;
		} catch (final Exception e) {
		}
		return s;
	}
	
	@Override
	protected void onLoadData(Intent caller, SharedPreferences pref, boolean fromGallery){
		// Only when not launched from the gallery are the values that onSaveData stored restored;
		// missing preferences give null strings, and a missing file gives a null list.
		if(!fromGallery)
		{
			mDMCExtras.putString("server_id", pref.getString("server_id", null));
			mDMCExtras.putString("server_name", pref.getString("server_name", null));
			mDMCExtras.putParcelableArrayList("directory_info", (ArrayList) loadDirectoryInfo());
		}
	}
	
	@Override
	protected void onSaveData(SharedPreferences.Editor editor){
		// Only gallery launches persist these values, so later non-gallery launches can rebuild
		// the back intent.
		if(mFromGallery){
			editor.putString("server_id", mDMCExtras.getString("server_id"));
			editor.putString("server_name", mDMCExtras.getString("server_name"));
			saveDirectoryInfo(mDMCExtras.getParcelableArrayList("directory_info"));
		}
	}

	@Override
	protected Bundle getFullFilmViewExtras(){
    	Bundle inValue = new Bundle();
    	inValue.putInt("TEXTURE_MAX_COUNT", 7);
		return inValue;
	}
	
	private void saveDirectoryInfo(ArrayList<?> data) {
		// A null or empty list is not written, so any earlier file is left unchanged.
		if (data != null && data.size() > 0) {
			FileOutputStream outStream = null;
			try {
				// MODE_PRIVATE replaces the file's contents on each save.
				outStream = mSceneControl.activityReference().openFileOutput("directory_info", Context.MODE_PRIVATE);
				ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
				objOutStream.writeObject(data);
			} catch (Exception e) {
				Log.w("MediaServerDMCScene", "[saveDirectoryInfo]", e);
			} finally {
				if (outStream != null)
					try {
						outStream.close();
					} catch (Exception e) {
						Log.w("MediaServerDMCScene", "[saveDirectoryInfo]", e);
					}
			}
		}
	}

	private ArrayList<?> loadDirectoryInfo() {
		ArrayList<?> alObj = null;
		FileInputStream inStream = null;
		try {
			inStream = mSceneControl.activityReference().openFileInput("directory_info");
			ObjectInputStream objInStream = new ObjectInputStream(inStream);
			// Any failure, including a missing file, is logged, and null is returned.
			alObj = (ArrayList<?>) objInStream.readObject();
		} catch (Exception e) {
			Log.w("MediaServerDMCScene", "[loadDirectoryInfo]", e);
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (Exception e) {
					Log.w("MediaServerDMCScene", "[loadDirectoryInfo]", e);
				}
		}

		return alObj;
	}
}
