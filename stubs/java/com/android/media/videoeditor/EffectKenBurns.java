// Stand-in for the platform video editor (com.android.media.videoeditor): a pan and zoom over an image.
package com.android.media.videoeditor;

import android.graphics.Rect;

public class EffectKenBurns extends Effect {
    public EffectKenBurns(MediaItem mediaItem, String effectId, Rect startRect, Rect endRect, long startTimeMs, long durationMs) {
        super(mediaItem, effectId, startTimeMs, durationMs);
    }
}
