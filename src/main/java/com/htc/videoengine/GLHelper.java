package com.htc.videoengine;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.htc.videoengine.common.Common;

/**
 * The controller's GL state on API 17 and later (EGL14): one context, a window surface on the
 * output node's target and one frame buffer that render-to-texture targets are attached to.
 * Every call must come from the visual schedule thread that called init().
 */
class GLHelper {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mConfig;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    private int mFrameBuffer;
    private int mWidth;
    private int mHeight;

    private static void check(boolean ok, String what) throws Common.CommonException {
        int error = EGL14.eglGetError();
        if (!ok || error != EGL14.EGL_SUCCESS) {
            throw new Common.CommonException(what + " failed, EGL error 0x" + Integer.toHexString(error), error);
        }
    }

    private static void checkGL(String what) throws Common.CommonException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new Common.CommonException(what + " failed, GL error 0x" + Integer.toHexString(error), error);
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
        check(EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0), "eglChooseConfig");
        if (count[0] == 0 || configs[0] == null) {
            throw new Common.CommonException("No EGL config", -1);
        }
        mConfig = configs[0];

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        check(mContext != null && mContext != EGL14.EGL_NO_CONTEXT, "eglCreateContext");

        setCurrentSurface(target, width, height);

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        checkGL("glGenFramebuffers");
        mFrameBuffer = frameBuffers[0];
    }

    /**
     * Replaces the window surface (the output node changed its target or size) and makes the
     * context current on it.
     */
    public void setCurrentSurface(Surface target, int width, int height) throws Common.CommonException {
        if (mSurface != EGL14.EGL_NO_SURFACE) {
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

    public int createTextureOES() throws Common.CommonException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        checkGL("createTextureOES");
        return textures[0];
    }

    public int createTexture2D(int pixelFormat, int width, int height) throws Common.CommonException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        checkGL("createTexture2D");
        return textures[0];
    }

    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void releaseTexture(int textureID) {
        if (textureID != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureID }, 0);
        }
    }

    /** Renders into the texture through the helper's frame buffer. */
    public void setRenderTarget(int textureID, int width, int height) throws Common.CommonException {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureID, 0);
        GLES20.glViewport(0, 0, width, height);
        checkGL("setRenderTarget");
    }

    /** Renders into the output node's window surface. */
    public void setRenderTargetToOutput() throws Common.CommonException {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        checkGL("setRenderTargetToOutput");
    }

    public int getFrameBuffer() {
        return mFrameBuffer;
    }

    /** Time stamp, in microseconds, of the frame the next swap hands to an encoder surface. */
    public void setPresentationTime(long presentationTimeUs) {
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, presentationTimeUs * 1000);
    }

    public void swapBuffers() throws Common.CommonException {
        check(EGL14.eglSwapBuffers(mDisplay, mSurface), "eglSwapBuffers");
    }

    public void release() {
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            if (mFrameBuffer != 0) {
                GLES20.glDeleteFramebuffers(1, new int[] { mFrameBuffer }, 0);
                mFrameBuffer = 0;
            }
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            if (mContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
            EGL14.eglTerminate(mDisplay);
        }
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mSurface = EGL14.EGL_NO_SURFACE;
    }
}
