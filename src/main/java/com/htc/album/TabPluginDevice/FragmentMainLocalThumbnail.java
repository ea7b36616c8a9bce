/*
 * Picks which thumbnail scene the local photo fragment opens, and keeps the fragment registered in
 * the shared GalleryViewStack while its view exists. The scene name comes from the launching
 * intent's from_scene extra, then its goto_scene extra, then a default. Registration is skipped
 * when the activity is a tab display control that already holds a tab fragment reference.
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
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;

public class FragmentMainLocalThumbnail extends FragmentMainLocalBaseTierTwo {

    @Override
    protected String onJumpToScene() {
        // Default scene, kept when the intent is null or neither extra matches.
        String newSceneName = "SceneLocalPhotoThumbnail2D";

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String from_scene = null;
            String goto_scene = null;
            if (bundle != null) {
                from_scene = bundle.getString("from_scene");
            }

            // goto_scene is consulted only when from_scene matches none of the four listed names;
            // for example from_scene "YearScene" gives TimelineThumbnail2D whatever goto_scene
            // holds.
            if ("SceneLocalFolder2D".equals(from_scene)) {
                newSceneName = "SceneLocalPhotoThumbnail2D";
            } else if ("SceneLocalTagsFolder".equals(from_scene)) {
                newSceneName = "SceneTagPhotoThumbnail2D";
            }
            else if ("EventsScene".equals(from_scene)
                 ||  "YearScene".equals(from_scene)) {
                newSceneName = "TimelineThumbnail2D";
            }
            else {

                if (bundle != null) {
                    goto_scene = bundle.getString("goto_scene", null);
                }

                if ("SceneLocalPhotoThumbnail2D".equals(goto_scene)) {
                    newSceneName = "SceneLocalPhotoThumbnail2D";
                } else if ("SceneTagPhotoThumbnail2D".equals(goto_scene)) {
                    newSceneName = "SceneTagPhotoThumbnail2D";
                } else if ("TimelineThumbnail2D".equals(goto_scene)) {
                    newSceneName = "TimelineThumbnail2D";
                }
            }

        }
        Log.d("FragmentMainLocalThumbnail", "[HTCAlbum][FragmentMainLocalThumbnail][onJumpToScene]: " + newSceneName);
        return newSceneName;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	Activity activity = getActivity();
    	if (activity != null) {						 		
	    	// Tab-hosting activities register this fragment only while they hold no tab fragment
	    	// reference; any other activity always registers it. onDestroyView applies the same
	    	// test, so enter and leave stay paired.
	    	if (activity instanceof ITabFragmentDisplayControl) {
				if (((ITabFragmentDisplayControl) activity).tabFragmentReference() == null) {
					GalleryViewStack.getInstance().enterViewStack(activity, "FragmentMainLocalThumbnail");
				}   
	    	} else {
	    		GalleryViewStack.getInstance().enterViewStack(activity, "FragmentMainLocalThumbnail");
	    	}
    	}
    	return view;
    }
    
    @Override
    public void onDestroyView() {
    	Activity activity = getActivity();
    	if (activity != null) {
			if (activity instanceof ITabFragmentDisplayControl) {
				if (((ITabFragmentDisplayControl) activity).tabFragmentReference() == null) {
					GalleryViewStack.getInstance().leaveViewStack(activity, "FragmentMainLocalThumbnail");
				}   
			} else {
				GalleryViewStack.getInstance().leaveViewStack(activity, "FragmentMainLocalThumbnail");
			}
    	}
    	// The stack entry is removed before the base class tears the view down.
    	super.onDestroyView();
    }
    
    @Override
    public void onCreate(Bundle savedInstance) {
    	if (savedInstance != null) {
    		// Uses its own restore key, separate from the fullscreen fragment's, and restores
    		// before super.onCreate.
    		OnSaveInstanceHelper.restoreSceneState(getActivity(), getArguments(), "restore_id_thumbnail", savedInstance);
    	}
    	super.onCreate(savedInstance);
    }
}
