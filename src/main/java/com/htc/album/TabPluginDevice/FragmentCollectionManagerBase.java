package com.htc.album.TabPluginDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

/**
 * A scene fragment whose scenes share one set of collections (CollectionManager). Its first scene
 * is started by onCreateScene (mJumpToScene, else onJumpToScene's); a scene that finds nothing to
 * show reports it, and the fragment may then go to its error scene.
 */
public abstract class FragmentCollectionManagerBase extends FragmentMainLocalBase {

    /** The identity of the scene to start first (null: onJumpToScene's). */
    protected String mJumpToScene = null;
    private CollectionManager<AlbumCollection> mCollectionManager = null;

    /** The collections of the device's albums, made on first use. */
    public CollectionManager<AlbumCollection> getCollectionManager() {
        if (mCollectionManager == null && getActivity() != null) {
            mCollectionManager = new CollectionManager<AlbumCollection>(new MediaManager(getActivity()), 0);
        }
        return mCollectionManager;
    }

    @Override
    protected String onJumpToScene() {
        return mJumpToScene;
    }

    /** Starts the first scene; false when there is none to start. */
    public boolean onCreateScene() {
        String scene = firstScene();
        return scene != null && mContentView.startScene(getArguments(), scene);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = new SunnyContainerView(getActivity());
        mContentView.setSceneFactory(this);
        onPrepareFullscreenMode();
        onCreateScene();
        return mContentView;
    }

    /** Whether the error scene is shown. */
    public boolean isInErrorScene() {
        return false;
    }

    /** Shows the error scene (nothing to show). */
    public void gotoErrorScene(Bundle sceneBundle) {
    }

    /** The state behind the error scene changed: it shows the new state. */
    public void onUpdateErrorScene() {
    }

    /** A scene reported how much it has to show (a bundle: scene_identifier, scene_error_report). */
    protected void onHandleSceneErrorReport(Object report) {
    }
}
