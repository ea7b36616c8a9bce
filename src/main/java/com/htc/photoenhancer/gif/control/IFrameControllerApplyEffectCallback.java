/*
 * Callback when an effect is applied, with process type, effect and index.
 */
package com.htc.photoenhancer.gif.control;

public interface IFrameControllerApplyEffectCallback {
    public void onApplyEffect(int procType, int effect, int index);
}
