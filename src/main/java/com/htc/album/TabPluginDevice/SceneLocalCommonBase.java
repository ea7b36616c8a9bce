/*
 * Base for local-media scenes that reloads their adapter in response to a refresh message or a
 * reload notification. onMessage takes MSG_REFRESH_ADAPTER, reading a Boolean obj as the force
 * flag. onNotifyReload drops any queued refresh messages and refreshes directly. Both paths go
 * through onRefreshAdapter, which marks an ObserverAdapter's data as changed and then calls
 * onHandleRefreshAdapter. Unless forced, that method skips the reload when the activity is paused
 * or later, when the scene is not in the foreground, or when loading is in progress, and it skips
 * in every case when no storage is mounted.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.scene.GalleryBaseScene;

public abstract class SceneLocalCommonBase<VIEW, ADAPTER extends SceneAdapter> extends
		GalleryBaseScene<VIEW, ADAPTER> {

	private final static String TAG = "SceneLocalCommonBase";

	// Message asking the scene to refresh its adapter
	protected static final int MSG_REFRESH_ADAPTER = 5007;


	@Override
	public boolean onMessage(Message msg) {

		// 7: activity destroyed
		if (null == mSceneControl || 7 == mSceneControl.activityLifeCycle()) {
			return false;
		} else {
			switch (msg.what) {
				case MSG_REFRESH_ADAPTER:
					{
						boolean bForceUpdate = false;

						if (msg.obj instanceof Boolean) {
							bForceUpdate = ((Boolean)msg.obj).booleanValue();
						}
						// Only a Bundle obj becomes a bundle in onRefreshAdapter. For example, obj
						// = Boolean.TRUE gives force = true with a null bundle, so the adapter's
						// own data bundle is reused.
						onRefreshAdapter(bForceUpdate, null == msg.obj ? null : msg.obj);
					}
					// The message counts as consumed whether or not a reload actually happened.
					return true;

				default:
					return super.onMessage(msg);
			}
		}
	}

	private void onRefreshAdapter(boolean bForceUpdate, Object obj) {

		Bundle bundle = null;
		if (obj instanceof Bundle) {
			bundle = (Bundle)obj;
		}
		// The data change is marked before any gate check, so it is recorded even when the reload
		// is then skipped.
		if (mAdapter instanceof ObserverAdapter) {
			((ObserverAdapter)mAdapter).setObservedDataChange();
		}
		onHandleRefreshAdapter(bForceUpdate, bundle);
	}

	/**
	 * Returns true only when a bundle was handed to the adapter. Subclasses may override this
	 * method to add their own handling.
	 */
	protected boolean onHandleRefreshAdapter(boolean bForceUpdate, Bundle bundle) {
		ISceneDisplayControl control = mSceneControl;
		boolean handled = false;

		if (null != control) {
			// Forcing bypasses the lifecycle, foreground and in-progress checks, but not the
			// storage check.
			if (!bForceUpdate) {
				// 4 and above: activity paused or later
				if (4 <= control.activityLifeCycle()) {
					Log.w(TAG, "[HTCAlbum]["+TAG+"][onHandleRefreshAdapter]: skip not resume: " + sceneIdentity());
					return handled;
				} else if (!isSecureSendToForeground()) {
					Log.w(TAG, "[HTCAlbum]["+TAG+"][onHandleRefreshAdapter]: skip not fore: " + sceneIdentity());
					return handled;
				}
			}
			SceneAdapter adapter = mAdapter;
			if (null != adapter) {
				if (!bForceUpdate && adapter.isLoadingInProgress()) {
					Log.w(TAG, "[HTCAlbum]["+TAG+"][onHandleRefreshAdapter]: skip in progress: : "
							+ sceneIdentity());
				} else if (!DeviceStorageManager.isPhoneMediaMounted()
						&& !DeviceStorageManager.isExternalMediaMounted()) {
					Log.d(TAG, "[HTCAlbum]["+TAG+"][onHandleRefreshAdapter]: no media ready... ");
				} else {
					Log.d2(TAG, "[HTCAlbum]["+TAG+"][onHandleRefreshAdapter]: reload: ", sceneIdentity(), ", bForceUpdate = ",bForceUpdate);
					// Handing the adapter a bundle is the reload step here. A supplied bundle
					// wins, and otherwise the current data bundle is reused.
					adapter.setIntermediateDataBundle(null == bundle ? adapter.getDataBundle() : bundle);
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public final void 
	onNotifyReload(int reason, Bundle extra) {

		ISceneDisplayControl control = mSceneControl;
		if (null != control) {
			Activity activity = control.activityReference();
			if (null != activity) {
				int sceneHintActivityhashcode = activity.hashCode();
				boolean bForceUpdate = false;

				// Force the refresh when this resumed activity sent the local broadcast itself
				if ((1 & reason) != 0 && null != extra) {
					if ((2 & reason) != 0 && isSecureSendToForeground()) {
						int localBroadcastSenderId = extra.getInt("key_local_broadcast_sender_id");
						if (sceneHintActivityhashcode == localBroadcastSenderId && 3 == control.activityLifeCycle()) {
							bForceUpdate = true;
						}
					}
				}
				if (Constants.DEBUG) Log.d2(TAG, "[HTCAlbum]["+TAG+"][onNotifyReload]: ", sceneIdentity(), " : ", sceneHintActivityhashcode, " : ", bForceUpdate);
				// Drops queued refresh messages so a pending message does not repeat the refresh
				// made directly below.
				onRemoveMessage(MSG_REFRESH_ADAPTER);
				onRefreshAdapter(bForceUpdate, null);
			}
		}
	}
}
