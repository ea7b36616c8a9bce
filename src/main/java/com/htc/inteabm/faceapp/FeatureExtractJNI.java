/*
 * Wraps native face detection and feature extraction. It turns the flat int arrays returned by the
 * native calls into FaceInfo objects, 12 ints per face. Serialized features, 176 bytes each, are
 * sliced out of one shared byte buffer.
 */
package com.htc.inteabm.faceapp;

import android.util.Log;

import com.htc.bvimg.ImgU8C3;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class FeatureExtractJNI {

	private final String TAG = "FeatureExtractJNI";
	public static final int NUM_INT_PER_FACE = 12; // For Detection Results
	public static final int MAX_NUM_OF_FACE = 10;
	public final static int SERIALIZED_FEATUR_MEM_SIZE_JNI = 176;
	
	/**
	 * Both buffers must be array-backed. The native call fills the arrays, which are then put back
	 * at each buffer's current position.
	 */
	public void ExtractVima(ImgU8C3 u8C3,FloatBuffer fbxy, FloatBuffer fbscale){
		float[] hajxy = fbxy.array();
		float[] hajscale = fbscale.array();
		
		nativeVimaExtractMat(u8C3.getNativeObjAddr(), hajxy, hajscale);
		fbxy.put(hajxy);
		fbscale.put(hajscale);
	}
	
	public FaceInfo[] GetFaceFeature(ImgU8C3 u8C3){
		if(u8C3 == null){
			Log.e(TAG, "Matrix input is null");
			return null;
		}
		
		FaceInfo[] farray = null;
		// Room for 10 features of 176 bytes each, 1760 bytes in all, matching MAX_NUM_OF_FACE.
		byte[] feat = new byte[SERIALIZED_FEATUR_MEM_SIZE_JNI * 10];
		int[] hmsol = nativeFaceExtractByMat(u8C3.getNativeObjAddr(), feat);
		if(hmsol != null){
			// A 36-int result gives 3 faces; face 2 reads ints 24–35 and feature bytes 352–527.
			// When the result is empty, farray stays null.
			int numFace = hmsol.length / NUM_INT_PER_FACE;
			if(numFace > 0)
				farray = new FaceInfo[numFace];
			
			for(int i = 0; i < numFace; i++){
				farray[i] = new FaceInfo();
				farray[i].Set(hmsol, i * NUM_INT_PER_FACE);
				
				ByteBuffer sfbuff = ByteBuffer.allocate(SERIALIZED_FEATUR_MEM_SIZE_JNI);
				sfbuff.put(feat, i * SERIALIZED_FEATUR_MEM_SIZE_JNI, SERIALIZED_FEATUR_MEM_SIZE_JNI);
				farray[i].SetFeature(sfbuff);
			}
		}
		
		return farray;
	}
	
	/**
	 * Detection only; the returned faces have no features set.
	 */
	public FaceInfo[] GetFaceFeature(File imgFile){
		if(imgFile == null){
			Log.e(TAG, "There is no file");
			return null;
		}
		
		FaceInfo[] farray = null;
		int[] hmsol = nativeFaceDetectByFile(imgFile.getPath());
		if(hmsol != null){
			int numFace = hmsol.length / NUM_INT_PER_FACE;
			if(numFace > 0)
				farray = new FaceInfo[numFace];
			
			for(int i = 0; i < numFace; i++){
				farray[i] = new FaceInfo();
				farray[i].Set(hmsol, i * NUM_INT_PER_FACE);
			}
		}
		
		return farray;
	}
	
	public static native int[] nativeFaceDetectByFile(String bmpFilePath);
	public static native int[] nativeFaceDetectByMat(long matObjAddress);
	public static native void nativeVimaExtractMat(long matObjAddress, float[] arrXoy, float[] arrScale);
	public static native int[] nativeFaceExtractByMat(long matObjAddress, byte[] bytPtrFeat);
	public  native static int nativeDemoJni(int a, int b, int start);
	
}
