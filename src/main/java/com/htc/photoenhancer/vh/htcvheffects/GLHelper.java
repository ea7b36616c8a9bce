/*
 * Sets up an off-screen EGL display, an ES 2 context and a pbuffer surface, and makes them current
 * on the thread that calls init. GL calls made through this helper must run on that thread while
 * the context stays current. init must come first because it also creates the single frame buffer.
 * setRenderTarget binds that frame buffer and attaches a texture from createTexture2D as its
 * colour target. Texture sizes come from the width and height last given to init or setInput.
 * release frees the frame buffer and the EGL objects, and a second call does nothing.
 */
package com.htc.photoenhancer.vh.htcvheffects;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * An off-screen OpenGL ES 2 context for the effects engine: a pbuffer surface made current on the
 * calling thread, textures, and one frame buffer to render into a texture.
 */
public class GLHelper {
    /**
     * These start as EGL's "no object" values so that release can tell which objects were actually
     * created.
     */
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    /**
     * This stays 0 until init generates a frame buffer; release deletes it only when it is
     * non-zero.
     */
    private int mFrameBuffer;
    private int mWidth, mHeight;

    public void init(int width, int height) throws Exception {
        mWidth = width;
        mHeight = height;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into index 0 and the minor version into index 1
        // of the same array.
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new Exception("GLHelper: no EGL display");
        }
        // Requests 8 bits for each of red, green, blue and alpha, ES 2 rendering and pbuffer
        // support; only the first matching config is used.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // eglChooseConfig can return success while matching no config, so the count is checked as
        // well.
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new Exception("GLHelper: no EGL config");
        }
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer keeps init's size for its whole life; setInput later changes only the size
        // of new textures.
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // Both creations are checked together after the fact; eglMakeCurrent binds the context to
        // the calling thread.
        if (mContext == EGL14.EGL_NO_CONTEXT || mSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new Exception("GLHelper: no EGL context");
        }
        int[] fbo = new int[1];
        // GL objects can be created only once a context is current, so this step must follow
        // eglMakeCurrent.
        GLES20.glGenFramebuffers(1, fbo, 0);
        mFrameBuffer = fbo[0];
    }

    public void release() {
        if (mFrameBuffer != 0) {
            // The frame buffer is deleted while the context is still current, before the context
            // is unbound below.
            GLES20.glDeleteFramebuffers(1, new int[] {mFrameBuffer}, 0);
            mFrameBuffer = 0;
        }
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the surface and context first, so neither is current when it is destroyed.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, mSurface);
            if (mContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglTerminate(mDisplay);
        }
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mSurface = EGL14.EGL_NO_SURFACE;
    }

    /** The size of the next input image; textures and targets are made at this size. */
    public void setInput(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** A new 2D texture, bound, with linear filtering and clamped edges. */
    public int createTexture2D(int pixelFormat) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Allocates storage at the current mWidth x mHeight with no pixel data. pixelFormat serves
        // as both the internal and the external format, and the texture remains bound when this
        // returns.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, mWidth, mHeight, 0, pixelFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        return tex[0];
    }

    /** Renders into textureID from now on, over a width x height viewport. */
    public void setRenderTarget(int textureID, int width, int height) {
        // All targets share one frame buffer, so each call replaces the texture attached by the
        // previous call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                textureID, 0);
        // The viewport is set explicitly here, because the target's size can differ from the
        // pbuffer's size.
        GLES20.glViewport(0, 0, width, height);
    }

    public int getFrameBuffer() {
        return mFrameBuffer;
    }

    public void releaseTexture(int textureID) {
        // The ID is not checked, and GL ignores deleting 0 or a name that is already free.
        GLES20.glDeleteTextures(1, new int[] {textureID}, 0);
    }
}
