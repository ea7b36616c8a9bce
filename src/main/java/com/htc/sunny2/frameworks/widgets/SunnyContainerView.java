package com.htc.sunny2.frameworks.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

import java.util.ArrayList;

/**
 * The view that shows a stack of scenes: the foreground scene on top, and the scene being brought
 * in while a scene change is in progress.
 */
public class SunnyContainerView extends FrameLayout {
    private final ArrayList<ISunnyScene> mScenes = new ArrayList<ISunnyScene>();
    /** The view of each scene of mScenes (null: it shows none). */
    private final ArrayList<View> mSceneViews = new ArrayList<View>();
    private ISunnyScene mSceneInProgress = null;

    public SunnyContainerView(Context context) {
        super(context);
    }

    /** The scene on top of the stack, or null. */
    public ISunnyScene getForegroundScene() {
        return mScenes.isEmpty() ? null : mScenes.get(mScenes.size() - 1);
    }

    /** The scene coming in while a change runs, or null. */
    public ISunnyScene getForegroundSceneInProgress() {
        return mSceneInProgress;
    }

    /** Makes the scenes this view shows, by identity. */
    public interface SceneFactory {
        ISunnyScene sceneFactory(String sceneIdentity);
    }

    private SceneFactory mSceneFactory = null;

    public void setSceneFactory(SceneFactory factory) {
        mSceneFactory = factory;
    }

    /**
     * Puts the scene of this identity on top of the stack (arguments: what it shows): its view is
     * shown, it is entered and comes to the front; false: no such scene.
     */
    public boolean startScene(Bundle arguments, String sceneIdentity) {
        ISunnyScene scene = mSceneFactory == null ? null : mSceneFactory.sceneFactory(sceneIdentity);
        if (scene == null) return false;
        mSceneInProgress = scene;
        View view = scene.onCreateSceneView();
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScenes.add(scene);
        mSceneViews.add(view);
        scene.onEnterScene(arguments);
        scene.onSendToForeground(arguments);
        mSceneInProgress = null;
        return true;
    }

    /** Whether a scene of this identity is in the stack. */
    public boolean isSceneExist(String sceneIdentity) {
        for (ISunnyScene scene : mScenes) {
            if (sceneIdentity != null && sceneIdentity.equals(scene.sceneIdentity())) return true;
        }
        return false;
    }

    /** The scene of this identity in the stack, or null. */
    public ISunnyScene getScene(String sceneIdentity) {
        for (ISunnyScene scene : mScenes) {
            if (sceneIdentity != null && sceneIdentity.equals(scene.sceneIdentity())) return scene;
        }
        return null;
    }

    /** Whether a scene change runs now (no other may start or go back). */
    public boolean isSceneChangeLocked() {
        return mSceneInProgress != null;
    }

    public int getSceneCount() {
        return mScenes.size();
    }

    /** The scene on top goes (it leaves, with its view); the one below comes to the front. False: none below. */
    public boolean removeForegroundScene() {
        if (mScenes.size() < 2) return false;
        ISunnyScene scene = mScenes.remove(mScenes.size() - 1);
        View view = mSceneViews.remove(mSceneViews.size() - 1);
        scene.onLeaveScene();
        if (view != null) removeView(view);
        getForegroundScene().onSendToForeground(null);
        return true;
    }

    /** Drops every scene (each leaves) and its views. */
    public void removeAllScene() {
        for (ISunnyScene scene : new ArrayList<ISunnyScene>(mScenes)) scene.onLeaveScene();
        mScenes.clear();
        mSceneViews.clear();
        mSceneInProgress = null;
        removeAllViews();
    }

    /** A new intent for the host: the scene on top is brought to the front with its extras. */
    public void onNewIntent(android.content.Intent intent) {
        ISunnyScene scene = getForegroundScene();
        if (scene != null && intent != null) scene.onSendToForeground(intent.getExtras());
    }

    /** A storage was connected: each scene hears it; true when one handled it. */
    public boolean onBroadcastMediaConnected(Context context, android.content.Intent intent) {
        boolean handled = false;
        for (ISunnyScene scene : new ArrayList<ISunnyScene>(mScenes)) {
            if (scene instanceof com.htc.sunny2.scene.GalleryBaseScene) {
                handled |= ((com.htc.sunny2.scene.GalleryBaseScene<?, ?>) scene).onBroadcastMediaConnected(context, intent);
            }
        }
        return handled;
    }

    /** A storage was disconnected: each scene hears it; true when one handled it. */
    public boolean onBroadcastMediaDisconnected(Context context, android.content.Intent intent) {
        boolean handled = false;
        for (ISunnyScene scene : new ArrayList<ISunnyScene>(mScenes)) {
            if (scene instanceof com.htc.sunny2.scene.GalleryBaseScene) {
                handled |= ((com.htc.sunny2.scene.GalleryBaseScene<?, ?>) scene).onBroadcastMediaDisconnected(context, intent);
            }
        }
        return handled;
    }

    /** Hears the moves of a touch on the scenes (e.g. a swipe before the scene's data is there). */
    public interface OnMoveEventListener {
        /** True when the move was handled. */
        boolean onActionMoveEvent();
    }

    private OnMoveEventListener mOnMoveEventListener = null;
    private View.OnTouchListener mTouchHook = null;

    /** Sees every touch on the scenes before their views do (a host's pinch; null: none). */
    public void setTouchHook(View.OnTouchListener hook) {
        mTouchHook = hook;
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (mTouchHook != null) mTouchHook.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    public void setOnMoveEventListener(OnMoveEventListener listener) {
        mOnMoveEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
        OnMoveEventListener listener = mOnMoveEventListener;
        if (listener != null && event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) listener.onActionMoveEvent();
        return super.onInterceptTouchEvent(event);
    }

    /** The view of the scene on top gets this next focus in this direction (View.FOCUS_*; -1: none). */
    public void set3DViewNextFocus(int direction, int viewId) {
        View view = mSceneViews.isEmpty() ? null : mSceneViews.get(mSceneViews.size() - 1);
        if (view == null) return;
        int id = viewId < 0 ? View.NO_ID : viewId;
        if (direction == View.FOCUS_DOWN) view.setNextFocusDownId(id);
        else if (direction == View.FOCUS_UP) view.setNextFocusUpId(id);
        else if (direction == View.FOCUS_LEFT) view.setNextFocusLeftId(id);
        else if (direction == View.FOCUS_RIGHT) view.setNextFocusRightId(id);
    }

    /** Work for a full screen's preparator to run once it is set up: the views are laid out again. */
    public Runnable getInitBackgroundCallback() {
        return new Runnable() {
            public void run() {
                post(new Runnable() {
                    public void run() {
                        requestLayout();
                    }
                });
            }
        };
    }
}
