package com.htc.lucy.pen;

import android.renderscript.Float2;

/**
 * A Element is that a stamp draw on a brush engine and we rotate the stamp to
 * complete a texture brush.
 */
public class Element
{
	Float2 mCenter = null;
	float mScale = 1.0f;
	float mRotation = 0.0f;
	
	Element(Float2 center, float scale, float rotation)
	{
		mCenter = center;
		mScale = scale;
		mRotation = rotation;
	}

	public Float2 getCenter()
	{
		return mCenter;
	}
	
	public float getScale()
	{
		return mScale;
	}
		
	public float getRotation()
	{
		return mRotation;
	}	
}
