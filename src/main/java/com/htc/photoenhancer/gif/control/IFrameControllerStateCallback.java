/*
 * Callbacks for a frame controller's listener when loop type, speed or effect change.
 */
package com.htc.photoenhancer.gif.control;

public interface IFrameControllerStateCallback {
    public void onLoopTypeChaged(FrameController.Loop type);

    public void onSpeedChaged(FrameController.Speed type);

    public void onEffectChanged(int effect);
}
