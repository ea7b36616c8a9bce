package com.htc.liveretouch.groupretouch.model;

import java.util.ArrayList;

/**
 * The model of one frame information.
 *
 */
public class FrameInfo {

	private byte[] mYUVData = null;
	private ArrayList<FaceRect> mFaceRects = null;
	
	
	/**
	 * The structure of frame info.
	 * @param yuvData yuv data
	 * @param faceRects face rect of each face
	 */
	public FrameInfo(byte[] yuvData, ArrayList<FaceRect> faceRects){
		mYUVData = yuvData;
		mFaceRects = faceRects;
	}
	
	/**
	 * Gets yuv image data.
	 * @return yuv image data
	 */
	public byte[] getYUVData(){
		return mYUVData;
	}
	
	/**
	 * Gets face rects.
	 * @return face rects
	 */
	public ArrayList<FaceRect> getFaceRects(){
		return mFaceRects;
	}
}
