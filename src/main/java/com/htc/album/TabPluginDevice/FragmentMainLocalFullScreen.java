/*
 * Picks which fullscreen scene the local photo fragment opens and manages the fullscreen state
 * around it. onJumpToScene maps the launching intent's from_scene extra, or failing that its
 * action, to a scene name. onJumpSceneByCallerIntent maps a VIEW_FOLDER intent's collection_type
 * prefix to an "Ext" scene. The fragment is registered in the shared GalleryViewStack while its
 * view exists, except for continuous-shot and selfie camera launches. onPrepareFullscreenMode
 * hands the activity's action to onPrepareActionBar, which sets action bar visibility and
 * fullscreen mode for camera launches only.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class FragmentMainLocalFullScreen extends FragmentMainLocalBase {
    
    @Override
    protected String onJumpToScene() {        
        // Default scene, kept when the intent is null or nothing below matches.
        String sceneName = "SceneLocalPhotoFullscreen";
        Intent intent = getActivity().getIntent();
        
        if (intent != null) 
        {
            Bundle bundle = intent.getExtras();
            String from_scene = null;
            
            if (bundle != null) 
            {                
                from_scene = bundle.getString("from_scene");
            }
            
            // from_scene is tested before the intent action, so the camera action only matters
            // when from_scene matches none of the listed names. For example, from_scene
            // "GridScene" with VIEW_PHOTO_FROM_CAMERA yields FeedGridFullscreenScene, not
            // FeedGridFullscreenSceneExt.
            if ("TimelineThumbnail2D".equals(from_scene)
            || "EventsScene".equals(from_scene)) 
            {            
                sceneName = "TimelineFullscreenScene";
            }
            else if ("GridScene".equals(from_scene)
            || "FeedScene".equals(from_scene)) 
            {
                sceneName = "FeedGridFullscreenScene";
            }
            else if ("SceneTagPhotoThumbnail2D".equals(from_scene)) 
            {
                sceneName = "SceneTagPhotoFullscreen";
            }
            else if ("SceneDlScrShotThumbnail2D".equals(from_scene)) 
            {
                sceneName = "SceneDlScrShotFullscreen";
            }
            else if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(intent.getAction()))
            {
                sceneName = "FeedGridFullscreenSceneExt";
            }
        }
        
        Log.d("FragmentMainLocalFullScreen", "[HTCAlbum][FragmentMainLocalFullScreen][onJumpToScene]: " + sceneName);

        return sceneName;
    }
    
    @Override
    protected String onJumpSceneByCallerIntent(Intent intent) {
        
        // Stays null for a null intent or for any action other than VIEW_FOLDER.
        String sceneName = null;
        
        if (null == intent) 
        {
            sceneName = null;
        }
        else
        {      
            String szAction = intent.getAction();
            if (null != szAction && "com.htc.album.action.VIEW_FOLDER".equals(szAction))
            {
                String szCollectionType = intent.getStringExtra("collection_type");
                
                // Prefix matches are case-sensitive and tried in order, so "collection_timeline"
                // and "COLLECTION_TIMELINE_MEDIAS" select different scenes; for example
                // "collection_timeline_x" gives TimelineFullscreenSceneExt.
                if(null != szCollectionType && szCollectionType.startsWith("collection_timeline"))
                {
                  sceneName = "TimelineFullscreenSceneExt";
                }
                else if(null != szCollectionType && szCollectionType.startsWith("COLLECTION_TIMELINE_MEDIAS"))
                {
                    sceneName = "FeedGridFullscreenSceneExt";
                }
                else if (null != szCollectionType
                        && (szCollectionType.startsWith("collection_cloudtag_service") || szCollectionType.startsWith("collection_cloudtag_user"))) 
                {                    
                    sceneName = "SceneTagPhotoFullscreenExt";
                }
                else if (null != szCollectionType && szCollectionType.startsWith("collection_album_download_and_screenshots")) 
                {
                    sceneName = "SceneDlScrShotFullscreenExt";
                }
                else
                {
                    // A missing collection_type, or any unlisted prefix, falls back to the local
                    // photo scene.
                    sceneName = "SceneLocalPhotoFullscreenExt";
                }
            }
        }
        
        return sceneName;
    }

	@Override
	public boolean enable3DScene() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Paired with leaveViewStack in onDestroyView under the same tag and the same condition,
		// so enter and leave stay balanced.
		if (needOperatingViewStack()) {
			GalleryViewStack.getInstance().enterViewStack(getActivity(), "FragmentMainLocalFullScreen");
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// The stack entry is removed before the base class tears the view down.
		if (needOperatingViewStack()) {
			GalleryViewStack.getInstance().leaveViewStack(getActivity(), "FragmentMainLocalFullScreen");
		}
		super.onDestroyView();
	}

	/**
	 * True unless the activity's action is a continuous-shot or selfie camera launch; a null
	 * activity or intent also gives true.
	 */
	private boolean needOperatingViewStack () {
		boolean result = true;
		Activity activity = getActivity();
		if (activity != null) {
			Intent i = activity.getIntent();
			if (i != null) {
				String action = i.getAction();
				if ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) ||
						"com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)) 
				{
					result = false;
				}
			}
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		if (savedInstance != null) {
			// Scene state is restored before super.onCreate runs, and only when there is saved
			// state.
			OnSaveInstanceHelper.restoreSceneState(getActivity(), getArguments(), "restore_id_fullscreen", savedInstance);
		}
		super.onCreate(savedInstance);
	}	
    
    @Override
    public void onPrepareFullscreenMode()
    {            
        // Nothing happens until the content view exists or when the intent has no action.
        if (null != mContentView) {                         
                Activity activity = getActivity();
                Intent intent = activity.getIntent();
                String szAction = intent.getAction();
                if (null != szAction) {
                    onPrepareActionBar(szAction,false);
                }   
        }   
    }
    
    protected void onPrepareActionBar(String intentAction, boolean showCmotionAnim) {

        boolean isCameraAction1 = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(intentAction);
        boolean isCameraContinuousOrSelfie = ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(intentAction) ||
                "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(intentAction));
        // Any action other than the three camera launches leaves the action bar and fullscreen
        // mode untouched.
        if (isCameraAction1 || isCameraContinuousOrSelfie) {
            ISunnyScene currentScene = mContentView.getForegroundScene();
            ISunnyActionBar actionBar = SunnyActionBar.actionBar(getActivity());

            // With no action bar, nothing is changed, fullscreen mode included.
            if (actionBar != null) {
                // With no foreground scene, the bar is hidden and fullscreen is forced on.
                if (currentScene == null) {
                    actionBar.setVisibility(View.GONE);
                    fullscreenMode(true);
                } else {
                    if (currentScene.enableFullScreen()) {
                        // Continuous-shot and selfie launches hide the bar directly; the
                        // photo-from-camera launch instead lets the scene enter fullscreen itself.
                        if (isCameraContinuousOrSelfie) {
                            actionBar.setVisibility(View.GONE);
                        } else {
                            currentScene.onEnterFullscreenMode();
                        }
                        fullscreenMode(true);
                    } else {
                        // A scene that refuses fullscreen gets the action bar shown and fullscreen
                        // turned off.
                        actionBar.setVisibility(View.VISIBLE);
                        fullscreenMode(false);
                    }
                }
            }
        }
    }
    
}
