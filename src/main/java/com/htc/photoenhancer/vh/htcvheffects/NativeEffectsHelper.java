/*
 * Gives Java access to a native effects library that is loaded when the class initializes. The
 * instance methods forward to static native methods. Some first unpack format objects into
 * primitives or arrays, and the others pass their arguments or objects straight through. The
 * natives receive no object reference, and several, such as render and nativeInit, are public and
 * called directly.
 */
package com.htc.photoenhancer.vh.htcvheffects;

import com.htc.htcvheffects.formats.ColorFormat;
import com.htc.htcvheffects.formats.FilterFormat;
import com.htc.htcvheffects.formats.LayoutFormat;
import com.htc.htcvheffects.formats.TransformFormat;
import com.htc.htcvheffects.formats.TransitionFormat;

import java.nio.ByteBuffer;

public class NativeEffectsHelper {

    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("HMSGallery_enhancer_vheffects");
    }

    public void setColor(ColorFormat colorFormat) {
        // The last native argument is always 0 here.
        nativeSetColor(colorFormat.getColorType(),colorFormat.isMirror(),colorFormat.isStatic(),0);
    }

    public void setFilter (FilterFormat filterFormat) {
        // Reads exactly layers 0 to 2 into parallel arrays, so index i of both arrays describes
        // the same layer.
        int[] layerOpacity = {filterFormat.getLayerOpacity(0),filterFormat.getLayerOpacity(1),filterFormat.getLayerOpacity(2)};
        int[] layerType = {filterFormat.getLayerType(0),filterFormat.getLayerType(1),filterFormat.getLayerType(2)};
        nativeSetFilter(filterFormat.getFilterType(),filterFormat.getDuration(),filterFormat.getStartTime(), layerOpacity,layerType);
    }

    public void setTransform (TransformFormat tranFormat) {
        nativeSetTransform(tranFormat);
    }

    public void setTransition(TransitionFormat transitionFormat) {
        nativeSetTransition(transitionFormat);
    }

    public void setLayout (LayoutFormat layoutFormat) {
        nativeSetLayout(layoutFormat);
    }

    public void swapInternalRenderTarget() {
        nativeSwapInternalRenderTarget();
    }

    public void changeViewSize (int width, int height) {
        nativeChangeViewSize(width, height);
    }

    public void release() {
        nativeRelease();
    }

    /**
     * Arguments are forwarded unchanged; HtcEffect passes 0 for DS.
     */
    public void setRenderTarget(int FBO, int RT, int DS) {
        nativeSetRenderTarget(FBO,RT,DS);
    }

    public void setOrientation(int degree, int stream) {
        nativeSetOrientation(degree,stream);
    }

    /**
     * Receives FilterInitParameter, whose fields are package-private ints.
     */
    public static native void nativeInit(int width, int height, HtcEffect.FilterInitParameter fip,
                                         boolean isForHWRecord);

    private static native void nativeSetTransform(TransformFormat format);

    public static native void nativeSetTransition(TransitionFormat format);

    public static native void nativeSetColor(int type, boolean isMirror, boolean isStatic, int numParam);

    private static native void nativeSetFilter (int type, int interval, long startTimeMs, int[] numParam, int[] tokenParam);

    private static native void nativeSetLayout (LayoutFormat format);

    private static native void nativeSetRenderTarget(int FBO, int RT, int DS);

    /**
     * HtcEffect calls this directly with gl_ts 0 and index 1, after setting the render target and
     * view size.
     */
    public static native void render(long gl_ts, int OESTexture_id, int width, int height, int index);
    private static native void nativeSwapInternalRenderTarget();
    private static native void nativeChangeViewSize(int width, int height);
    private static native void nativeRelease();

    public static native int nativeIsMPOVEnable();
    public static native int nativeGetMaxTexureInput();

    public static native void nativeSetQuadData(int stream, int left, int right, int top, int bottom);
    private static native void nativeSetOrientation(int degree, int stream);
    public static native void nativeSetTranMultiQuad(int num);
    public static native void nativeSetOESSourcTexure(int rgbaTexture, int lutTexture, int setRgbFlip, int setLUTFlip);

    public static native void renderNormalImage(ByteBuffer buffer, long time, int format, int index);

    public static native void nativeStopColor();
    public static native void nativeStopFilter();
    public static native void nativeStopTransition();
    public static native void nativeStopMPOV();
    public static native void nativeStopTransform();
    public static native void nativeStopLayout();

    /**
     * Returns an int result, which HtcEffect does not read.
     */
    public static native int nativeSetParameter(String item, String value);

}
