/*
 * Shows one photo or web photo in a full-screen viewer scene. checkCallerIntent accepts only view
 * intents that carry a data URI. A view intent without data is redirected to the main tab host
 * instead. onCreateScene starts the viewer by its simple class name, and sceneFactory maps that
 * same name back to a new ViewerScene, so the two must agree. A later intent is relaunched as a
 * fresh activity while this instance finishes.
 */
package com.htc.album.addons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ActivityMainLocal;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class ActivityImageViewer extends ActivityMainLocal {
	private static final String LOG_TAG = "ActivityImageViewer";
	private static final String CLASS_VIEWER = ViewerScene.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Placed ahead of super.onCreate so the feature is requested before any window content is
		// added, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		WindowHelper.showFullscreen(this, true, false);

		if (CustFeatureItem.isCMCCRCSEnabled(this))
		{
			Intent callerIntent = getIntent();
			if(callerIntent == null)
				Log.w(LOG_TAG, "[ActivityImageViewer][onCreate] CMCC RCS enabled but intent is null");
			else
			{
				// Nests the caller's whole extras bundle inside the intent under "key_rcs_extras",
				// so later code can read them back as a single Bundle.
				callerIntent.putExtra("key_rcs_extras", callerIntent.getExtras());
				WindowHelper.setWindowSecure(this);
				Log.d(LOG_TAG, "[ActivityImageViewer][onCreate] CMCC RCS enabled");
			}
		}
	}

	@Override
	protected boolean checkCallerIntent(Intent callerIntent) {
		// Returns true only for a non-null intent whose action is VIEW or VIEW_WEB_PHOTO and which
		// has data. For example, VIEW with null data starts the tab host and returns false, while
		// any other action returns false without a redirect.
		boolean result = false;
		
		if ( null != callerIntent) {
			if("android.intent.action.VIEW".equals(callerIntent.getAction()) || "com.htc.album.action.VIEW_WEB_PHOTO".equals(callerIntent.getAction())){
				result = true;
			}
			else {
				result = false;
			}
			
			if(result && (null == callerIntent.getData())) {
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.setClass(this, ActivityMainTabHost.class);
				try {
					startActivity(intent);
				} catch(Exception e) {
					Log.w(LOG_TAG, "[checkCallerIntent] exception: " + e);
				}

				if (Constants.DEBUG) {
					Log.d2(LOG_TAG, "[ActivityImageViewer][checkCallerIntent] result = ", result, ", isNull(caller.getData) = ", (null==callerIntent.getData()));
				}

				result = false;
			}
			
		}
		
		return result;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public boolean onCreateScene() {
		// The name passed here must equal CLASS_VIEWER, or sceneFactory returns null for it.
		mContentView.startScene(null, ViewerScene.class.getSimpleName());
		return true;
	}

	@Override
    protected void onPause()
    {
        DrmManager.dismissDrmStateDlg();
        super.onPause();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not delivered to this instance: it is started as its own activity, and
		// finish runs even when startActivity throws.
		try {
			startActivity(intent);
		} catch(Exception e) {
			Log.w(LOG_TAG, "[onNewIntent] exception: " + e);
		}
		finish();
	}
	
	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity) {
		ISunnyScene ret = null;
		// Only the viewer identity is known here; any other identity yields null.
		if (CLASS_VIEWER.equals(szSceneIdentity)) {
			ret = new ViewerScene();
		}
		return ret;
	}

	@Override
	public boolean enableBroadcastReceiver() {
		return false;
	}
	
	@Override
	public boolean enableStatusBarTranslucent() {
		return false;
	}
	
	@Override
	protected int getCustomizeThemeID() {
		return R.style.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 20058 :
				// A cancelled result for request 20058 closes the viewer, and other results for
				// that code are ignored; every other request code goes to the superclass.
				if(resultCode == Activity.RESULT_CANCELED) {
					this.finish();
				}
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
