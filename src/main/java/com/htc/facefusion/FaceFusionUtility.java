/*
 * Builds GL textures from bitmaps and byte buffers. Each loader creates the texture through
 * newTexture, which leaves it bound to GL_TEXTURE_2D so that the upload that follows fills it, and
 * then returns its id.
 */
package com.htc.facefusion;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

/** GL textures for the face fusion renderer; every call needs its current GL context. */
class FaceFusionUtility {
    /**
     * Linear filtering with edge clamping and no mipmaps lets textures of any size, not only
     * powers of two, be sampled under GLES 2.0.
     */
    private static int newTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    static int loadTexture(Bitmap bitmap) {
        int texture = newTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    /** An RGBA texture of width x height from the buffer. */
    static int loadTextureFromBuffer(byte[] rgba, int width, int height) {
        int texture = newTexture();
        // A null buffer only reserves the storage; otherwise the buffer needs width * height * 4
        // bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, rgba == null ? null : ByteBuffer.wrap(rgba));
        return texture;
    }

    /** A one-channel (luminance) texture of width x height from the buffer. */
    static int loadLuminanceTextureFromBuffer(byte[] luminance, int width, int height) {
        int texture = newTexture();
        // Rows of one-byte pixels are not padded to 4 bytes; a width of 3 would otherwise be read
        // as 4 bytes a row. The setting stays on the context afterwards.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, luminance == null ? null : ByteBuffer.wrap(luminance));
        return texture;
    }
}
