/*
 * Renders a native depth-based filter effect into an off-screen EGL pbuffer and reads each frame
 * back as RGBA bytes. The calls must come in this order: init (display, config and context), then
 * setupForegrounder (surface made current, native effect set up), then updateStrengthMap or
 * readBuffer as needed, and destroy at the end. The EGL handles and the output size are shared
 * between these steps. The GL work runs on the thread that made the context current.
 * genZoomEffectStrengthBuffer is pure arithmetic and needs no EGL state.
 */
package com.htc.matrix;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders the foregrounder effect off screen (an EGL pbuffer of the output size) for export:
 * init, setupForegrounder, then readBuffer for each frame, destroy at the end.
 */
public class MatrixEffects {
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;
    private EGLSurface mSurface;
    /**
     * The output size comes from setupForegrounder, and readBuffer sizes its buffer from it.
     */
    private int mWidth;
    private int mHeight;

    public void init() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into version[0] and version[1].
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Asks for an RGBA 8-bit pbuffer config for OpenGL ES 2, which matches the RGBA
        // unsigned-byte read in readBuffer.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is kept, and a count of zero means none matched.
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        mConfig = configs[0];
        // The context is not current yet; setupForegrounder binds it to the pbuffer.
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
    }

    /**
     * The zoom blur strength: 0 at the centre rising to 255 at the corners, kept at 0 where the
     * foreground strength is full.
     */
    public byte[] genZoomEffectStrengthBuffer(byte[] strength, int width, int height) {
        byte[] zoom = new byte[width * height];
        // The centre falls between pixels for even sizes (width 4 gives cx 1.5), and max is the
        // distance from the centre to a corner.
        float cx = (width - 1) / 2f, cy = (height - 1) / 2f;
        float max = (float) Math.hypot(cx, cy);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Runs from 0 at the centre to 1 at the corners. A 1x1 image has max 0 and gets 0.
                float radial = max > 0 ? (float) Math.hypot(x - cx, y - cy) / max : 0f;
                // Strength bytes are read unsigned, and a null or too-short array counts as 0.
                int foreground = strength != null && strength.length > y * width + x ? strength[y * width + x] & 0xff : 0;
                // Radial 0.5 with foreground 55 gives round(0.5 × 200) = 100, and foreground 255
                // gives 0. Values up to 255 are stored as signed bytes.
                zoom[y * width + x] = (byte) Math.round(radial * (255 - foreground));
            }
        }
        return zoom;
    }

    /** Makes an output surface of outputWidth x outputHeight current and sets the effect up on it. */
    public void setupForegrounder(Bitmap image, byte[] depth, int depthWidth, int depthHeight,
            byte[] strength, int strengthWidth, int strengthHeight, int filterType, Bitmap asset,
            int outputWidth, int outputHeight) {
        mWidth = outputWidth;
        mHeight = outputHeight;
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig,
                new int[] { EGL14.EGL_WIDTH, outputWidth, EGL14.EGL_HEIGHT, outputHeight, EGL14.EGL_NONE }, 0);
        // The surface and context must be current on this thread before the native calls below
        // issue GL commands.
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        // Native state is initialised first, then the viewport, assets and filter. The filter
        // setup, which takes the strength map, comes last.
        MatrixJNILib.initialize(depth, depthWidth, depthHeight, image, outputWidth, outputHeight);
        MatrixJNILib.setViewportSize(outputWidth, outputHeight);
        MatrixJNILib.setEffectAssets(filterType, new Bitmap[] { asset });
        MatrixJNILib.setupFilterEffect(depth, depthWidth, depthHeight, strength, strengthWidth, strengthHeight, filterType);
    }

    /**
     * Replaces the strength map used by later renders. The setup must already be done.
     */
    public void updateStrengthMap(byte[] strength, int width, int height) {
        MatrixJNILib.setStrengthMap(strength, width, height);
    }

    /** Renders a frame and returns its RGBA pixels, bottom row first. */
    public ByteBuffer readBuffer() {
        // Four bytes per RGBA pixel, in a direct buffer with native byte order for glReadPixels.
        ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
        MatrixJNILib.render();
        // Reading starts at the lower-left origin of GL, so the bottom row comes first.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Sets the position back to 0 so the caller reads from the first pixel.
        pixels.rewind();
        return pixels;
    }

    public void destroy() {
        // Native resources are released before the context is unbound.
        MatrixJNILib.finishCommon();
        if (mDisplay != null && mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context actually be freed.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mSurface != null) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglTerminate(mDisplay);
        }
        // A cleared display makes a second destroy skip the EGL calls.
        mDisplay = null;
    }
}
