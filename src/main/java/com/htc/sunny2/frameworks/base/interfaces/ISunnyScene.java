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

    /** Makes the scene's main view when its container starts it (null: it shows none). */
    default android.view.View onCreateSceneView() {
        return null;
    }

    /** The scene is entered with what it shows (its arguments). */
    default void onEnterScene(android.os.Bundle arguments) {
    }

    /** The scene comes to the front. */
    default void onSendToForeground(android.os.Bundle bundle) {
    }

    /** The scene goes (its container drops it): it lets go of its data. */
    default void onLeaveScene() {
    }

    /** The scene's adapter is ready: the scene shows its data from now on. */
    default void onBindAdapter() {
    }

    /** The bundle of what the scene shows (null: none). */
    default android.os.Bundle getData() {
        return null;
    }

    /** The scene's adapter is going: the scene lets go of its data. */
    default void onUnbindAdapter() {
    }

    /** Back was pressed; true when the scene handled it. */
    default boolean onBackPressed() {
        return false;
    }
}
