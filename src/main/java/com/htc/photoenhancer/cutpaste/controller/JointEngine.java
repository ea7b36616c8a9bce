/*
 * Wraps a native joint-image engine behind a long handle. initializeEngine must be called first; a
 * handle of 0 means not ready. Until then, every getter returns null or 0 and saveJointImage
 * returns false. finalizeEngine releases the native side and resets the handle, so a later
 * initializeEngine is needed before further use. The native library is loaded once, when the class
 * is initialized.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class JointEngine {
    
    /**
     * Native engine handle; 0 means no engine is live.
     */
    private long mHandle =0;

	private native boolean nativeFinalize(long a_lHandle);
	private native Object nativeGetImage(long a_lHandle, boolean a_bMainImage, float a_fScaleRatio);
	private native byte[] nativeGetImageRawData(long a_lHandle, boolean a_bMainImage, float a_fScaleRatio);
	private native int nativeGetImageWidth(long a_lHandle, boolean a_bMainImage, float a_fScaleRatio);
	private native int nativeGetImageHeight(long a_lHandle, boolean a_bMainImage, float a_fScaleRatio);
	private native Object nativeGetSubImageRect(long a_lHandle, float a_fScaleRatio, int subImageType);
	private native long nativeInitalize(String szFilepath);
	private native boolean nativeSaveJointImage(long a_lHandle, Object a_MainImage, Object a_SubImage);
	
    /**
     * 
     * @param filePath path of the image to load
     * 
     * @return true initialize success
     * @return false initialize fail
     */
    public boolean initializeEngine(String filePath){
        
        mHandle = nativeInitalize(filePath);
        
        if (mHandle == 0) {
            return false;
        }       
        
        return true;
    }
    
    /**
     * 
     * @return the result of the native finalization
     */
    public boolean finalizeEngine(){
        
        // The native finalize is called even when the handle is already 0. Resetting it afterwards
        // makes every later getter short-circuit.
        boolean state = nativeFinalize(mHandle);
        
        mHandle = 0;
        
        return state;
    }
    
    /**
     *  Check the engine status (initialize or finalize)  
     *  
     *  @return true engine is ready
     *  
     *	@return false engine is not ready
     */
    public boolean isReady() {
        
        if (mHandle == 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Get the main image from the engine
     * @param scaleRatio scale ratio 
     * @return the Bitmap image, or null if the engine is not ready
     */
    public Bitmap getMainImage(float scaleRatio) {
        
        if (mHandle == 0) {
            return null;
        }
        
        // true selects the main image; the sub-image methods below pass false to the same natives.
        final boolean bMainImage = true;
         
        return (Bitmap) nativeGetImage(mHandle, bMainImage, scaleRatio);
    }
 
    public byte[] getSubImageRawData(float scaleRatio) {
        if (mHandle==0) {
            return null;
        }
        final boolean bMainImage = false;
        
        return  nativeGetImageRawData(mHandle, bMainImage, scaleRatio);
    }
    
  
    public int getSubImageWidth(float scaleRatio) { 
        if (mHandle==0) {
            return 0;
        }
        final boolean bMainImage = false;
        
        return  nativeGetImageWidth(mHandle, bMainImage, scaleRatio);
    }
    
    public int getSubImageHeight(float scaleRatio) { 
        if (mHandle==0) {
            return 0;
        }
        final boolean bMainImage = false;
        
        return nativeGetImageHeight(mHandle, bMainImage, scaleRatio);
    }
    
    public Rect getSubImageRect(float scaleRatio) { 
    	
    	if(mHandle == 0){
    		return null;
    	}
    	
    	// Selector for the native rect query; getSubImageFaceRect passes 1 instead.
    	final int rectType = 0;
    	
    	return (Rect) nativeGetSubImageRect(mHandle, scaleRatio, rectType);
    }
    
    public Rect getSubImageFaceRect(float scaleRatio) { 
    	
    	if(mHandle == 0){
    		return null;
    	}
    	
    	final int rectType = 1;
    	
    	return (Rect) nativeGetSubImageRect(mHandle, scaleRatio, rectType);
    }
    
    /**
     * The list object itself is passed to the native side along with the main SaveInfo.
     */
    public boolean saveJointImage(SaveInfo mainImage, ArrayList<SaveInfo> subImageList){
        
        if(mHandle == 0){
            return false;
        }
        
        return nativeSaveJointImage(mHandle, mainImage, subImageList);
    }
    
	/**
	 * Mutable field holder, used as the main image and as the list elements passed to
	 * saveJointImage. The no-argument constructor zeroes every number and nulls the path and
	 * buffer.
	 */
	public static class SaveInfo {
		public String mFilePath;
		public int mLeft;
		public int mTop;
		public int mRight;
		public int mBottom;
		public int mAngle;
		public ByteBuffer mBuffer;
		public int mWidth;
		public int mHeight;
		
		public SaveInfo() {
			mFilePath = null;
			mLeft = mTop = mRight = mBottom = 0;
			mAngle = 0;
			mBuffer = null;
			mWidth = mHeight = 0;
		}
		
		public SaveInfo(String filePath, int left, int top, int right, int bottom, int angle, ByteBuffer buffer, int width, int height) {
			mFilePath = filePath;
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			mAngle = angle;
			mBuffer = buffer;
			mWidth = width;
			mHeight = height;
		}
	}

    static {
        // Runs once during class initialization; if the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("HMSGallery_libJointEngine");
    }
    
    
}
