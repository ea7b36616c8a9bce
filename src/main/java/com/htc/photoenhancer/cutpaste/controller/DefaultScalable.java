package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.PointF;

/** The scaling rule of an image added without one of its own: every zoom step is taken. */
public class DefaultScalable implements ImageScalable {
    @Override
    public boolean checkZoom(float scale, float[] borderPoints, int displayWidth, int displayHeight) {
        return true;
    }

    @Override
    public boolean checkOneFingerZoom(float scale, float[] borderPoints, int displayWidth, int displayHeight,
            PointF center, float x, float y) {
        return true;
    }
}
