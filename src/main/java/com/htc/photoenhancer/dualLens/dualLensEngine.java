package com.htc.photoenhancer.dualLens;

import android.util.Log;

/**
 * Java side of the native dual lens engine. mHandle identifies the native instance and is passed
 * to every native call.
 */
public class dualLensEngine {
    private static final String TAG = "dualLensEngine";
    private long mHandle;
    private int mDepthMapWidth;
    private int mDepthMapHeight;

    static {
        Log.d(TAG, "loadLibrary " + TAG);
        System.loadLibrary("HMSGallery_libDualLensEngine");
    }

    public long getDualHandle() {
        return mHandle;
    }

    /**
     * Native -1 means failure. mHandle is then left as it was, which is 0 on a new engine.
     */
    public boolean init(String strFilePath) {
        boolean isInit = false;

        long handle = initalize(strFilePath);
        Log.d(TAG, "init:" + handle);
        if(handle != -1) {
            mHandle = handle;
            isInit = true;
        }

        return isInit;
    }

    /**
     * finalize here takes a long, so it overloads Object.finalize() rather than overriding it. The
     * garbage collector never calls it, and release happens only through this method.
     */
    public boolean deinit() {
        return finalize(mHandle);
    }

    /**
     * Starts the depth calculation for the handle set by init.
     */
    public boolean calc() {
        return start(mHandle);
    }

    /*get width of main image */
    public long getDualLensMainImageWidth() {
        return getMainImageWidth(mHandle);
    }

    /*get height of main image */
    public long getDualLensMainImageHeight() {
        return getMainImageHeight(mHandle);
    }

    /*get width of sub image */
    public long getDualLensSubImageWidth() {
        return getSubImageWidth(mHandle);
    }

    /*get height of sub image */
    public long getDualLensSubImageHeight() {
        return getSubImageHeight(mHandle);
    }

    /*get width of original main image */
    public long getDualLensOriginalMainImageWidth() {
        return getOriginalMainImageWidth(mHandle);
    }

    /*get height of original main image */
    public long getDualLensOriginalMainImageHeight() {
        return getOriginalMainImageHeight(mHandle);
    }

    /*get width of original sub image */
    public long getDualLensOriginalSubImageWidth() {
        return getOriginalSubImageWidth(mHandle);
    }

    /*get height of original sub image */
    public long getDualLensOriginalSubImageHeight() { return getOriginalSubImageHeight(mHandle);}

    /*get width of depth map image */
    public long getDualLensDepthMapWidth() {
        return getDepthMapWidth(mHandle);
    }

    /*get height of depth map image */
    public long getDualLensDepthMapHeight() {
        return getDepthMapHeight(mHandle);
    }

    /*get depth map image content, array will be newed*/
    public byte[] getDualLensDepthMap() {
        return getDepthMap(mHandle);
    }

    /*set parameters to get depth map image, array will be newed*/
    public byte[] getDualLensFillDepthMap(int nWidth, int nHeight) {
        return getFillDepthMap(mHandle,nWidth,nHeight);
    }

    /*get depth map image content which is fill*/
    public byte[] getDualLensFillDepthMapInternal() {
        return getFillDepthMapInternal(mHandle);
    }

     /*get main image content, array will be newed*/
    public byte[] getDualLensMainImage() {
        return getMainImage(mHandle);
    }

    /*get sub image content, array will be newed*/
    public byte[] getDualLensSubImage() {
        return getSubImage(mHandle);
    }

    /*check  image status*/
    public static long getDualLensImageStatus(String filePath) {
        return getImgStatus(filePath);
    }

    /**
     * A null path returns false without calling native code. The second native argument is always
     * 0.
     */
    public static boolean resetImageEXIF(String filePath, int exifUpdateValue) {
        boolean result = false;
        if (filePath == null) {
            Log.w(TAG, "resetImageEXIF: file path is null");
        } else {
            result = resetEXIF(filePath,0,exifUpdateValue);
        }
        return result;
    }

    public int getDualLensDepthMapWidthInternal() {
        return mDepthMapWidth;
    }

    public int getDualLensDepthMapHeightInternal() {
        return mDepthMapHeight;
    }

    public int getDualLensBokehCurveType(){
        int bokehCurveType = getBokehCurveType(mHandle);
        return bokehCurveType;
    }

    /*  private native method */
    private native long initalize(String strPath);
    /**
     * Releases the native instance for nHandle and returns its result.
     */
    private native boolean finalize(long nHandle);

    private native boolean start(long nHandle);

    private native long getMainImageWidth(long nHandle);
    private native long getMainImageHeight(long nHandle);
    private native long getSubImageWidth(long nHandle);
    private native long getSubImageHeight(long nHandle);
    private native long getOriginalMainImageWidth(long nHandle);
    private native long getOriginalMainImageHeight(long nHandle);
    private native long getOriginalSubImageWidth(long nHandle);
    private native long getOriginalSubImageHeight(long nHandle);
    private native long getDepthMapWidth(long nHandle);
    private native long getDepthMapHeight(long nHandle);

    private native byte[] getDepthMap(long nHandle);
    private native byte[] getFillDepthMap(long nHandle,int nWidth,int nHeight);
    private native byte[] getFillDepthMapInternal(long nHandle);
    private native byte[] getMainImage(long nHandle);
    private native byte[] getSubImage(long nHandle);

    private static native long getImgStatus(String strPath);
    private static native boolean resetEXIF(String filePath,int up,int down);
    private native int getBokehCurveType(long handle);

}
