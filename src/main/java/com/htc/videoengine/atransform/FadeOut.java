/*
 * Fade-out transform node that uses the FadeOut audio effect type.
 */
package com.htc.videoengine.atransform;

import com.htc.media.audio.AudioEffect;

public class FadeOut extends AudioEffectImp
{
    public FadeOut()
    {
        super(AudioEffect.EffectType.FadeOut);
    }
}
