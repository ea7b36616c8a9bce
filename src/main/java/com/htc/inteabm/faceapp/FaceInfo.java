/*
 * Holds one detected face: four corner points, pose, confidence and source image size, unpacked
 * from a flat int record, plus a serialized feature copied from a buffer.
 */
package com.htc.inteabm.faceapp;

import android.graphics.Point;

import java.nio.ByteBuffer;

public class FaceInfo {
	public Point LeftTop;
	public Point RightTop;
	public Point LeftBottom;
	public Point RightBottom;
	public byte[] features;
	
	public int pose;
	public int confidence;
	
	public int ImageWidth;
	public int ImageHeight;
	
	public FaceInfo(){
		Set(null, 0);
	}
	
	public FaceInfo(int[] hmsol, int iStartIndex){
		Set(hmsol, iStartIndex);
	}
	
	/**
	 * Reads one 12-int record starting at iStartIndex. Offsets 0–7 hold the x,y pairs of left-top,
	 * right-top, left-bottom and right-bottom; 8–11 hold pose, confidence, width and height. For
	 * face 2, the fields come from indices 24–35. A null or short array zeroes the scalars and
	 * leaves the corners untouched.
	 */
	public void Set(int[] hmsol, int iStartIndex){
		if(hmsol == null || hmsol.length < FeatureExtractJNI.NUM_INT_PER_FACE){
			pose = 0;
			confidence = 0;
			ImageWidth = 0;
			ImageHeight = 0;
			return;
		}
		
		LeftTop = new Point();
		RightTop = new Point();
		LeftBottom = new Point();
		RightBottom = new Point();
		
		LeftTop.x = hmsol[iStartIndex + 0];
		LeftTop.y = hmsol[iStartIndex + 1];
		
		RightTop.x = hmsol[iStartIndex + 2];
		RightTop.y = hmsol[iStartIndex + 3];
		
		LeftBottom.x = hmsol[iStartIndex + 4];
		LeftBottom.y = hmsol[iStartIndex + 5];
		
		RightBottom.x = hmsol[iStartIndex + 6];
		RightBottom.y = hmsol[iStartIndex + 7];
		
		pose = hmsol[iStartIndex + 8];
		confidence = hmsol[iStartIndex + 9];
		ImageWidth = hmsol[iStartIndex + 10];
		ImageHeight = hmsol[iStartIndex + 11];
	}
	
	/**
	 * Copies bytes 0 to limit-1 with absolute gets, so the buffer's position is neither used nor
	 * moved.
	 */
	public void SetFeature(ByteBuffer brFea){
		features = new byte[brFea.limit()];
		
		for(int i = 0; i < features.length; i++){
			features[i] = brFea.get(i);
		}
	}
}
