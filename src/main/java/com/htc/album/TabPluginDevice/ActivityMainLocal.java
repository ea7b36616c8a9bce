/*
 * Hosts the local album's scenes inside one activity and picks the first scene from the launching
 * intent. checkCallerIntent turns the intent action into a scene choice held in mJumpToScene.
 * onCreateScene reads that choice and starts a scene by identity, and sceneFactory turns the
 * identity into an instance. Storage that is not ready, a camera result and scene error reports
 * can each replace the scenes with a different one. Error reports arrive either as message 20131
 * or as a direct call, and both go through one handler that reacts only to reports from the
 * foreground scene.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotError;
import com.htc.album.TabPluginDevice.tags.SceneLocalTagsFolder;
import com.htc.album.TabPluginDevice.tags.SceneTagError;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoFullscreen;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoThumbnail2D;
import com.htc.album.TabPluginDevice.timeline.FeedGridFullscreenSceneExt;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.ActivityMainBase;
import com.htc.sunny2.frameworks.base.interfaces.ISceneErrorHost;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

/** 
 * Activity for LocalAlbum 
 */
public class ActivityMainLocal extends ActivityMainBase implements ISceneErrorHost{
	
	private final String 				LOG_TAG = "ActivityMainLocal";
	
	// 1: folder, 2: photo thumbnail (DMC), 3: photo fullscreen, 4: camera photo
	private int 						mJumpToScene;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The folder scene is the default, and it is set before base creation runs.
		mJumpToScene = 1;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onNewIntent]: Begin");
		// A null intent fails the check and closes the activity. Any other intent recomputes
		// mJumpToScene first and is then passed to both the base and the content view.
		if (checkCallerIntent(intent)==false) {
			finish();
		} else {
			super.onNewIntent(intent);
			mContentView.onNewIntent(intent);
		}
	}
	
	@Override
	protected boolean checkCallerIntent(Intent intent) {
		
		// Only a null intent is invalid. Any other intent passes, even with a null or unknown
		// action, and then keeps the folder default.
		boolean bValid = true;
		
		if (intent==null) {
			bValid = false;
		} else {
			// This is reset on every check so a choice from an earlier intent does not carry over.
			// For example, a camera intent sets 4, and a plain intent after it returns to 1.
			mJumpToScene = 1;
			String szAction = intent.getAction();
			if (szAction!=null) {
				if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)){
					mJumpToScene = 4;
				} else if("com.htc.album.action.VIEW_FOLDER".equals(szAction)){
					mJumpToScene = 3;	
				} else if (DLNAHelper.isFromDMC(intent)) {
					mJumpToScene = 2;
				}
			}
		}
		
		return bValid;
	}
	
	@Override
	public boolean enableBroadcastReceiver() {
		
		return true;
	}
	
	@Override
	public boolean onBroadcastMediaConnected(Context context, Intent intent) {
		Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onBroadcastMediaConnected]: ");
		Intent actIntent = getIntent();
		// This re-checks the current activity intent. On success, the connected state is written
		// into that intent as an extra, so later readers of getIntent see it.
		if (checkCallerIntent(actIntent)==false) {
			finish();
		} else {
			actIntent.putExtra("media_connected", true);
			mContentView.onBroadcastMediaConnected(context, intent);
		}
		return true;
	}

	@Override
	public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
		Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onBroadcastMediaDisconnected]: ");
		Intent actIntent = getIntent();
		// Unlike the connected case, no intent check is made before the state is recorded.
		actIntent.putExtra("media_connected", false);
		mContentView.onBroadcastMediaDisconnected(context, intent);
		return true;
	}
	
	@Override
	public boolean onCreateScene(Intent intent) {
		if(null!=intent){
			// A null intent keeps the current activity intent. mJumpToScene is not recomputed
			// here, so the scene follows the last checkCallerIntent result.
			setIntent(intent);
		}
		return onCreateScene();
	}


	@Override
	public boolean onCreateScene() {		
		boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady();
		if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onCreateScene]: " + bIsStorageReady);
		
		getIntent().putExtra("in_pickermode", false);
		// When storage is not ready, the error scene is started whatever mJumpToScene holds.
		if (!bIsStorageReady) {
			mContentView.startScene(null, "SceneLocalError");
		} else {
			switch (mJumpToScene) {
			case 4:
				mContentView.startScene(null, "FeedGridFullscreenSceneExt");
				break;
			case 2:
				mContentView.startScene(null, "SceneLocalPhotoThumbnail2D");
				break;
			case 3:
				mContentView.startScene(null, "SceneLocalPhotoFullscreen");
				break;
			default:
					mContentView.startScene(null, "SceneLocalFolder2D");
				break;
			}
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5008:
			// Only a successful 5008 result acts. A non-OK 5008 result is consumed silently and is
			// not passed to the base.
			if( resultCode == RESULT_OK ) {
				Intent actIntent = getIntent();
				// The activity intent is rewritten to the camera-view action with goFinish set.
				// Then every scene is cleared and the same scene a camera launch gets (choice 4)
				// is started.
				actIntent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
				actIntent.putExtra("goFinish", true);
				fullscreenMode(true);
				mContentView.removeAllScene();
				mContentView.startScene(null, "FeedGridFullscreenSceneExt");
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected ViewGroup getLayoutHost() {
		return (ViewGroup) findViewById(R.id.mainview_root);
	}
	
	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity) {
		if (Constants.DEBUG)Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][sceneFactory]: " + szSceneIdentity);
		
		// An identity without a case is logged and yields null.
		ISunnyScene scene = null;
		if ("SceneLocalFolder2D".equals(szSceneIdentity)) { 
			scene = new SceneLocalFolder2D();
		} else if ("SceneLocalTagsFolder".equals(szSceneIdentity)) {
			scene = new SceneLocalTagsFolder();
		} else if ("SceneTagPhotoThumbnail2D".equals(szSceneIdentity)) {
			scene = new SceneTagPhotoThumbnail2D();
		} else if ("SceneLocalPhotoThumbnail2D".equals(szSceneIdentity)) {
			scene = new SceneLocalPhotoThumbnail2D();
		} else if ("SceneTagPhotoFullscreen".equals(szSceneIdentity)) {
			scene = new SceneTagPhotoFullscreen();
		} else if ("SceneLocalPhotoFullscreen".equals(szSceneIdentity)) {
			scene = new SceneLocalPhotoFullscreen();
		} else if ("FeedGridFullscreenSceneExt".equals(szSceneIdentity)) {
			scene = new FeedGridFullscreenSceneExt();
		} else if ("SceneTagError".equals(szSceneIdentity)) {
			scene = new SceneTagError();
		} else if ("SceneDlScrShotError".equals(szSceneIdentity)) {
			scene = new SceneDlScrShotError();
		} else if ("SceneLocalError".equals(szSceneIdentity)) {
			scene = new SceneLocalError();
		} else {
			Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][sceneFactory]: Unknown: " + szSceneIdentity);
		}
		
		return scene;
	}
	private void onHandleSceneErrorReport(Object param) {
		// A report is ignored when there is no foreground scene or when it names a scene other
		// than the one in front.
		ISunnyScene fs = mContentView.getForegroundScene();
		if (null!=fs) {
			// param must be a Bundle. A missing scene_error_report key reads as 0.
			Bundle bundle = (Bundle) param;
			String sceneIdentity = bundle.getString("scene_identifier");
			int nErrorCount = bundle.getInt("scene_error_report");

			if (fs.sceneIdentity() != null && fs.sceneIdentity().equals(sceneIdentity)) {
				Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onHandleSceneErrorReport]: "+sceneIdentity+" : "+ nErrorCount);
				if ("SceneLocalFolder2D".equals(sceneIdentity)) {
					// Action is taken only when the reported count is zero, and then the whole
					// stack is replaced with a fallback scene. For example,
					// SceneLocalPhotoFullscreen reporting 0 leads to SceneLocalFolder2D, and the
					// tag photo scenes lead to SceneLocalTagsFolder. Identities not listed here
					// are left alone.
					if (nErrorCount==0) {
						mContentView.removeAllScene();
						mContentView.startScene(null, "SceneLocalError");
					}
				} else if ("SceneLocalTagsFolder".equals(sceneIdentity)) {
					if (nErrorCount==0) {
						mContentView.removeAllScene();
						mContentView.startScene(null, "SceneTagError");
					}
				} else if ("SceneDlScrShotThumbnail2D".equals(sceneIdentity) || "SceneDlScrShotFullscreen".equals(sceneIdentity)) {
					if (nErrorCount==0) {
						mContentView.removeAllScene();
						mContentView.startScene(null, "SceneDlScrShotError");
					}
				} else if ("SceneLocalPhotoThumbnail2D".equals(sceneIdentity) || "SceneLocalPhotoFullscreen".equals(sceneIdentity)) {
					if (nErrorCount==0) {
						mContentView.removeAllScene();
						mContentView.startScene(null, "SceneLocalFolder2D");
					}
				} else if ("SceneTagPhotoThumbnail2D".equals(sceneIdentity) || "SceneTagPhotoFullscreen".equals(sceneIdentity)) {
					if (nErrorCount==0) {
						mContentView.removeAllScene();
						mContentView.startScene(null, "SceneLocalTagsFolder");
					}
				}
			}
		}
	}
	
	@Override
	public boolean onMessage(Message msg) {
		// bProcessed is never set, so every message returns false, including 20131. For other
		// messages the base result is dropped.
		boolean bProcessed = false;
		switch (msg.what) {
		case 20131:
			onHandleSceneErrorReport(msg.obj);
			break;
		default:
			super.onMessage(msg);
			break;
		}
		return bProcessed;
	}
	@Override
	public void onReportSceneErrorCheck(String sceneIdentity, Object param) {
		Bundle bundle = new Bundle();
		bundle.putString("scene_identifier", sceneIdentity);
		// When param is not a Bundle, no count is stored. The handler then reads 0 and starts the
		// fallback scene if the identity matches the foreground scene.
		if (param instanceof Bundle) {
			bundle.putInt("scene_error_report", ((Bundle) param).getInt("scene_error_report"));
		}
		onHandleSceneErrorReport(bundle);
	}
	
	@Override
	public boolean enableErrorScene() {
		return true;
	}
	
	@Override
	public boolean isInErrorScene() {
		
		// Only the presence of SceneLocalError in the content view is checked.
		return 	mContentView.isSceneExist("SceneLocalError")
				;
	}
	@Override
	public boolean enable3DScene() {
		return true;
	}
	
	@Override
	public boolean onEnableActionBarOverlay() {
		return true;
	}
	
}
