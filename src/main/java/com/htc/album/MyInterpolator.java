/*
 * Decelerating interpolator: the output rises quickly and slows as it nears 1.
 */
package com.htc.album;

import android.view.animation.Interpolator;

class MyInterpolator implements Interpolator {
    private float mFactor = 1.f;
    public MyInterpolator(float factor) {
        mFactor = factor;
    }
    public float getInterpolation(float input) {
        // Computes 1-(1-t)^(2*factor); with factor 1, t=0.5 gives 0.75.
        return (float)(1 - Math.pow((1 - input), 2 * mFactor));
    }
}
