/*
 * Wraps a native library that computes refocus images, strength maps and a depth buffer.
 * initEngine must run before the other calls, and deinit releases the native state. mInited guards
 * against double init and double release, but it is per instance, while every native method is
 * static, so all instances share one native state. The bitmap helpers copy the returned bytes into
 * bitmaps of 1280x720 in landscape or 720x1280 in portrait.
 */
package com.htc.duoexporter.bokeh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;

public class BokehEngine {
    static {
        System.loadLibrary("HMSGallery_libDuoShare");
    }

    private String mPath = null;
    private boolean mInited = false;

    /**
     * A repeated call is logged and ignored, so the first path stays in effect.
     */
    public void initEngine(String path) {
        if(true == mInited) {
            Log.e("BokehEngine", "Engine has been initialized, no need to init again");
            return;
        }
        mPath = path;
        init(mPath);
        mInited = true;
    }
    /**
     * Clearing the flag lets initEngine run again, for example with a new path.
     */
    public void deinit() {
        if(!mInited) {
            Log.e("BokehEngine", "Engine is not initialized yet, cannot release");
            return;
        } else {
            release();
            mInited = false;
        }
    }
    public void generateUFocusImages(int bokehCurveType, int ROI_X, int ROI_Y) {
        getUFocusImages( bokehCurveType, ROI_X, ROI_Y);
    }

    public void generateStrengthMaps(int ROI_X, int ROI_Y) {
        getStrengthMaps(ROI_X, ROI_Y);
    }

    /**
     * Index -1 requests the mask from the native side. ALPHA_8 uses one byte per pixel, so the
     * buffer must hold width times height bytes (921600 in either orientation). Because the source
     * and destination rectangles are the same size, drawing onto the ARGB_8888 bitmap does not
     * scale. It converts the alpha-only mask into a full-colour bitmap tinted with the default
     * Paint colour.
     */
    public Bitmap getUFocusMaskBitmap(boolean isLandscape) {
        Bitmap bmpResize = null;
        byte[] data = getUFocusImage(-1);
        if (data == null) {
            bmpResize = null;
        } else {
            final int width = isLandscape ? 1280 : 720;
            final int height = isLandscape ? 720 : 1280;
            final int maskWidth = isLandscape ? 1280 : 720;
            final int maskHeight = isLandscape ? 720 : 1280;
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            ByteBuffer buf = ByteBuffer.wrap(data);
            bmp.copyPixelsFromBuffer(buf);
            bmpResize = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpResize);
            c.drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0, maskWidth, maskHeight),
                    new Paint());
            bmp.recycle();
        }
        return bmpResize;
    }

    /**
     * Performs the same ALPHA_8 to ARGB_8888 conversion on bytes supplied by the caller. It is
     * static, so it does not need an initialised engine.
     */
    public static Bitmap getForegrounderMaskBitmap(boolean isLandscape, byte[] data) {
        Bitmap bmpResize = null;
        if (data == null) {
            bmpResize = null;
        } else {
            final int width = isLandscape ? 1280 : 720;
            final int height = isLandscape ? 720 : 1280;
            final int maskWidth = isLandscape ? 1280 : 720;
            final int maskHeight = isLandscape ? 720 : 1280;
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            ByteBuffer buf = ByteBuffer.wrap(data);
            bmp.copyPixelsFromBuffer(buf);
            bmpResize = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpResize);
            c.drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0, maskWidth, maskHeight),
                    new Paint());
            bmp.recycle();
        }
        return bmpResize;
    }

    /**
     * ARGB_8888 uses four bytes per pixel, so the buffer must hold at least 3686400 bytes for
     * either orientation. copyPixelsFromBuffer throws if the buffer is smaller.
     */
    public Bitmap getUFocusImageBitmap(int index, boolean isLandscape) {
        byte[] data = getUFocusImage(index);
        Bitmap bmp = null;
        if (data == null) {
            bmp = null;
        } else {
            final int width = isLandscape ? 1280 : 720;
            final int height = isLandscape ? 720 : 1280;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteBuffer buf = ByteBuffer.wrap(data);
            bmp.copyPixelsFromBuffer(buf);
        }

        return bmp;
    }

    public byte[] getStrengthMapBuffer(int index) {
        byte[] data = getStrengthMap(index);
        return data;
    }

    public Point getUFocusROIPoint() {
        Point normalROIPoint = getUFocusROI();
        return normalROIPoint;
    }

    /**
     * Calls triggerDepthMap before reading, so every call asks the native side to produce the
     * depth map again. getDepthMapWidth and getDepthMapHeight give the dimensions for interpreting
     * the returned bytes.
     */
    public byte[] getDepthRawBuffer() {
        this.triggerDepthMap();
        byte[] data = this.getDepthBuffer();
        Log.i("TAG"," data " +data);
        return data;
    }

    public int getDepthMapWidth() {
        int width = this.getDepthWidth();
        return width;
    }

    public int getDepthMapHeight() {
        int height = this. getDepthHeight();
        return height;
    }

    private static native byte[] getDepthBuffer();
    private static native int    getDepthHeight();
    private static native int    getDepthWidth();
    private static native void  init(String path);
    private static native void  release();
    private static native void  triggerDepthMap();
    private static native Point getUFocusROI();
    private static native void  getUFocusImages(int bokehCurveType, int ROI_X, int ROI_Y);
    private static native byte[]  getUFocusImage(int bokehCurveType);
    private static native void getStrengthMaps(int ROI_X, int ROI_Y);
    private static native byte[] getStrengthMap(int index);
}
