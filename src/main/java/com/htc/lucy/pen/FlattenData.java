/*
 * Pairs a bitmap with the rectangle it covers and the orientation it was made under; destroy drops
 * only the bitmap reference.
 */
package com.htc.lucy.pen;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * This is a data structure for flatten bitmap
 *
 */
public class FlattenData
{
	Bitmap mBitmap = null;
	Rect mRect = null;
	private int mInputOrientation = 1;
	
	public FlattenData(Bitmap textBitmap, Rect rect, int orientation)
	{
		mBitmap = textBitmap;
		mRect = rect;
		mInputOrientation = orientation;
	}
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	public Rect getRect()
	{
		return mRect;
	}
	
	public void destroy()
	{
		mBitmap = null;
	}
}
