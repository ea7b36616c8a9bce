package com.htc.computing;

import android.graphics.Point;

import java.nio.ByteBuffer;

/**
 * Implementations receive a pixel buffer and its size, paired with the GL texture to show it in.
 */
public interface ImagePreviewer {
    /**
     * Set current image to preview.
     * @param buffer The image pixel buffer
     * @param imageSize The image width and image height
     * @param textureId The OpenGL texture id
     */
    void setUploadTexture(ByteBuffer buffer, Point imageSize, int textureId);
}
