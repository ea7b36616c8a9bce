/*
 * Sets up an EGL10 display, an OpenGL ES 2 context and a window surface on an Android Surface, and
 * turns failures into Common.CommonException. init must run first: it fills mEgl, mDisplay,
 * mConfig and mContext, makes a window surface current through setCurrentSurface, then creates the
 * frame buffer inherited from GLRenderTargets. setCurrentSurface can later swap in another output
 * surface with the same config and context. swapBuffers presents a frame, and release frees the GL
 * and EGL objects in reverse order of creation. The inherited mWidth and mHeight track the current
 * output size for setRenderTargetToOutput.
 */
package com.htc.videoengine;

import android.view.Surface;

import com.htc.videoengine.common.Common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The controller's GL state before API 17 (EGL10). Same contract as GLHelper, without presentation
 * time stamps.
 */
class GLHelper10 extends GLRenderTargets {
    /**
     * Attribute key given to eglCreateContext with the value 2, asking for an OpenGL ES 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit put in the config attributes, so the chosen config can back an ES 2
     * context.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 mEgl;
    // Null until init(): EGL10's constants need the EGL implementation loaded.
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLConfig mConfig;
    private EGLSurface mSurface;

    /**
     * Reads eglGetError even when ok is true, so an error left pending by an earlier EGL call also
     * fails here. When only ok is false, the exception's code is EGL_SUCCESS.
     */
    private void check(boolean ok, String what) throws Common.CommonException {
        int error = mEgl.eglGetError();
        if (!ok || error != EGL10.EGL_SUCCESS) {
            throw new Common.CommonException(what + " failed, EGL error 0x" + Integer.toHexString(error), error);
        }
    }

    public void init(Surface target, int width, int height) throws Common.CommonException {
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == null || mDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new Common.CommonException("eglGetDisplay failed", -1);
        }
        // The array receives the major and minor EGL version; it is not kept.
        check(mEgl.eglInitialize(mDisplay, new int[2]), "eglInitialize");
        // Asks for 8 bits per RGBA channel and a 16-bit depth buffer, limited to configs that can
        // render ES 2.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config. count says how many came back, so a successful
        // call can still find none.
        check(mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, count), "eglChooseConfig");
        if (count[0] == 0 || configs[0] == null) {
            throw new Common.CommonException("No EGL config", -1);
        }
        mConfig = configs[0];
        mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT,
                new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        check(mContext != null && mContext != EGL10.EGL_NO_CONTEXT, "eglCreateContext");
        // The surface and context must be current before createFrameBuffer, because
        // glGenFramebuffers works on the current context.
        setCurrentSurface(target, width, height);
        createFrameBuffer();
    }

    public void setCurrentSurface(Surface target, int width, int height) throws Common.CommonException {
        // Unbinds the old surface before destroying it, so it is never destroyed while current. On
        // the first call, from init, mSurface is still null.
        if (mSurface != null && mSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mDisplay, mSurface);
            mSurface = null;
        }
        mSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, target, null);
        check(mSurface != null && mSurface != EGL10.EGL_NO_SURFACE, "eglCreateWindowSurface");
        // The new surface becomes both the draw and the read surface, with the one context made in
        // init.
        check(mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext), "eglMakeCurrent");
        mWidth = width;
        mHeight = height;
    }

    public void swapBuffers() throws Common.CommonException {
        check(mEgl.eglSwapBuffers(mDisplay, mSurface), "eglSwapBuffers");
    }

    public void release() {
        // EGL calls are skipped when init never got a display. The fields are cleared either way,
        // so a second release makes no EGL calls.
        if (mEgl != null && mDisplay != null && mDisplay != EGL10.EGL_NO_DISPLAY) {
            // Deletes the frame buffer while the context is still current, before it is unbound.
            deleteFrameBuffer();
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (mSurface != null && mSurface != EGL10.EGL_NO_SURFACE) {
                mEgl.eglDestroySurface(mDisplay, mSurface);
            }
            if (mContext != null && mContext != EGL10.EGL_NO_CONTEXT) {
                mEgl.eglDestroyContext(mDisplay, mContext);
            }
            mEgl.eglTerminate(mDisplay);
        }
        mDisplay = null;
        mContext = null;
        mSurface = null;
    }
}
