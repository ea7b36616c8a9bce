package com.htc.album.TabPluginDLNA;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * Base of the DLNA fragments: a scene container whose first scene onCreateScene starts; scenes are
 * the DLNA package's classes of the identity's name.
 */
public abstract class DLNABaseFragment extends FragmentMainLocalBase {
    private static final String TAG = "DLNABaseFragment";

    /** Told when a connected TV is ready to play; handed to the scenes that play to it. */
    protected HtcTvDisplayHelper.HtcTvDisplayListener mTVDisplayListener = null;

    /** Starts the first scene: the one onJumpToScene names, with the fragment's arguments. */
    public boolean onCreateScene() {
        String scene = firstScene();
        return scene != null && mContentView.startScene(getArguments(), scene);
    }

    @Override
    protected String onJumpToScene() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = new SunnyContainerView(getActivity());
        // Scenes of a subclass's sceneFactory get this fragment as their control too.
        mContentView.setSceneFactory(new SunnyContainerView.SceneFactory() {
            @Override
            public ISunnyScene sceneFactory(String sceneIdentity) {
                ISunnyScene scene = DLNABaseFragment.this.sceneFactory(sceneIdentity);
                if (scene instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) scene).attachSceneControl(DLNABaseFragment.this);
                return scene;
            }
        });
        onPrepareFullscreenMode();
        onCreateScene();
        return mContentView;
    }

    @Override
    public ISunnyScene sceneFactory(String sceneIdentity) {
        if (sceneIdentity == null) return null;
        try {
            Class<?> cls = Class.forName("com.htc.album.TabPluginDLNA." + sceneIdentity);
            Object scene;
            try {
                scene = cls.getConstructor(Context.class).newInstance(getActivity());
            } catch (NoSuchMethodException e) {
                scene = cls.getDeclaredConstructor().newInstance();
            }
            if (scene instanceof ISunnyScene) return (ISunnyScene) scene;
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "[sceneFactory] " + sceneIdentity + ": " + e);
        }
        return null;
    }

    /** Back goes to the scene in front; false: not handled (the host's default runs). */
    public boolean onBackPressedOverride() {
        ISunnyScene scene = getForegroundScene();
        return scene != null && scene.onBackPressed();
    }

    /** A result for the host (a screen a scene opened) goes to the scene in front. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalleryBaseScene<?, ?> scene = foregroundBaseScene();
        if (scene != null) scene.onActivityResult(requestCode, resultCode, data);
    }

    /** The scene in front, as the scenes' base (null: none). */
    private GalleryBaseScene<?, ?> foregroundBaseScene() {
        ISunnyScene scene = getForegroundScene();
        return scene instanceof GalleryBaseScene ? (GalleryBaseScene<?, ?>) scene : null;
    }

    /** The host's life cycle goes on to the scene in front (it binds and lets go of the DLNA service). */
    @Override
    public void onStart() {
        super.onStart();
        GalleryBaseScene<?, ?> scene = foregroundBaseScene();
        if (scene != null) scene.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GalleryBaseScene<?, ?> scene = foregroundBaseScene();
        if (scene != null) scene.onResume();
    }

    @Override
    public void onPause() {
        GalleryBaseScene<?, ?> scene = foregroundBaseScene();
        if (scene != null) scene.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        GalleryBaseScene<?, ?> scene = foregroundBaseScene();
        if (scene != null) scene.onStop();
        super.onStop();
    }
}
