package com.htc.album.Animation;

import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;

/**
 * Turns a pinch on a scene of a pinch ladder into a change of scene: pinching in goes to the
 * scene's next (coarser) level, pinching out to its previous (finer) one, once the pinch ends
 * past the threshold; a pinch that ends short of it is cancelled.
 */
public class pinchAnimationHelper {
    /** Scale factors a pinch must pass for the scene to change. */
    static final float PINCH_IN_THRESHOLD = 0.8f;
    static final float PINCH_OUT_THRESHOLD = 1.25f;

    private final ScaleGestureManager.IFingerGestureCallback mCallback;
    private final ISceneLevel mLevel;
    /** The level the pinch going on leads to (null: none). */
    private String mPendingScene = null;

    public <T extends ScaleGestureManager.IFingerGestureCallback & ISceneLevel> pinchAnimationHelper(
            ISceneDisplayControl sceneControl, T scene) {
        mCallback = scene;
        mLevel = scene;
    }

    /** A pinch in goes on: true when there is a next level to go to. */
    public boolean onPinchIn(int mode, float scaleFactor, float prevScaleFactor) {
        mPendingScene = mLevel.getNextScene();
        return mPendingScene != null;
    }

    /** A pinch out goes on: true when there is a previous level to go to. */
    public boolean onPinchOut(int mode, float scaleFactor, float prevScaleFactor) {
        mPendingScene = mLevel.getPreviousScene();
        return mPendingScene != null;
    }

    /** The host asks for the given scene at once (e.g. from a button): change to it. */
    public void onPinch(String sceneId) {
        if (sceneId != null) {
            mCallback.onDoSceneChange(sceneId);
        }
        onResetAnimValue();
    }

    public void onPinchEnd(int mode, ScaleGestureManager.PINCH_STATE pinchState, float scaleFactor, float prevScaleFactor) {
        String target = null;
        if ((ScaleGestureManager.PINCH_STATE.IN == pinchState && scaleFactor <= PINCH_IN_THRESHOLD)
                || (ScaleGestureManager.PINCH_STATE.OUT == pinchState && scaleFactor >= PINCH_OUT_THRESHOLD)) {
            target = mPendingScene;
        }
        onResetAnimValue();
        if (target != null) {
            mCallback.onDoSceneChange(target);
        }
    }

    /** Back to no pinch, so the next pinch starts fresh. */
    public void onResetAnimValue() {
        mPendingScene = null;
    }
}
