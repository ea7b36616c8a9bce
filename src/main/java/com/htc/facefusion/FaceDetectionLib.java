/*
 * Runs native face detection on a Bitmap and packs the results into FaceData objects.
 * getFaceDetectionResult copies the bitmap's pixels into an int array and passes them to
 * getFaceInfo. It then calls the argument-less natives for the global error, feature points, face
 * count, yaw and pitch, which depend on that getFaceInfo call. getValidFaceDetectionResult reads
 * per-face errors from the same run, copies only error-free faces into a fresh FaceData and
 * destroys the first.
 */
package com.htc.facefusion;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FaceDetectionLib {

    /**
     * Error results use the no-arg constructor, which leaves mNumOfFace at 0 and mFaces null;
     * successful results use FaceData(num).
     */
    public static class FaceData {
        /**
         * Non-static inner class, so each Face belongs to a FaceData and sizes its feature array
         * from that FaceData's featurePointLength.
         */
        public class Face {
            public Rect mROI = new Rect();;
            public int[] mFeaturePoints = new int[featurePointLength];
            public float mYaw;
            public float mPitch;
            public byte[] mHairMask = null;

            public void destroy() {
                mROI = null;
                mFeaturePoints = null;
                mHairMask = null;
            }
        }

        public int mNumOfFace = 0;
        public int mImageErrorCode = 0;
        public Face[] mFaces = null;

        /**
         * The copy loops here and in FaceFusionEngine use the literal 88 instead of this field, so
         * the two values must stay equal.
         */
        private final int featurePointLength = 88;

        public FaceData(){

        }

        /**
         * Fills every slot with a new Face so callers can write into mROI and mFeaturePoints
         * directly; num 0 gives an empty array.
         */
        public FaceData(int num) {
            mNumOfFace = num;
            mImageErrorCode = FaceDetectionLib.FACE_DETECTION_NO_ERROR;
            mFaces = new Face[mNumOfFace];
            for(int i = 0; i < mNumOfFace; i++) {
                mFaces[i] = new Face();
            }
        }

        public void destroy() {
            if (mFaces == null) {
                return;
            }

            for(int i = 0; i < mNumOfFace; i++) {
                if(mFaces[i] != null) {
                    mFaces[i].destroy();
                }
                mFaces[i] = null;
            }
            mFaces = null;
        }
    }

    //face errors for FaceData object
    static public final int FACE_DETECTION_NO_ERROR = 0;
    /**
     * Set only for a null input bitmap; any other nonzero image code comes straight from the
     * native global error.
     */
    static public final int IMAGE_OPEN_FAIL = 1;
    //for getValidFaceDetectionResult
    static public final int NO_VALID_FACE = 7;

    static {
        System.loadLibrary("HMSGallery_libFaceDetection");
    }


    public static FaceData getFaceDetectionResult(Bitmap bmp) {
        android.util.Log.d("FaceDetectionLib", "getFaceDetectionResult ++");
        android.util.Log.i("FaceDetectionLib","Face detection library version: V 0.7.0.0923.00");
        if(bmp == null) {
            android.util.Log.e("getFaceDetectionResult", "Input Bitmap is null.");
            FaceData faceData = new FaceData();
            faceData.mImageErrorCode =  FaceDetectionLib.IMAGE_OPEN_FAIL;
            return faceData;
        }

        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        // One packed int per pixel, e.g. 307,200 ints for a 640x480 bitmap, written row by row
        // with a stride equal to the width.
        int[] pixels = new int[width*height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        // The returned array holds four ints per face in the order left, top, right, bottom.
        int[] faceROI = getFaceInfo(pixels, width, height);
        int globalError = getGlobalError();
        // On an image error the result has no faces and a null mFaces array.
        if (globalError !=  FACE_DETECTION_NO_ERROR) {
            android.util.Log.e("FaceDetectionLib", "Image error " + globalError + ".");
            FaceData faceData = new FaceData();
            faceData.mImageErrorCode = globalError;
            return faceData;
        }
        int[] faceFeaturePoints = getFeaturePoints();
        int numberOfFace = getFaceNumber();

        FaceData faceData = new FaceData(numberOfFace);
        faceData.mImageErrorCode = globalError;

        float[] yaw = getFaceAngleYaw();
        float[] pitch = getFaceAnglePitch();

        for (int i = 0; i < numberOfFace; i++) {
            faceData.mFaces[i].mROI.left = faceROI[i*4 + 0];
            faceData.mFaces[i].mROI.top = faceROI[i*4 + 1];
            faceData.mFaces[i].mROI.right = faceROI[i*4 + 2];
            faceData.mFaces[i].mROI.bottom = faceROI[i*4 + 3];
            faceData.mFaces[i].mYaw = yaw[i];
            faceData.mFaces[i].mPitch = pitch[i];
            for (int j = 0; j < 88; j++) {
                // Feature points arrive flattened, 88 per face, so face 1 reads indexes 88 to 175.
                faceData.mFaces[i].mFeaturePoints[j] = faceFeaturePoints[i * 88 + j];
            }
        }

        android.util.Log.d("FaceDetectionLib", "getFaceDetectionResult --");
        return faceData;
    }

    public static FaceData getValidFaceDetectionResult(Bitmap bmp) {
        android.util.Log.d("FaceDetectionLib", "getValidFaceDetectionResult ++");

        FaceData faceData1 = getFaceDetectionResult(bmp);

        // Read right after detection so each per-face error lines up by index with faceData1's
        // faces.
        int[] faceErrors = getFaceErrors();
        int numberOfValidFace = 0;
        for (int i = 0; i < faceData1.mNumOfFace; i++) {
            if (faceErrors[i] == FACE_DETECTION_NO_ERROR) {
                numberOfValidFace++;
            }
        }

        FaceData faceData2 = new FaceData(numberOfValidFace);
        faceData2.mImageErrorCode = faceData1.mImageErrorCode;
        faceData2.mNumOfFace  = numberOfValidFace;
        // A null bitmap gives faceData1 code IMAGE_OPEN_FAIL (1) and zero faces, so the result's
        // code becomes NO_VALID_FACE (7); any image error is replaced the same way.
        if (faceData2.mNumOfFace == 0) {
            faceData2.mImageErrorCode = NO_VALID_FACE;
        } else {
            // index packs valid faces together: with errors {0, 3, 0}, faces 0 and 2 land in slots
            // 0 and 1.
            int index = 0;
            for (int i = 0; i < faceData1.mNumOfFace; i++) {
                if (faceErrors[i] == FACE_DETECTION_NO_ERROR) {
                    faceData2.mFaces[index].mROI.left   = faceData1.mFaces[i].mROI.left;
                    faceData2.mFaces[index].mROI.right  = faceData1.mFaces[i].mROI.right;
                    faceData2.mFaces[index].mROI.bottom = faceData1.mFaces[i].mROI.bottom;
                    faceData2.mFaces[index].mROI.top    = faceData1.mFaces[i].mROI.top;
                    faceData2.mFaces[index].mYaw = faceData1.mFaces[i].mYaw;
                    faceData2.mFaces[index].mPitch = faceData1.mFaces[i].mPitch;
                    // Values are copied into faceData2's own Rect and arrays, so destroying
                    // faceData1 below leaves the result intact.
                    System.arraycopy(faceData1.mFaces[i].mFeaturePoints, 0,
                            faceData2.mFaces[index].mFeaturePoints, 0,
                            faceData1.mFaces[i].mFeaturePoints.length);
                    index++;
                }
            }
        }

        faceData1.destroy();

        android.util.Log.d("FaceDetectionLib", "getValidFaceDetectionResult --");
        return faceData2;
    }

    private static native int getGlobalError();
    private static native int getFaceNumber();
    private static native int[] getFaceInfo(int[] data, int width, int height);
    private static native int[] getFeaturePoints();
    private static native float[] getFaceAngleYaw();
    private static native float[] getFaceAnglePitch();
    private static native int[] getFaceErrors();
}
