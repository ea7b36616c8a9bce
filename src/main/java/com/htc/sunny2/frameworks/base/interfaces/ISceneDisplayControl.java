package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

/**
 * What a scene's view can ask of the control that shows the scenes (the fragment it lives in).
 */
public interface ISceneDisplayControl {
    /** The fragment that hosts the scenes, or null. */
    Fragment mfragmentReference();

    /** Life-cycle states of the host: created 1, started 2, resumed 3, paused 4, stopped 5, destroyed 7. */
    int LIFECYCLE_CREATED = 1;
    int LIFECYCLE_STARTED = 2;
    int LIFECYCLE_RESUMED = 3;
    int LIFECYCLE_PAUSED = 4;
    int LIFECYCLE_STOPPED = 5;
    int LIFECYCLE_DESTROYED = 7;

    /** The activity the scenes are shown in, or null. */
    default Activity activityReference() {
        Fragment fragment = mfragmentReference();
        return fragment == null ? null : fragment.getActivity();
    }

    /** The context the scenes' full-screen views draw in: the host's activity, or null. */
    default Context sunnyContext() {
        return activityReference();
    }

    /** Where the host is in its life cycle (LIFECYCLE_*); 0 when unknown. */
    default int activityLifeCycle() {
        return 0;
    }

    /** The intent of the activity the scenes are shown in, or null. */
    default Intent activityIntent() {
        Activity activity = activityReference();
        return activity == null ? null : activity.getIntent();
    }

    /** The options menu is to be prepared again. */
    default void invalidateOptionsMenu() {
        Activity activity = activityReference();
        if (activity != null) activity.invalidateOptionsMenu();
    }

    /**
     * Shows the scene of this identity with these arguments; with removeCurrent the scenes shown
     * now go. False when the host has no such scene.
     */
    default boolean gotoScene(Bundle arguments, String sceneIdentity, boolean removeCurrent) {
        SunnyContainerView container = sceneContainer();
        if (container == null) return false;
        if (removeCurrent) container.removeAllScene();
        return container.startScene(arguments, sceneIdentity);
    }

    /** The scene shown now goes and the one shown before it comes back; false: there is none. */
    default boolean gotoPreviousScene() {
        SunnyContainerView container = sceneContainer();
        return container != null && container.removeForegroundScene();
    }

    /** The scene made a new adapter: it is bound to the scene now. */
    default void setNewAdapter(ISunnyScene scene, SceneAdapter adapter) {
        if (scene != null && adapter != null) scene.onBindAdapter();
    }

    /** The fragment of the tab the scenes are shown in (the control's own fragment here). */
    default Fragment tabFragmentReference() {
        return mfragmentReference();
    }

    default MenuInflater getMenuInflater() {
        Activity activity = activityReference();
        return activity == null ? null : activity.getMenuInflater();
    }

    /** The view the scenes' views are shown in, or null. */
    default ViewGroup controlView() {
        Fragment fragment = mfragmentReference();
        View view = fragment == null ? null : fragment.getView();
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    /** The container the scenes are shown in: the control view when it is one, or null. */
    default SunnyContainerView sceneContainer() {
        ViewGroup view = controlView();
        return view instanceof SunnyContainerView ? (SunnyContainerView) view : null;
    }

    /** The touch moves on the scenes' container go to this listener (null: none). */
    default void setOnMoveEventListener(SunnyContainerView.OnMoveEventListener listener) {
        ViewGroup view = controlView();
        if (view instanceof SunnyContainerView) {
            ((SunnyContainerView) view).setOnMoveEventListener(listener);
        }
    }

    /** The scene of this identity the control shows, or null. */
    default ISunnyScene getScene(String sceneIdentity) {
        SunnyContainerView container = sceneContainer();
        return container == null ? null : container.getScene(sceneIdentity);
    }

    default ISunnyScene getForegroundScene() {
        SunnyContainerView container = sceneContainer();
        return container == null ? null : container.getForegroundScene();
    }

    default boolean isSceneExist(String sceneIdentity) {
        return getScene(sceneIdentity) != null;
    }

    default int getSceneCount() {
        SunnyContainerView container = sceneContainer();
        return container == null ? 0 : container.getSceneCount();
    }

    /** Whether a scene is coming in just now. */
    default boolean isSceneChangeInProgress() {
        SunnyContainerView container = sceneContainer();
        return container != null && container.getForegroundSceneInProgress() != null;
    }

    /** A scene is ready to play its animation. */
    default void onNotifyAnimationReady() {
    }

    /** Whether the options menu is being prepared because its data was bound. */
    default boolean isInvalidateOptionsMenu() {
        return false;
    }

    /** The options menu is prepared again once the scene's data is bound. */
    default void invalidateOptionsMenuUponDataBind() {
        invalidateOptionsMenu();
    }
}
