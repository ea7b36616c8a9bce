package com.ixdadex.okao;

/**
 * Native result of a face parts detection: a position and confidence for each of the
 * FacePartsDetection.PT_POINT_ kinds.
 */
public final class FacePartsDetectionResult extends OkaoHandle {

    static {
        System.loadLibrary("HMSGallery_eOkao");
    }

    private FacePartsDetectionResult() {
    }

    /** Null when the native result could not be made. */
    public static FacePartsDetectionResult createFacePartsDetectionResult() {
        FacePartsDetectionResult result = new FacePartsDetectionResult();
        result.okaoHandle = result.createResult();
        return result.okaoHandle == 0 ? null : result;
    }

    /** Fills the point and confidence of one part kind; FEATURE_NO_POINT coordinates if not found. */
    public int getPoint(int kind, Point point, Int confidence) {
        return getPoint(okaoHandle, kind, point, confidence);
    }

    public int deleteFacePartsDetectionResult() {
        int result = -7;
        if (okaoHandle != 0) {
            result = deleteResult(okaoHandle);
            okaoHandle = 0;
        }
        return result;
    }

    private native long createResult();

    private native int getPoint(long handle, int kind, Point point, Int confidence);

    private native int deleteResult(long handle);
}
