/*
 * Holds the GL objects that both EGL helpers use once a context is current: one frame buffer
 * object, textures made on request, and the output size. Callers create textures with
 * createTextureOES (external target) or createTexture2D (empty storage). They then call
 * setRenderTarget to draw into a 2D texture through the single frame buffer, or
 * setRenderTargetToOutput to draw into the window surface at mWidth by mHeight. Most steps end
 * with checkGL, which turns a pending GL error into a Common.CommonException.
 */
package com.htc.videoengine;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.htc.videoengine.common.Common;

/**
 * The GL part the controller's EGL14 and EGL10 helpers share: the textures, the one frame buffer
 * that render-to-texture targets are attached to, and the output's size.
 */
abstract class GLRenderTargets {
    /**
     * Zero before createFrameBuffer and again after deleteFrameBuffer. Zero is GL's default frame
     * buffer, so it means no object of this class.
     */
    protected int mFrameBuffer;
    /**
     * Set by the subclass whenever the output surface changes; read here by
     * setRenderTargetToOutput.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * glGetError returns one recorded error per call and clears it, so only one error is reported
     * per check.
     */
    protected static void checkGL(String what) throws Common.CommonException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new Common.CommonException(what + " failed, GL error 0x" + Integer.toHexString(error), error);
        }
    }

    protected void createFrameBuffer() throws Common.CommonException {
        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        checkGL("glGenFramebuffers");
        mFrameBuffer = frameBuffers[0];
    }

    protected void deleteFrameBuffer() {
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] { mFrameBuffer }, 0);
            mFrameBuffer = 0;
        }
    }

    public int createTextureOES() throws Common.CommonException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Binding to the external OES target makes this an external texture. No storage is
        // allocated here.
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
        // The null data pointer allocates width by height texels with unsigned-byte channels and
        // uploads nothing. pixelFormat serves as both the internal and the external format, as ES
        // 2 requires the two to match.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        checkGL("createTexture2D");
        return textures[0];
    }

    /**
     * Linear filtering without mipmaps, plus edge clamping. Without a non-mipmap minification
     * filter, a texture that has no mipmaps is incomplete in ES 2.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void releaseTexture(int textureID) {
        // Zero is GL's name for no texture, so it is skipped.
        if (textureID != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureID }, 0);
        }
    }

    /** Renders into the texture through the helper's frame buffer. */
    public void setRenderTarget(int textureID, int width, int height) throws Common.CommonException {
        // The texture is re-attached on every call, so one frame buffer serves every target
        // texture. The viewport follows the texture's size, not the output's.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureID, 0);
        GLES20.glViewport(0, 0, width, height);
        checkGL("setRenderTarget");
    }

    /** Renders into the output node's window surface. */
    public void setRenderTargetToOutput() throws Common.CommonException {
        // Binding frame buffer 0 sends drawing back to the window surface that is current on the
        // EGL context.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        checkGL("setRenderTargetToOutput");
    }

    public int getFrameBuffer() {
        return mFrameBuffer;
    }
}
