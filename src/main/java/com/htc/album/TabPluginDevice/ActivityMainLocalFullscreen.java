/*
 * Shows local photos fullscreen, and every identity is served by the same fullscreen fragment. A
 * VIEW_FOLDER intent whose collection_type is a city location is handed to the location fullscreen
 * activity, both at creation and on a new intent, and this activity then finishes. Other new
 * intents go to the base and may start preview decoding for camera actions. A cancelled result for
 * request 20058 also closes the activity.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class ActivityMainLocalFullscreen extends ActivityMediaOutputBase {

	@Override
	public Fragment fragmentFactory(String sceneIdentify) {
		return new FragmentMainLocalFullScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent  argIntent = getIntent();
		if (null!=argIntent ) {
				String szAction = argIntent.getAction();
				if ("com.htc.album.action.VIEW_FOLDER".equals(szAction)) {
					Bundle bundle = argIntent.getExtras(); 
					String szCurrentType = null;
					if (null!=bundle) {
						szCurrentType = bundle.getString("collection_type");
						
					}
				    // gotoFragment with bCloseSelf true starts the location activity and finishes
				    // this one. A non-null savedInstanceState is merged into the new intent's
				    // extras.
				    if ("collection_location_city".equals(szCurrentType)) {
				    	gotoFragment(savedInstanceState, "SceneLocationFullscreen", true);
				    }					
				} 
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) {
		boolean bProcessed = true;
		switch (requestCode) {
		case 20058:
			// 0 is Activity.RESULT_CANCELED. Request 20058 counts as processed whatever the result
			// code, while other request codes defer to the base.
			if (0==resultCode) {
				finish();
			} 
			break;
		default:
			bProcessed=super.onActivityResultExt(requestCode, resultCode, data);
			break;
		}
		
		return bProcessed;
	}

	@Override
	public boolean onEnableActionBarOverlay() {
		return true;
	}

	@Override
	protected boolean requestRegisterFileOperationListener() {
		return true;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		if(null!=intent){
			String szAction = intent.getAction();
			if ("com.htc.album.action.VIEW_FOLDER".equals(szAction)) {
				// city collections are shown by the location fullscreen activity
				Bundle bundle = intent.getExtras();
				String szCurrentType = null;
				if (null != bundle) {
					szCurrentType = bundle.getString("collection_type");
				}
				if ("collection_location_city".equals(szCurrentType)) {
					// The intent is stored as the current one before redirecting. The early return
					// then skips the base handling and the preview decoding.
					setIntent(intent);
					Log.d("ActivityMainLocalFullscreen","[HTCAlbum][ActivityMainLocalFullscreen][onNewIntent] launch location fullscreen.");
					gotoFragment(null, "SceneLocationFullscreen", true);
					return ;
				}
			}
		}
		super.onNewIntent(intent);
		// This runs after the base has seen the intent. Decoding is enabled in this class, so the
		// three camera actions start a new preview decode.
		checkIntentForDecodePreviewImage(intent);
	}
	@Override
	protected boolean enableDecodePreviewImage() {
		return true;
	}
	@Override
	public boolean enablePostDataToShoebox() {
		return true;
	}
	@Override
	public void fullscreenMode(boolean bFullscreen) {
		// continuous shot and selfie views from the camera keep the status bar
		boolean canShowStatusBar = false;
		Intent intent = getIntent();
		if (null != intent) {
			String action = intent.getAction();
			if (action != null && (action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA") || action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA"))) {
				canShowStatusBar = true;
			}
		}
		// The status bar choice follows the current activity intent, not the intent passed to any
		// later call.
		WindowHelper.showFullscreen(this, bFullscreen, canShowStatusBar);
		if(bFullscreen) {
			// Transparent status control is applied only when entering fullscreen.
			WindowHelper.enableTrasparentStatusControl(this);
		}
	}

	@Override
	public boolean enableStatusBarTranslucent(){
		return false;
	}

	@Override
	protected int getCustomizeThemeID() {
		return R.style.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
	}

	@Override
	protected boolean enableRegisterImageRotatedListener() {
		return true;
	}

	@Override
	protected boolean enableRegisterReloadListener() {
		return true;
	}
}
