package com.htc.album.TabPluginDevice;

import android.content.Context;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.CustomizationManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * A fragment of the device tab that shows scenes in a SunnyContainerView. The first scene is the
 * one the caller's intent asks for (onJumpSceneByCallerIntent), else onJumpToScene's. Scenes are
 * made from their identity: the class of that name in the device tab's packages (where the China
 * collage scene is launched, first its SinaCollage variant: Collage + the name).
 */
public abstract class FragmentMainLocalBase extends Fragment implements ISceneDisplayControl, SunnyContainerView.SceneFactory {
    private static final String TAG = "FragmentMainLocalBase";
    private static final String[] SCENE_PACKAGES = { "com.htc.album.SinaCollage.Collage",
        "com.htc.album.TabPluginDevice.", "com.htc.album.TabPluginDevice.timeline.",
        "com.htc.album.TabPluginDevice.tags.", "com.htc.album.TabPluginDevice.downloadscrshots.",
        "com.htc.album.TabPluginDevice.location.", "com.htc.album.addons.", "com.htc.album.addons.carmode.",
        "com.htc.album.picker.", "com.htc.album.picker.timeline.",
    };

    protected SunnyContainerView mContentView = null;
    private int mLifeCycle = 0;

    /** The scene shown first when the caller's intent names none. */
    protected abstract String onJumpToScene();

    /** The scene the caller's intent asks for (null: none). */
    protected String onJumpSceneByCallerIntent(Intent intent) {
        return null;
    }

    public boolean enable3DScene() {
        return false;
    }

    /** Called before the first scene shows, for a host that starts full screen. */
    public void onPrepareFullscreenMode() {
    }

    /** Shows the window full screen (no system bars) or not. */
    public void fullscreenMode(boolean fullscreen) {
        WindowHelper.showFullscreen(getActivity(), fullscreen, !fullscreen);
    }

    @Override
    public Fragment mfragmentReference() {
        return this;
    }

    /** The scene of this identity (null: no such scene in this build). */
    @Override
    public ISunnyScene sceneFactory(String sceneIdentity) {
        if (sceneIdentity == null) return null;
        String name = sceneIdentity.endsWith("Ext") ? sceneIdentity.substring(0, sceneIdentity.length() - 3) : sceneIdentity;
        for (String pkg : SCENE_PACKAGES) {
            if (pkg.endsWith("Collage") && !CustomizationManager.isLaunchChinaCollageScene()) continue;
            try {
                Class<?> cls = Class.forName(pkg + name);
                Object scene;
                try {
                    scene = cls.getDeclaredConstructor().newInstance();
                } catch (NoSuchMethodException e) {
                    scene = cls.getConstructor(Context.class).newInstance(getActivity());
                }
                if (scene instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) scene).attachSceneControl(this);
                if (scene instanceof ISunnyScene) return (ISunnyScene) scene;
            } catch (ClassNotFoundException e) {
                // not in this package
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "[sceneFactory] " + sceneIdentity + ": " + e);
            }
        }
        Log.w(TAG, "[sceneFactory] unknown scene " + sceneIdentity);
        return null;
    }

    @Override
    public SunnyContainerView sceneContainer() {
        return mContentView;
    }

    /** The identity of the first scene. */
    protected String firstScene() {
        Activity activity = getActivity();
        String scene = onJumpSceneByCallerIntent(activity == null ? null : activity.getIntent());
        return scene != null ? scene : onJumpToScene();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = new SunnyContainerView(getActivity());
        mContentView.setSceneFactory(this);
        onPrepareFullscreenMode();
        // a host that has already handed its intent on and is finishing starts no scene
        if (getActivity() == null || !getActivity().isFinishing()) mContentView.startScene(getArguments(), firstScene());
        return mContentView;
    }

    @Override
    public int activityLifeCycle() {
        return mLifeCycle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifeCycle = LIFECYCLE_CREATED;
        setHasOptionsMenu(true);
    }

    /** The options menu is the foreground scene's. */
    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        if (getForegroundScene() instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) getForegroundScene()).onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return getForegroundScene() instanceof GalleryBaseScene && ((GalleryBaseScene<?, ?>) getForegroundScene()).onOptionsItemSelected(item);
    }

    /** A result for the host (a screen a scene opened) goes to the scene in front. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getForegroundScene() instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) getForegroundScene()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        mLifeCycle = LIFECYCLE_STARTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLifeCycle = LIFECYCLE_RESUMED;
    }

    @Override
    public void onPause() {
        mLifeCycle = LIFECYCLE_PAUSED;
        super.onPause();
    }

    @Override
    public void onStop() {
        mLifeCycle = LIFECYCLE_STOPPED;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mLifeCycle = LIFECYCLE_DESTROYED;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mContentView != null) {
            mContentView.removeAllScene();
        }
        super.onDestroyView();
    }
}
