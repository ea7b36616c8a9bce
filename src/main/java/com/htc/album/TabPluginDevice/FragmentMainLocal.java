/*
 * Feeds every touch on the scene container to a ScaleGestureManager, which calls back into this
 * host. Each pinch callback goes on to the foreground scene only when that scene implements the
 * finger-gesture callback; otherwise it returns false. mGestureInAction records whether a pinch is
 * under way for such a scene: each pinch step sets it and the pinch end clears it. onDestroy
 * releases the gesture manager and the media cache before the superclass tears down.
 */
package com.htc.album.TabPluginDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * A local tab of the main screen (albums, timeline): shows the tier-one scene its argument
 * "goto_scene" names, the folders by default. It holds the thumbnail cache its scenes share
 * (made on first use, released with the tab). A pinch on the tab goes to its scene (the timeline
 * changes level: events, years).
 */
public class FragmentMainLocal extends FragmentMainLocalBase implements MediaCacheManager.IMediaCacheManagerHost,
        ScaleGestureManager.IFingerGestureHost {
    private MediaCacheManager<GalleryMedia> mMediaCacheManager = null;
    private ScaleGestureManager mGestureManager = null;
    private boolean mGestureInAction = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before super.onCreateView, which starts the first scene, so gestureReference
        // already returns this manager by then.
        mGestureManager = new ScaleGestureManager(getActivity(), this);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The hook only watches: it hands each event to the gesture manager and returns false,
        // leaving the event unconsumed.
        mContentView.setTouchHook(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureManager != null) mGestureManager.updateTouchEvent(event);
                return false;
            }
        });
        return view;
    }

    /** The scene that takes the pinches, or null. */
    private ScaleGestureManager.IFingerGestureCallback sceneGesture() {
        // Looked up on every call, so a pinch follows whichever scene is in front at that moment;
        // a scene without the callback gets no pinches.
        Object scene = getForegroundScene();
        return scene instanceof ScaleGestureManager.IFingerGestureCallback ? (ScaleGestureManager.IFingerGestureCallback) scene : null;
    }

    @Override
    public ScaleGestureManager gestureReference() {
        return mGestureManager;
    }

    @Override
    public boolean followFingerGesture() {
        return sceneGesture() != null;
    }

    @Override
    public void gestureInAction(boolean inAction) {
        mGestureInAction = inAction;
    }

    @Override
    public boolean isGestureInAction() {
        return mGestureInAction;
    }

    @Override
    public boolean onPinch(String sceneId) {
        ScaleGestureManager.IFingerGestureCallback scene = sceneGesture();
        return scene != null && scene.onPinch(sceneId);
    }

    @Override
    public boolean onPinchIn(int mode, float scaleFactor, float prevScaleFactor) {
        ScaleGestureManager.IFingerGestureCallback scene = sceneGesture();
        // The flag is set only while a scene takes the pinch; with none in front it is cleared and
        // false is returned.
        gestureInAction(scene != null);
        return scene != null && scene.onPinchIn(mode, scaleFactor, prevScaleFactor);
    }

    @Override
    public boolean onPinchOut(int mode, float scaleFactor, float prevScaleFactor) {
        ScaleGestureManager.IFingerGestureCallback scene = sceneGesture();
        gestureInAction(scene != null);
        return scene != null && scene.onPinchOut(mode, scaleFactor, prevScaleFactor);
    }

    @Override
    public void onPinchEnd(int mode, ScaleGestureManager.PINCH_STATE pinchState, float scaleFactor, float prevScaleFactor) {
        ScaleGestureManager.IFingerGestureCallback scene = sceneGesture();
        if (scene != null) scene.onPinchEnd(mode, pinchState, scaleFactor, prevScaleFactor);
        // Cleared even when no scene took the end, so a pinch whose scene went away does not leave
        // the flag set.
        gestureInAction(false);
    }

    @Override
    public void onDoSceneChange(String sceneId) {
        ScaleGestureManager.IFingerGestureCallback scene = sceneGesture();
        if (scene != null) scene.onDoSceneChange(sceneId);
    }

    @Override
    protected String onJumpToScene() {
        Bundle args = getArguments();
        String scene = args == null ? null : args.getString("goto_scene");
        // Example: arguments whose goto_scene names another scene open that one; no arguments, or
        // no such key, give SceneLocalFolder2D.
        return scene != null ? scene : "SceneLocalFolder2D";
    }

    @Override
    public MediaCacheManager<GalleryMedia> getMediaCacheManager() {
        // Needs an attached activity: without one this returns null, and a later call made with an
        // activity creates the cache then.
        if (mMediaCacheManager == null && getActivity() != null) {
            mMediaCacheManager = new MediaCacheManager<GalleryMedia>(getActivity(), null, null);
        }
        return mMediaCacheManager;
    }

    @Override
    public void onDestroy() {
        if (mGestureManager != null) mGestureManager.release();
        if (mMediaCacheManager != null) {
            mMediaCacheManager.release();
            // Nulled after release so that a later getMediaCacheManager call builds a new cache
            // instead of returning the released one.
            mMediaCacheManager = null;
        }
        super.onDestroy();
    }
}
