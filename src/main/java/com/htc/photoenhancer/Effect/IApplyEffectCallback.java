/*
 * Callback that receives the finished task of an effect application; the task carries the preset
 * result.
 */
package com.htc.photoenhancer.Effect;

import java.util.concurrent.FutureTask;

public interface IApplyEffectCallback {
    public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> task);
}
