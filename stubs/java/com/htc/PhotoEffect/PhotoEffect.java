// Stand-in for the HTC PhotoEffect beauty engine (com.htc.PhotoEffect), a device library: it keeps the image it
// is given (YUV420SP, NV21) as its effect image, and its faces are the boxes of the frame's connected skin-tone
// regions; the face effects themselves change nothing.
package com.htc.PhotoEffect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PhotoEffect {
    /** Effect results: 0 is success; the engine reports this one when there is no face at the index. */
    public static final int ERROR_NO_FACE = -1;

    private ByteBuffer mImage;
    private FaceInfo[] mFaces = new FaceInfo[0];

    /** Takes the frame to work on; returns the number of faces found. */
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
        mFaces = findSkinRegions(mImage, width, height);
        return mFaces.length;
    }

    public FaceInfo[] getDetectionResultWithCourt() { return mFaces; }

    /** Face detection on a YUV420SP frame; returns 0 (done). */
    public int PhotoEffectDetection(byte[] yuv, int width, int height, int minFace, int mode) {
        mImage = yuv == null ? null : ByteBuffer.wrap(yuv);
        mFaces = findSkinRegions(mImage, width, height);
        return 0;
    }

    /** Smallest face side, in chroma samples (two pixels each). */
    private static final int MIN_FACE = 4;

    /**
     * The boxes of the 4-connected regions of skin tone (Cb 77..127, Cr 133..173) on the NV21 frame's chroma
     * grid, in image pixels, that are at least MIN_FACE samples on each side.
     */
    private static FaceInfo[] findSkinRegions(ByteBuffer yuv, int width, int height) {
        int cw = width / 2, ch = height / 2, frame = width * height;
        if (yuv == null || cw <= 0 || ch <= 0 || yuv.capacity() < frame + cw * ch * 2) return new FaceInfo[0];
        boolean[] skin = new boolean[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int at = frame + y * width + x * 2;
                int cr = yuv.get(at) & 0xff, cb = yuv.get(at + 1) & 0xff;
                skin[y * cw + x] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
            }
        }
        List<FaceInfo> faces = new ArrayList<FaceInfo>();
        int[] stack = new int[skin.length];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) continue;
            int n = 0, left = cw, top = ch, right = -1, bottom = -1;
            skin[start] = false;
            stack[n++] = start;
            while (n > 0) {
                int p = stack[--n], x = p % cw, y = p / cw;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] next = { x > 0 ? p - 1 : -1, x < cw - 1 ? p + 1 : -1, y > 0 ? p - cw : -1, y < ch - 1 ? p + cw : -1 };
                for (int q : next) {
                    if (q >= 0 && skin[q]) {
                        skin[q] = false;
                        stack[n++] = q;
                    }
                }
            }
            if (right - left + 1 >= MIN_FACE && bottom - top + 1 >= MIN_FACE) {
                faces.add(new FaceInfo(left * 2, top * 2, right * 2 + 2, bottom * 2 + 2));
            }
        }
        return faces.toArray(new FaceInfo[0]);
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
