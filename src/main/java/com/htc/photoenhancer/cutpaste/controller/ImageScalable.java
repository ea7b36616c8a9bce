package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.PointF;

/**
 * Decides whether a pasted image may take a zoom step: scale is the step's factor, borderPoints the
 * image's current corners (x0, y0 ... x3, y3) on a display of displayWidth x displayHeight.
 */
public interface ImageScalable {
    boolean checkZoom(float scale, float[] borderPoints, int displayWidth, int displayHeight);

    boolean checkOneFingerZoom(float scale, float[] borderPoints, int displayWidth, int displayHeight,
            PointF center, float x, float y);
}
