// Stand-in for the HTC PhotoEffect beauty engine (com.htc.PhotoEffect), a device library: it keeps the image it
// is given (YUV420SP) as its effect image and finds no faces, so each face effect has no face to work on.
package com.htc.PhotoEffect;

import java.nio.ByteBuffer;

public class PhotoEffect {
    /** Effect results: 0 is success; the engine reports this one when there is no face at the index. */
    public static final int ERROR_NO_FACE = -1;

    private ByteBuffer mImage;
    private FaceInfo[] mFaces = new FaceInfo[0];

    /** Takes the frame to work on; returns the number of faces found (none here). */
    public int PhotoEffectDetectionforPhotoEffect(ByteBuffer yuvInput, ByteBuffer yuvOutput, int width, int height,
            int minFace, int mode, int maxFaces, Object options, int rotation) {
        if (yuvInput == null) return 0;
        if (yuvOutput != null && yuvOutput != yuvInput && yuvOutput.capacity() >= yuvInput.capacity()) {
            ByteBuffer src = yuvInput.duplicate();
            src.rewind();
            ByteBuffer dst = yuvOutput.duplicate();
            dst.rewind();
            dst.put(src);
            mImage = yuvOutput;
        } else {
            mImage = yuvInput;
        }
        mFaces = new FaceInfo[0];
        return mFaces.length;
    }

    public FaceInfo[] getDetectionResultWithCourt() { return mFaces; }

    /** Face detection on a YUV420SP frame; returns 0 (done). No faces are found here. */
    public int PhotoEffectDetection(byte[] yuv, int width, int height, int minFace, int mode) {
        mImage = yuv == null ? null : ByteBuffer.wrap(yuv);
        mFaces = new FaceInfo[0];
        return 0;
    }

    public int getDetectionResultCount() { return mFaces.length; }

    public FaceInfo[] getDetectionResult() { return mFaces; }

    public ByteBuffer getEffectImageByteBuffer() { return mImage; }

    /** The largest strength an effect takes. */
    public int getEffectBoundValue(int effect) { return 100; }

    private int onFace(int faceIndex) { return faceIndex >= 0 && faceIndex < mFaces.length ? 0 : ERROR_NO_FACE; }

    public int doFaceSmoothing(int faceIndex, int mode, int ratio) { return onFace(faceIndex); }
    public int doFaceBrightening(int faceIndex, int ratio) { return onFace(faceIndex); }
    public int doFaceResharp(int faceIndex, int ratio) { return onFace(faceIndex); }
    public int doEyeResharp(int faceIndex, int ratioX, int ratioY) { return onFace(faceIndex); }
    public int doEyeBrightening(int faceIndex, int ratio) { return onFace(faceIndex); }
    public int doRedEyesReduction(int faceIndex, int ratio) { return onFace(faceIndex); }
    public int doAntiShine(int faceIndex, int ratio) { return onFace(faceIndex); }

    public int isFaceSmoothingApplicability(int faceIndex, int mode, int flag) { return onFace(faceIndex); }
    public int isFaceBrighteningApplicability(int faceIndex) { return onFace(faceIndex); }
    public int isFaceReshapeApplicability(int faceIndex) { return onFace(faceIndex); }
    public int isEyesReshapeApplicability(int faceIndex) { return onFace(faceIndex); }
    public int isEyesBrighteningApplicability(int faceIndex) { return onFace(faceIndex); }
    public int isRedEyesReductionApplicability(int faceIndex) { return onFace(faceIndex); }
    public int isAntiShineApplicability(int faceIndex) { return onFace(faceIndex); }

    public void cancelEffect() { }

    public void closePhotoEffect() { mImage = null; mFaces = new FaceInfo[0]; }
}
