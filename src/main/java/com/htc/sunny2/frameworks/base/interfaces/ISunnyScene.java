package com.htc.sunny2.frameworks.base.interfaces;

/**
 * One scene (a screen state: folders, thumbnails, fullscreen ...) shown in a SunnyContainerView.
 */
public interface ISunnyScene {
    /** The scene's name, unique in its container (e.g. "SceneLocalFolder2D"). */
    String sceneIdentity();

    /** Whether the scene shows its content full screen (no system bars). */
    default boolean enableFullScreen() {
        return false;
    }

    /** The host has gone full screen for this scene. */
    default void onEnterFullscreenMode() {
    }

    /** The scene's adapter is ready: the scene shows its data from now on. */
    default void onBindAdapter() {
    }

    /** The scene's adapter is going: the scene lets go of its data. */
    default void onUnbindAdapter() {
    }
}
