/*
 * Sets up and tears down EGL for the controller's rendering. init picks the default display and an
 * RGBA8888 ES2 config with a 16-bit depth buffer that can feed an encoder. It then makes a context
 * and a window surface, makes the context current on that surface, and only after that creates the
 * inherited frame buffer. setCurrentSurface swaps the window surface and keeps the context, and
 * release undoes all of this in reverse order.
 */
package com.htc.videoengine;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.htc.videoengine.common.Common;

/**
 * The controller's GL state on API 17 and later (EGL14): one context, a window surface on the
 * output node's target and one frame buffer that render-to-texture targets are attached to.
 * Every call must come from the visual schedule thread that called init().
 */
class GLHelper extends GLRenderTargets {
    /**
     * Attribute of the EGL_ANDROID_recordable extension. Asking for it picks a config whose
     * surfaces can be used with a video encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mConfig;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    private static void check(boolean ok, String what) throws Common.CommonException {
        // The error is read even when ok is true, and reading it clears it, so an error left by an
        // earlier EGL call on this thread also fails this step.
        int error = EGL14.eglGetError();
        if (!ok || error != EGL14.EGL_SUCCESS) {
            throw new Common.CommonException(what + " failed, EGL error 0x" + Integer.toHexString(error), error);
        }
    }

    public void init(Surface target, int width, int height) throws Common.CommonException {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mDisplay == null || mDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new Common.CommonException("eglGetDisplay failed", -1);
        }
        int[] version = new int[2];
        check(EGL14.eglInitialize(mDisplay, version, 0, version, 1), "eglInitialize");

        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config. A count of 0 means none matched and configs[0]
        // stays null.
        check(EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0), "eglChooseConfig");
        if (count[0] == 0 || configs[0] == null) {
            throw new Common.CommonException("No EGL config", -1);
        }
        mConfig = configs[0];

        // Client version 2 matches the ES2 renderable type requested in attribs.
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        check(mContext != null && mContext != EGL14.EGL_NO_CONTEXT, "eglCreateContext");

        // The surface must be current before createFrameBuffer, since the frame buffer is made in
        // this context.
        setCurrentSurface(target, width, height);
        createFrameBuffer();
    }

    /**
     * Replaces the window surface (the output node changed its target or size) and makes the
     * context current on it.
     */
    public void setCurrentSurface(Surface target, int width, int height) throws Common.CommonException {
        if (mSurface != EGL14.EGL_NO_SURFACE) {
            // The old surface is unbound before it is destroyed, so the context is never current
            // on a destroyed surface.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mDisplay, mSurface);
            mSurface = EGL14.EGL_NO_SURFACE;
        }
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, target, surfaceAttribs, 0);
        check(mSurface != null && mSurface != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface");
        check(EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext), "eglMakeCurrent");
        mWidth = width;
        mHeight = height;
    }

    /** Time stamp, in microseconds, of the frame the next swap hands to an encoder surface. */
    public void setPresentationTime(long presentationTimeUs) {
        // EGL takes nanoseconds, so the microseconds are scaled by 1000: 33,333 µs becomes
        // 33,333,000 ns.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, presentationTimeUs * 1000);
    }

    public void swapBuffers() throws Common.CommonException {
        check(EGL14.eglSwapBuffers(mDisplay, mSurface), "eglSwapBuffers");
    }

    public void release() {
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // The frame buffer is deleted while the context is still current, before anything is
            // unbound.
            deleteFrameBuffer();
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            if (mContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
            EGL14.eglTerminate(mDisplay);
        }
        // The fields are reset even when no display was set, so a second release skips all EGL
        // calls.
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mSurface = EGL14.EGL_NO_SURFACE;
    }
}
