/*
 * Bundles the per-channel mapping buffers for Y, Cb and Cr with a confidence score and the face
 * color area map they apply to; all fields are final and set once in the constructor, and the
 * getters return the stored references as they are.
 */
package com.htc.media.face;

import java.nio.ByteBuffer;

public class FaceColorMappingInfo {
    /**
     * The score has no getter; it is read directly within the package or shown through toString.
     */
    final double mConfidentScore;
    final ByteBuffer mYMappingBuffer;
    final ByteBuffer mCbMappingBuffer;
    final ByteBuffer mCrMappingBuffer;
    private final FaceColorAreaMap mFaceColorAreaMap;

    public FaceColorMappingInfo(double confidentScore, ByteBuffer yMappingBuffer, ByteBuffer cbMappingBuffer, ByteBuffer crMappingBuffer, FaceColorAreaMap faceColorAreaMap) {
        this.mConfidentScore = confidentScore;
        this.mYMappingBuffer = yMappingBuffer;
        this.mCbMappingBuffer = cbMappingBuffer;
        this.mCrMappingBuffer = crMappingBuffer;
        this.mFaceColorAreaMap = faceColorAreaMap;
    }

    public ByteBuffer getYMappingBuffer() {
        return mYMappingBuffer;
    }

    public ByteBuffer getCbMappingBuffer() {
        return mCbMappingBuffer;
    }

    public ByteBuffer getCrMappingBuffer() {
        return mCrMappingBuffer;
    }

    public FaceColorAreaMap getFaceColorAreaMap() {
        return mFaceColorAreaMap;
    }

    @Override
    public String toString() {
        return "FaceColorMappingInfo [mConfidentScore=" + mConfidentScore + ", mYMappingBuffer=" + mYMappingBuffer + ", mCbMappingBuffer=" + mCbMappingBuffer + ", mCrMappingBuffer="
                + mCrMappingBuffer
                + ", mFaceColorAreaMap=" + mFaceColorAreaMap + "]";
    }

}
