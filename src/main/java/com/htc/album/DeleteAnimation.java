/*
 * Scales a view uniformly about a fixed pivot point and fades its alpha at the same time, with
 * both moving linearly between their from and to values along a custom interpolator. The
 * constructor also sets the duration and fill behavior, and the direction flag chooses forward or
 * reverse playback.
 */
package com.htc.album;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DeleteAnimation extends Animation
{
    private float scaleFrom, scaleTo, transFrom, transTo;

    private int mCenterX,mCenterY;

    private boolean direction; // false plays the animation in reverse

    public DeleteAnimation(float from, float to, float transFrom, float transTo, int x, int y, boolean caller, int duration, boolean before, boolean after) {
        this.scaleFrom = from;
        this.scaleTo = to;
        this.transFrom = transFrom;
        this.transTo = transTo;
        mCenterX = x;
        mCenterY = y;
        direction = caller;
        setDuration(duration);
        setFillBefore(before);
        setFillAfter(after);
        setInterpolator(new MyInterpolator(3.0f));
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With direction false the time is mirrored, so playback starts at the to values; e.g.
        // scaleFrom 1, scaleTo 0.5 and time 0.25 become time 0.75 and give scale 1 - 0.5 * 0.75 =
        // 0.625.
        if (direction != true)  interpolatedTime = 1 - interpolatedTime;
        float sx = scaleFrom + ((scaleTo - scaleFrom) * interpolatedTime);
        float sy = scaleFrom + ((scaleTo - scaleFrom) * interpolatedTime);

        t.getMatrix().setScale(sx, sy, mCenterX, mCenterY);

        t.setAlpha(transFrom + ((transTo - transFrom) * interpolatedTime));
    }

    public boolean willChangeBounds() {
        return false;
    }
}
