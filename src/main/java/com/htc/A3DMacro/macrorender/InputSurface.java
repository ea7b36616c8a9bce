/*
 * Sets up EGL on the default display with an RGBA 8888 config, a 16-bit depth buffer and an ES 2
 * context, plus a window surface over the given Surface; the constructor throws if any step fails.
 * A caller makes it current on the thread that will issue GL calls, draws, then either swaps the
 * frame to the Surface or reads it back as a Bitmap. The object owns its three EGL handles, and
 * release() destroys and clears them.
 */
package com.htc.A3DMacro.macrorender;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An OpenGL ES 2 context drawing into a Surface, for rendering 3D macro frames off screen and
 * reading them back.
 */
public class InputSurface {
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface;

    public InputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface is null");
        }
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into version[0] and version[1].
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; the call can succeed and still report none, hence
        // the count check.
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // The surface needs the same config as the context so that makeCurrent can bind them
        // together.
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        if (mContext == null || mContext.equals(EGL14.EGL_NO_CONTEXT)
                || mSurface == null || mSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("unable to create EGL context or surface");
        }
    }

    /**
     * Every GL call, including building a Mesh3DRender, needs this done first on the same thread.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Reports failure as false instead of throwing, leaving the choice to the caller.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    /** The frame drawn so far, top row first. */
    public Bitmap readPixels(int width, int height) {
        // 4 bytes per pixel, e.g. 1920x1080 needs 8,294,400 bytes; the buffer is direct so GL can
        // write into it.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // GL rows run bottom to top; flip them while packing ARGB colours.
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row y of the bitmap comes from GL row height-1-y: with height 1080, y = 0 reads
                // GL row 1079, the top of the frame.
                int i = ((height - 1 - y) * width + x) * 4;
                // GL's bytes are R, G, B, A; they are repacked as the bitmap's ARGB int, alpha in
                // the high byte.
                colors[y * width + x] = (pixels.get(i + 3) & 0xff) << 24 | (pixels.get(i) & 0xff) << 16
                        | (pixels.get(i + 1) & 0xff) << 8 | (pixels.get(i + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        // A second call finds mDisplay null and only clears the fields. The context is unbound
        // first so that the surface and context can be destroyed.
        if (mDisplay != null && mDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mDisplay, mSurface);
            EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglTerminate(mDisplay);
        }
        mDisplay = null;
        mContext = null;
        mSurface = null;
    }
}
