/*
 * Defines the effect types that the engine pool uses as keys for its per-type queues.
 */
package com.htc.photoenhancer.Effect.EffectsEngine;

public abstract class EffectEngine {
    private static final String TAG = EffectEngine.class.getSimpleName();

    public enum EffectType {
        HtcEffect,
    }
}
