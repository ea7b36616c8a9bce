package com.htc.videoengine;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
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
class GLHelper10 {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 mEgl;
    // Null until init(): EGL10's constants need the EGL implementation loaded.
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLConfig mConfig;
    private EGLSurface mSurface;
    private int mFrameBuffer;
    private int mWidth;
    private int mHeight;

    private void check(boolean ok, String what) throws Common.CommonException {
        int error = mEgl.eglGetError();
        if (!ok || error != EGL10.EGL_SUCCESS) {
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
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == null || mDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new Common.CommonException("eglGetDisplay failed", -1);
        }
        check(mEgl.eglInitialize(mDisplay, new int[2]), "eglInitialize");
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        check(mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, count), "eglChooseConfig");
        if (count[0] == 0 || configs[0] == null) {
            throw new Common.CommonException("No EGL config", -1);
        }
        mConfig = configs[0];
        mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT,
                new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        check(mContext != null && mContext != EGL10.EGL_NO_CONTEXT, "eglCreateContext");
        setCurrentSurface(target, width, height);
        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        checkGL("glGenFramebuffers");
        mFrameBuffer = frameBuffers[0];
    }

    public void setCurrentSurface(Surface target, int width, int height) throws Common.CommonException {
        if (mSurface != null && mSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mDisplay, mSurface);
            mSurface = null;
        }
        mSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, target, null);
        check(mSurface != null && mSurface != EGL10.EGL_NO_SURFACE, "eglCreateWindowSurface");
        check(mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext), "eglMakeCurrent");
        mWidth = width;
        mHeight = height;
    }

    public int createTextureOES() throws Common.CommonException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGL("createTextureOES");
        return textures[0];
    }

    public int createTexture2D(int pixelFormat, int width, int height) throws Common.CommonException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        checkGL("createTexture2D");
        return textures[0];
    }

    public void releaseTexture(int textureID) {
        if (textureID != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureID }, 0);
        }
    }

    public void setRenderTarget(int textureID, int width, int height) throws Common.CommonException {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureID, 0);
        GLES20.glViewport(0, 0, width, height);
        checkGL("setRenderTarget");
    }

    public void setRenderTargetToOutput() throws Common.CommonException {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        checkGL("setRenderTargetToOutput");
    }

    public int getFrameBuffer() {
        return mFrameBuffer;
    }

    public void swapBuffers() throws Common.CommonException {
        check(mEgl.eglSwapBuffers(mDisplay, mSurface), "eglSwapBuffers");
    }

    public void release() {
        if (mEgl != null && mDisplay != null && mDisplay != EGL10.EGL_NO_DISPLAY) {
            if (mFrameBuffer != 0) {
                GLES20.glDeleteFramebuffers(1, new int[] { mFrameBuffer }, 0);
                mFrameBuffer = 0;
            }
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
