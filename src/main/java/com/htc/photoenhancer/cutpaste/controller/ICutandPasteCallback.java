/*
 * Declares the callbacks a listener implements to receive cut-and-paste results: an init result
 * code, image and mask byte arrays with a scaled source path or seeds file name, foreground, face
 * and face-mask bitmaps, a reset image, and the outcomes of the two save operations.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;

public interface ICutandPasteCallback {
	public void onCutandPasteInited(int result);
	public void onGetMaskImageComplete(byte[] data,byte[] mask,String scaleSrcImagePath);
	public void onGetForegroundImageComplete(Bitmap foregroundImage);
	public void onFaceDetectionCompleted(Bitmap faceImage);
	public void onGetFaceMaskImageComplete(Bitmap faceMask);
	public void onAddConstrainDone(byte[] data,byte[] mask,String seedsfilename);
	public void onRemoveConstrainDone(byte[] data,byte[] mask,String seedsfilename);
	public void onResetImageCompleted(Bitmap image);
	public void onSaveFullImageCompleted(boolean success);
	public void onSaveCutImageCompleted(boolean success, String path, String filename, float scaleRatio);
}
