/*
 * Gesture info with no data of its own beyond a type, which starts at NONE and is logged on every
 * read and write.
 */
package com.htc.photoenhancer.Gesture.GestureInfo;

import android.util.Log;

public class GestureInfoNone extends GestureInfoBase {
	
	private GestureType mType;
	public GestureInfoNone()
	{
		mType = GestureType.NONE;
	}
	
	@Override
	public GestureType getType() {
		Log.v(TAG, "GestureInfoNone getType()");
		return mType;
	}
	
	@Override
	public void setType(GestureType type) {
		Log.v(TAG, "setType = " + type);
		mType = type;		
	}	

}
