/*
 * Base for picker fragments. onCreateScene shows the error scene when storage is not ready.
 * Otherwise it resolves the picker mode from the activity, derives the media type, lets a subclass
 * adjust the extras, writes them back to the intent and starts mJumpToScene. sceneFactory builds
 * the picker scenes by identity and attaches this fragment as their control. An error report from
 * the foreground scene, with code 0 and an owner allowed by shouldGoToErrorScene, clears every
 * scene and opens the error scene.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentCollectionManagerBase;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.album.picker.tag.PickerTagScene;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.scene.GalleryBaseScene;

public abstract class PickerFolderBaseFragment extends FragmentCollectionManagerBase {
	private static final String TAG = "PickerFolderBaseFragment";
	/**
	 * Stays 0 until storage is ready and PickerUtil reports a mode; a mode of 0 makes
	 * onCreateScene return false.
	 */
	private int mPickerMode = 0;
	/**
	 * This default is used when the error scene is built before a mode is resolved, as on the
	 * storage-not-ready path.
	 */
	private int mMediaType = 1023;

	@Override
	public final boolean onCreateScene() {
		Activity activity = getActivity();
		final Intent i = activity.getIntent();
		Bundle b = i.getExtras();
		// A fresh bundle stands in for missing extras, so the scene started below always receives
		// one.
		if (b == null) {
			b = new Bundle();
		}

		boolean is_all_storage_ready = DeviceStorageManager
				.isAllStorageReady();
		Log.d("PickerFolderBaseFragment",
				"[PickerFolderBaseFragment][onCreateScene]: "
						+ is_all_storage_ready);

		if (!is_all_storage_ready) {
			gotoErrorScene(b);
		} else {
			mPickerMode = PickerUtil.getPickerMode(activity);
			if (mPickerMode == 0) {
				// Returns before any scene starts and before the extras are written back.
				return false;
			}

			mMediaType = PickerUtil.getMediaType(mPickerMode);

			onCustomizeBundleData(b);

			// Written back before the scene starts, so code reading the intent later sees the
			// subclass's changes.
			i.putExtras(b);
			mContentView.startScene(b, mJumpToScene);
		}
		Log.d("PickerFolderBaseFragment",
				"[PickerFolderBaseFragment][onCreateScene] start scene"
						+ mJumpToScene);
		return true;
	}

	@Override
	public final boolean isInErrorScene() {
		final String szErrorSceneID = getErrorSceneID();
		return mContentView.isSceneExist(szErrorSceneID);
	}

	@Override
	public final void gotoErrorScene(Bundle sceneBuddle) {
		final String szErrorSceneID = getErrorSceneID();
		Log.d("PickerFolderBaseFragment",
				"[PickerFolderBaseFragment][gotoErrorScene] " + szErrorSceneID);
		mContentView.startScene(sceneBuddle, szErrorSceneID);
	}

	@Override
	public final void onUpdateErrorScene() {
		final ISunnyScene sAliveScene = mContentView.getForegroundScene();
		if (sAliveScene instanceof SceneLocalError) {
			((SceneLocalError) sAliveScene).onUpdateErrorView();
		}
	}

	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity) {
		ISunnyScene sScene = null;
		// The identity test is a shortcut for the same literal; equals covers strings built
		// elsewhere.
		if (szSceneIdentity == "PickerFolderScene"
				|| "PickerFolderScene".equals(szSceneIdentity)) {
			sScene = new PickerFolderScene();
		} else if (szSceneIdentity == "PickerTagScene"
				|| "PickerTagScene".equals(szSceneIdentity)) {
			sScene = new PickerTagScene();
		} else if (szSceneIdentity == "PickerFolderCreateScene"
				|| "PickerFolderCreateScene".equals(szSceneIdentity)) {
			sScene = new PickerFolderCreateScene();
		} else if (szSceneIdentity == "PickerVirtualAlbumScene"
				|| "PickerVirtualAlbumScene".equals(szSceneIdentity)) {
			sScene = new PickerVirtualAlbumScene();
		} else if (szSceneIdentity == "PickerErrorScene"
				|| "PickerErrorScene".equals(szSceneIdentity)) {
			// Gets the media type resolved in onCreateScene, or the default when none was
			// resolved.
			sScene = new PickerErrorScene(mMediaType);
		} else {
			sScene = super.sceneFactory(szSceneIdentity);
		}
		// The scenes made here need this fragment as their control, as the base's do.
		if (sScene instanceof GalleryBaseScene) {
			((GalleryBaseScene<?, ?>) sScene).attachSceneControl(this);
		}

		return sScene;
	}

	@Override
	protected final void onHandleSceneErrorReport(Object arg1) {
		final ISunnyScene sAliveScene = mContentView.getForegroundScene();
		if (sAliveScene == null) {
			Log.w(TAG,
					"[HTCAlbum]["
							+ TAG
							+ "][onHandleSceneErrorReport]: exit 1");
		} else {

			// arg1 is expected to be a Bundle carrying the owner identity and an error code.
			// Reports from scenes other than the foreground one are only logged.
			Bundle b = (Bundle) arg1;
			String szSceneOwner = b.getString("scene_identifier");
			int nErrorCode = b.getInt("scene_error_report");
			if (sAliveScene.sceneIdentity() != null
					&& sAliveScene.sceneIdentity().equals(szSceneOwner)) {
				Log.w(TAG,
						"[HTCAlbum]["
								+ TAG
								+ "][onHandleSceneErrorReport]: "
								+ szSceneOwner + " : " + nErrorCode);
				// need to goto error scene. remove all scene
				if (nErrorCode == 0
						&& shouldGoToErrorScene(szSceneOwner)) {
					// The error scene gets the foreground scene's data, plus the owner identity
					// and the scenelocalerror_db_dirty flag from the report.
					Bundle aliveSceneBundle = sAliveScene.getData();
					if (aliveSceneBundle == null) {
						aliveSceneBundle = new Bundle();
					}
					aliveSceneBundle.putString("goto_errorscene_from",
							szSceneOwner);
					boolean dbDirty = b
							.getBoolean("scenelocalerror_db_dirty");
					aliveSceneBundle.putBoolean("scenelocalerror_db_dirty",
							dbDirty);

					Log.w(TAG,
							"[HTCAlbum]["
									+ TAG
									+ "][onHandleSceneErrorReport]: Remove all scene and goto ErrorScene.");
					// Clearing first leaves the error scene as the only scene.
					mContentView.removeAllScene();
					gotoErrorScene(aliveSceneBundle);
				}
			} else {
				Log.w(TAG,
						"[HTCAlbum]["
								+ TAG
								+ "][onHandleSceneErrorReport]: exit 2");
			}
		}
	}

	/**
	 * By default only the folder and tag scenes redirect; reports from the create and
	 * virtual-album scenes are logged and left alone.
	 */
	protected boolean shouldGoToErrorScene(final String szSceneIdentity) {
		return (szSceneIdentity == "PickerFolderScene" || "PickerFolderScene"
				.equals(szSceneIdentity))
				|| (szSceneIdentity == "PickerTagScene" || "PickerTagScene"
						.equals(szSceneIdentity));
	}

	protected void onCustomizeBundleData(Bundle b) {
	}

	/**
	 * Used by isInErrorScene and gotoErrorScene; any replacement ID has to be one sceneFactory can
	 * build.
	 */
	protected String getErrorSceneID() {
		return "PickerErrorScene";
	}

	public final int getPickerMode() {
		return mPickerMode;
	}
}
