/*
 * Chooses and starts one of two DLNA scenes for this fragment, driven by the "dlna_intent" Intent
 * held in the fragment arguments. getSceneIdentity reads that intent's "goto_scene" extra to pick
 * fullscreen or the 2D grid, with the grid as the default. onCreateScene takes the browse bundle
 * from getIntentBundle and passes it, with the matching scene name, to mContentView. sceneFactory
 * maps the same two names to scene objects. For launches flagged as coming from DMC, back presses
 * go to the foreground scene rather than the base fragment.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class FragmentMainMediaList extends DLNABaseFragment {
	private final String LOG_TAG = "FragmentMainMediaList";

	/**
	 * Scene ids returned by getSceneIdentity; only the fullscreen id turns on 3D in enable3DScene.
	 */
	private final int DLNA_FULLSCREENVIEW = 1;
	private final int DLNA_GRIDVIEW2D = 2;

	@Override
	public boolean enable3DScene() {
		final int sceneId = getSceneIdentity();
		boolean retval = false;

		// getSceneIdentity only returns these two ids, so no default case is needed; the grid case
		// keeps the initial false.
		switch (sceneId) {
		case DLNA_FULLSCREENVIEW:
			retval = true;
			break;

		case DLNA_GRIDVIEW2D:
			retval = false;
			break;
		}

		return retval;
	}
	
	@Override
	public ISunnyScene sceneFactory(final String szSceneIdentity) {
		Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][sceneFactory]: "+szSceneIdentity);

		ISunnyScene scene = null;
		if ("SceneDlnaGridview2D".equals(szSceneIdentity)) {
			scene = new SceneDlnaGridview2D(mTVDisplayListener);
		} else if ("SceneDlnaFullscreen".equals(szSceneIdentity)) {
			scene = new SceneDlnaFullscreen();
		} else {
			Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][sceneFactory]: Unknown: "+szSceneIdentity);
		}
		return scene;
	}
	
	@Override
	public boolean onCreateScene() {
		boolean result = true;
		Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]...");
		int sceneId  = getSceneIdentity();
		Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]sceneId: "+sceneId);

		final Bundle bundle = getIntentBundle();
		// Without a browse bundle there is nothing to show, so the host activity is finished and
		// false reports that no scene was started.
		if (bundle == null) {
			this.getActivity().finish();
			Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]: skip...");
			result = false;
		}
		else if(sceneId == DLNA_FULLSCREENVIEW){
			mContentView.startScene(bundle, "SceneDlnaFullscreen");
		}
		else {
			mContentView.startScene(bundle, "SceneDlnaGridview2D");
		}
		
		return result;
	}

	/**
	 * Starts from the grid id, so missing arguments, a missing intent or an unknown "goto_scene"
	 * all give 2; for example, "SceneDlnaFullscreen" gives 1. Each call also overwrites mGotoScene
	 * with the extra it reads.
	 */
	protected int getSceneIdentity() {
		int sceneId = DLNA_GRIDVIEW2D;
		final Bundle bundleArg = getArguments();
		if (bundleArg != null) {
			Intent intentArg = (Intent) bundleArg.getParcelable("dlna_intent");
			if(intentArg !=  null){
				mGotoScene = intentArg.getStringExtra("goto_scene");
				if(mGotoScene != null){
					if(mGotoScene.equals("SceneDlnaFullscreen")){
						sceneId = DLNA_FULLSCREENVIEW;
					}
					else if("SceneDlnaGridview2D".equals(mGotoScene)){
						sceneId = DLNA_GRIDVIEW2D;
					}
					else{
						Log.w(LOG_TAG, "[FragmentMainMediaList] mGotoScene = "+mGotoScene);
					}
				}
				else{
					// With no "goto_scene", the DMS browse action also selects the grid, which
					// matches the default.
					String action = intentArg.getAction();
					if("com.htc.album.action.DLNA_BROWSE_DMS".equals(action)){
						sceneId = DLNA_GRIDVIEW2D;
					}
				}
			}
		}
		return sceneId;
	}
	
	private String mGotoScene = null;
	
	/**
	 * Order of lookup: "browse_info" inside the intent's "dlna_bundle", else "dlna_bundle" itself,
	 * else "browse_info" on the intent. With no intent, it uses "browse_info" from the arguments.
	 * Returns null when none is found.
	 */
	protected Bundle getIntentBundle() {
		Bundle browse = null;
		Bundle bundleArg = getArguments();
		if(null == bundleArg)
			return null;
		
		Intent intentArg = (Intent) bundleArg.getParcelable("dlna_intent");
		if (intentArg != null) {
			Bundle bundle = intentArg.getBundleExtra("dlna_bundle");
			if (bundle != null) {
				browse = bundle;
				final Bundle extra = (Bundle) bundle.getParcelable("browse_info");
				if (extra != null) {
					browse = extra;
				}
			} else {
				final Bundle extra = intentArg.getBundleExtra("browse_info");
				if (extra != null) {
					browse = extra;
				}
			}
		} else {
			browse = (Bundle) bundleArg.getParcelable("browse_info");
			if (browse != null) {
				// The arguments' DLNA_CONTENT string is put into the returned bundle, so the scene
				// receives it with the browse info.
				browse.putString("DLNA_CONTENT", bundleArg.getString("DLNA_CONTENT"));
			}
		}

		return browse;
	}

	@Override
	public boolean onBackPressedOverride() {
		Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onBackPressedOverride]...");

		boolean bResult = false;
		final Activity acitivity = getActivity();
		final boolean isLaunchFromDMC = DLNAHelper.isFromDMC(acitivity.getIntent());

		if (isLaunchFromDMC) {
			if (mContentView == null) {
				Log.w(LOG_TAG, "[HTCAlbum][onBackPressedOverride]: mContentView null");
				bResult = false;
			} else if (mContentView.isSceneChangeLocked()) {
				Log.w(LOG_TAG, "[HTCAlbum][onBackPressedOverride]: locked...");
				bResult = true;
			} else {
				final ISunnyScene scene = mContentView.getForegroundScene();
				if (scene != null) {
					bResult = scene.onBackPressed();
				} else {
					Log.w(LOG_TAG, "getForegroundScene null");
				}

				// With no scenes left, false is returned whatever the scene answered, so the press
				// is not reported as handled.
				if (mContentView.getSceneCount() == 0)
					bResult = false;
			}
		} else {
			bResult = super.onBackPressedOverride();
		}

		return bResult;
	}
}
