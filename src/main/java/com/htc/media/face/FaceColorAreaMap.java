/*
 * Wraps an image held in a ByteBuffer with its OpenCL image format, width, height and row pitch;
 * the size is copied into a Point of its own, so later changes to the caller's Point do not affect
 * it.
 */
package com.htc.media.face;

import android.graphics.Point;

import com.jogamp.opencl.CLImageFormat;

import java.nio.ByteBuffer;

public class FaceColorAreaMap {
    private final ByteBuffer mByteBuffer;
    private final CLImageFormat mImageFormat;
    private final Point mImageSize = new Point();
    private final int mRowPitch;

    public FaceColorAreaMap(ByteBuffer bytebuffer, CLImageFormat imageFormat, Point imageSize, int rowPitch) {
        mByteBuffer = bytebuffer;
        mImageFormat = imageFormat;
        // A row pitch of zero or less falls back to the image width, e.g. width 640 gives pitch
        // 640.
        if (rowPitch <= 0) mRowPitch = imageSize.x;
        else mRowPitch = rowPitch;
        mImageSize.set(imageSize.x, imageSize.y);
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    public int getWidth() {
        return mImageSize.x;
    }

    public int getHeight() {
        return mImageSize.y;
    }

    @Override
    public String toString() {
        return "FaceColorAreaMap [mByteBuffer=" + mByteBuffer + ", mImageFormat=" + mImageFormat + ", mImageSize=" + mImageSize
                + ", mRowPitch=" + mRowPitch
                + "]";
    }

}
