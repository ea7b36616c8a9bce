/*
 * Zoom gesture info holding a scale factor, a focus point and a root-scale-point flag next to its
 * own type. The scale factor and the focus coordinates read as 0 until their setters are called,
 * and the flag starts false.
 */
package com.htc.photoenhancer.Gesture.GestureInfo;

import android.util.Log;

public class GestureInfoZoom extends GestureInfoBase {

	private float m_scaleFactor;
	private float m_focusX,m_focusY;
	private boolean mIsRootScalePoint;
	private GestureType mType;
	
	public GestureInfoZoom()
	{
		mType = GestureType.NONE;	
		mIsRootScalePoint = false;
	}
	
	@Override
	public GestureType getType() {
		Log.v(TAG, "GestureInfoZoom getType()=" + mType);
		return mType;
	}
	
	@Override
	public void setType(GestureType type) {
		Log.v(TAG, "setType = " + type);
		mType = type;		
	}
	
	public void setScaleFactor(float scaleFactor){
		m_scaleFactor = scaleFactor;
	}
	
	public void setIsRootScalePoint(boolean isRootScalePoint)
	{
		mIsRootScalePoint = isRootScalePoint; 
	}
	
	public void setFocusXY(float x, float y){
		m_focusX = x;
		m_focusY = y;
	}
	
	/**
	 * A new array is built on each call, so changing it leaves the stored focus point as it was.
	 */
	public float [] getFocusXY(){
		return new float[]{m_focusX,m_focusY};
	}	
	
	
	public boolean getIsRootScalePoint()
	{
		return mIsRootScalePoint;
	}	
	
	public float getScaleFactor(){
		return m_scaleFactor;
	}
	
}
