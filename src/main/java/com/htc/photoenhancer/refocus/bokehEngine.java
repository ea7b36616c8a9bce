/*
 * Thin Java wrapper around a native bokeh engine: init creates a native instance from a dual-lens
 * handle and keeps its pointer in mHandle. The setters and getters forward to native calls with
 * that pointer, and deinit releases it. A zero mHandle means no instance, and the checked wrappers
 * then return false or null without calling native code.
 */
package com.htc.photoenhancer.refocus;

import android.graphics.Bitmap;
import android.util.Log;

public class bokehEngine {

    private static final String TAG = "bokehEngine";
    static {
        Log.d("bokehEngine", "loadLibrary bokehLibEngine");
        // Runs once when the class is first loaded; if the library can't be loaded, the resulting
        // error surfaces on that first use of the class.
        System.loadLibrary("HMSGallery_libBokehLibEngine");
    }

    /**
     * Native instance pointer; 0 before init, after a failed init and after deinit.
     */
    private long mHandle;
    private int mWidth;
    private int mHeight;
    private int mStrengthMapWidth;
    private int mStrengthMapHeight;

    public boolean init(int nWidth, int nHeight, long hDual) {
        Log.d(TAG, "hDual:" + hDual);
        // Width and height are recorded only on success, so after a failed init they keep their
        // earlier values.
        mHandle = initalize(nWidth, nHeight, hDual);
        if (mHandle != 0) {
            mWidth = nWidth;
            mHeight = nHeight;
            return true;
        } else {
            return false;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;

    }

    public boolean deinit() {
        if (mHandle != 0) {
            boolean result = finalize(mHandle);
            // Cleared even if the native release reports failure, so a second deinit returns false
            // without touching native code.
            mHandle = 0;
            return result;
        } else {
            return false;
        }
    }

    public boolean setBokehTypeValue(int nType) {
        if (mHandle != 0) {
            return setBokehType(mHandle, nType);
        } else {
            return false;
        }
    }

    public boolean setBokehStrengthValue(int nStrength) {
        if (mHandle != 0) {
            return setBokehStrength(mHandle, nStrength);
        } else {
            return false;
        }
    }

    public boolean setFocusValue(int nX, int nY) {
        if (mHandle != 0) {
            // The size stored by init is passed along with the point.
            return setFocus(mHandle, mWidth, mHeight, nX, nY);
        } else {
            return false;
        }
    }

    public byte[] getBokehImageResult() {
        if (mHandle != 0) {
            return getBokehImage(mHandle);
        } else {
            return null;
        }
    }

    public Bitmap getBokehBitmap() {
        if (mHandle != 0) {
            // The native call returns a plain Object, cast here to Bitmap.
            return (Bitmap)getBokehBitmap(mHandle);
        } else {
            return null;
        }
    }

    public void saveTo(int newWidth, int newHeight) {
        nativeSaveTo(mHandle, newWidth, newHeight);
    }

    public int saveBokehImage(String filePath) {
        return nativeSaveBokehImage(mHandle, filePath);
    }

    public byte[] getStrengthMap() {
        if (mHandle != 0) {
            return getStrengthMap(mHandle);
        } else {
            return null;
        }
    }

    public int getStrengthMapWidth() {
        return mStrengthMapWidth;
    }

    public int getStrengthMapHeight() {
        return mStrengthMapHeight;
    }

    public boolean setBokehCurve(int nType) {
        return setBokehCurve(mHandle, nType);
    }

    private native long initalize(int width, int height, long hDual);

    private native Object getBokehBitmap(long handle);

    private native byte[] getBokehImage(long handle);

    /**
     * An overload taking a long, not Object.finalize(), so the garbage collector never calls it;
     * release happens only through deinit.
     */
    private native boolean finalize(long handle);

    private native boolean setBokehType(long handle, int vtype);

    private native boolean setBokehStrength(long handle, int value);

    private native boolean setFocus(long handle, int width, int height, int point_x, int point_y);

    private native void nativeSaveTo(long handle, int newWidth, int newHeight);

    private native int nativeSaveBokehImage(long handle, String filePath);

    private native byte[] getStrengthMap(long handle);

    private native boolean setBokehCurve(long handle, int type);

}
