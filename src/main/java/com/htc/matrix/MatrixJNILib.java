package com.htc.matrix;

import android.graphics.Bitmap;

import com.htc.fractal.TypographyComponent;

import java.nio.ByteBuffer;

/**
 * The native 3D engine behind the dual-lens effects (Dimension Plus mesh, background filters,
 * foregrounder, Four Seasons with its date and location text). Every call works on the one engine
 * the process holds and needs the GL context that initialize() ran on.
 */
public class MatrixJNILib {

    /** Slots of the text bitmaps; the ordinal is the slot index. */
    public enum Typography {
        DATE_YEAR, DATE_DATE, DATE_DAY, LOCATION
    }

    static {
        System.loadLibrary("HMSGallery_libMatrix");
    }

    public static native void initialize(byte[] depth, int depthWidth, int depthHeight, Bitmap image, int viewWidth, int viewHeight);
    public static native void import3DMesh(byte[] depth, int depthWidth, int depthHeight, Bitmap image, Bitmap[] assets, int viewWidth, int viewHeight);
    public static native void finishCommon();
    public static native void render();
    public static native void setViewportSize(int width, int height);
    /** Renders the effect at width x height and reads the RGBA pixels into the buffer. */
    public static native void saveImage(ByteBuffer output, int width, int height);

    public static native void setup3DMeshEffect(byte[] depth, int depthWidth, int depthHeight, boolean flag);
    public static native void set3DStrength(float strength);
    public static native void setMeshCamBound(float x, float y);
    public static native void surroundCamera(float x, float y);
    public static native boolean isMeshCamOnHit();
    public static native void refineDepthByMask(byte[] depth, int depthWidth, int depthHeight, Bitmap mask);

    public static native void setupFilterEffect(byte[] depth, int depthWidth, int depthHeight, byte[] strength, int strengthWidth, int strengthHeight, int filterType);
    public static native void setEffectAssets(int filterType, Bitmap[] assets);
    public static native void setStrengthMap(byte[] strength, int width, int height);
    public static native void setForegrounderPoint(float x, float y);
    public static native void setInkOffset(float x, float y);
    public static native float getInkOffsetX();
    public static native float getInkOffsetY();

    public static native void set3DCameraEffect(int season, Bitmap[] assets, int mode);
    public static native void setTextBitmap(int slot, Bitmap text);
    public static native void enableDateText(boolean enable);
    public static native void enableLocationText(boolean enable);
    public static native void setTextComponent(TypographyComponent component);
    public static native void setTextComponentCount(int count);
    public static native void updateTextParticleSystem();
    public static native void setFPS(int fps);
    /** Length of the effect's animation, in milliseconds. */
    public static native int getTotalFrameTime();
    public static native float getAnimationDuration();
    public static native void setAnimationTime(float time);
}
