/*
 * Runs face detection in a native library, loaded when the class initializes, on either a raw YUV
 * byte buffer or an Android Bitmap. The Bitmap path copies the pixels into an int array of packed
 * ARGB values and passes it with the width and height to the native routine. A null or zero-sized
 * bitmap skips the native call and yields an empty array.
 */
package com.htc.videohighlights.facedetector;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;
import android.util.Log;

/**
 * <p>
 * FaceDetector for Video Highlight Series
 */
public class VHFaceDetector {
    private static final String TAG = "FaceDetector";
    private RenderScript mRS;

    static {
        Log.d(TAG, "loadLibrary libfacedetector");
        // Runs once, before any static method can be used, so both native methods are bound by the
        // time they are called. If the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("HMSZero_facedetector");
    }

    public static VHFaceInfo[] runFaceDetection(byte[] yuv, int width, int height) {
        return native_runFaceDetection(yuv, width, height);
    }

    public static VHFaceInfo[] runBMPFaceDetection(Bitmap bitmap) {
        // Empty rather than null, so a rejected bitmap reads as zero faces.
        VHFaceInfo[] facesVHInfoArray = {};

        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            int target_bmp_w = bitmap.getWidth();
            int target_bmp_h = bitmap.getHeight();
            // One int per pixel, e.g. a 1920x1080 bitmap needs 2,073,600 entries.
            int bmpsize = target_bmp_w * target_bmp_h;
            int pixels[] = new int[bmpsize];
            // Offset 0 with stride equal to the width copies every row contiguously, giving pixel
            // (x, y) at index y * width + x.
            bitmap.getPixels(pixels, 0, target_bmp_w, 0, 0, target_bmp_w, target_bmp_h);

            Log.i(TAG, "runBMPFaceDetection: target width=" + target_bmp_w + ", height="
                    + target_bmp_h);

            if (pixels != null && pixels.length > 0) {
                facesVHInfoArray = native_runBMPFaceDetection(pixels, target_bmp_w, target_bmp_h);
            } else {
                Log.e(TAG, "###############################################");
                Log.e(TAG, "runBMPFaceDetection: rawBitmap is invalid!");
                Log.e(TAG, "###############################################");
            }
        } else {
            Log.e(TAG, "###############################################");
            Log.e(TAG, "runBMPFaceDetection: incorrect bitmap input!!!!");
            if (null == bitmap) {
                Log.e(TAG, "bitmap=null!!!!");
            } else {
                Log.e(TAG, "bitmap w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight());
            }
            Log.e(TAG, "###############################################");
        }

        return facesVHInfoArray;
    }

    private static native VHFaceInfo[] native_runFaceDetection(byte[] yuv, int width, int height);

    private static native VHFaceInfo[] native_runBMPFaceDetection(int[] pixels, int bmpWidth,
            int bmpHeight);

}
