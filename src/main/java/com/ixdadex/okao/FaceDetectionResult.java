/*
 * Owns a native buffer for face-detection output, held in okaoHandle. It is created with a maximum
 * face count and a mode, passed to FaceDetection.faceDetection, then read through getFaceCount
 * and, per index, getFaceInfo or getFaceInfoEx. clearFaceDetectionResult calls the native clear on
 * the same handle, while deleteFaceDetectionResult frees it.
 */
package com.ixdadex.okao;

public final class FaceDetectionResult extends OkaoHandle {

    static {
        System.loadLibrary("HMSGallery_eOkao");
    }

    private FaceDetectionResult() {
    }

    /**
     * Returns null when the native side gives a 0 handle, so callers must check before detecting.
     */
    public static FaceDetectionResult createFaceDetectionResult(int maxcount, int mode) {
        FaceDetectionResult parent = new FaceDetectionResult();
        parent.okaoHandle = parent.createResult(maxcount, mode);
        return parent.okaoHandle == 0 ? null : parent;
    }

    private native long createResult(int maxCount, int mode);

    public int getFaceCount(Int pnCount) {
        return getFaceCount(this.okaoHandle, pnCount);
    }

    public int getFaceInfo(int nIndex, Point lpLeftTop, Point lpRightTop, Point lpLeftBottom, Point lpRightBottom) {
        return getFaceInfo(this.okaoHandle, nIndex, lpLeftTop, lpRightTop, lpLeftBottom, lpRightBottom);
    }

    /**
     * Like getFaceInfo, with three more Int outputs for the pose, rotation and score of face
     * nIndex.
     */
    public int getFaceInfoEx(int nIndex, Point lpLeftTop, Point lpRightTop, Point lpLeftBottom, Point lpRightBottom, Int pnPose, Int pnRotation, Int pnScore) {
        return getFaceInfoEx(this.okaoHandle, nIndex, lpLeftTop, lpRightTop, lpLeftBottom, lpRightBottom, pnPose, pnRotation, pnScore);
    }

    public int lockID(int nCamID) {
        return lockID(this.okaoHandle, nCamID);
    }

    public int clearFaceDetectionResult() {
        return clearResult(this.okaoHandle);
    }

    /**
     * Zeroes the handle after freeing, so repeat calls return -7 and skip native code.
     */
    public int deleteFaceDetectionResult() {
        int result = -7;
        if (this.okaoHandle != 0) {
            result = deleteResult(this.okaoHandle);
            this.okaoHandle = 0;
        }
        return result;
    }

    private native int getFaceCount(long handle, Int count);

    private native int getFaceInfo(long handle, int index, Point leftTop, Point rightTop, Point leftBottom, Point rightBottom);

    private native int getFaceInfoEx(long handle, int index, Point leftTop, Point rightTop, Point leftBottom, Point rightBottom, Int pose, Int rotation, Int score);

    private native int lockID(long handle, int camId);

    private native int clearResult(long handle);

    private native int deleteResult(long handle);
}
