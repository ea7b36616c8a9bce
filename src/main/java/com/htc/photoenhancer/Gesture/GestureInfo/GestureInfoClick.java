/*
 * Click gesture info that tracks its own type, starting at NONE, and makes the base click position
 * readable and writable from outside the package.
 */
package com.htc.photoenhancer.Gesture.GestureInfo;

import android.util.Log;

public class GestureInfoClick extends GestureInfoBase {

	private GestureType m_PressMode;
	private GestureType mType;
	public GestureInfoClick()
	{
		mType = GestureType.NONE;
		m_PressMode = GestureType.NONE;
	}
	
	@Override
	public GestureType getType() {
		return mType;
	}
	
	@Override
	public void setType(GestureType type) {
		Log.v(TAG, "setType = " + type);
		mType = type;
	}
	
	public void setClickPosition(float x, float y){
		setCilckPosition(x, y);
	}
	
	/**
	 * Widens the base method from protected to public.
	 */
	public int [] getClickPosition(){
		return super.getClickPosition();
	}
	
	public void setPressMode(GestureType mode) {
		m_PressMode = mode ;
	}

}
