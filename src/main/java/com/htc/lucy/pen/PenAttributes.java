/*
 * Holds a pen type's tunable drawing attributes: transparency alpha, stamp spacing, whether
 * dynamic stroke width is enabled, and the minimum and maximum stroke widths. Defaults are alpha
 * 1, spacing 0.03, dynamic stroke off, and widths 15 to 90.
 */
package com.htc.lucy.pen;

import android.content.Context;

public class PenAttributes
{
	private Context mContext = null;
	protected float mTransparencyAlpha = 1.0f;
	protected float mSpacing= 0.03f;
	protected boolean mSupportDynamicStroke = false;
	private int mStrokeWidthMin = 15;
	private int mStrokeWidthMax = 90;
	
	PenAttributes()
	{
		super();
	}
	
	public float getTransparencyAlpha()
	{	
		return mTransparencyAlpha;
	}
	public float getSpacing()
	{	
		return mSpacing;
	}
	public boolean isSupportDynamicStroke()
	{
		return mSupportDynamicStroke;
	}
	
	public void setTransparencyAlpha( float alpha )
	{
		mTransparencyAlpha = alpha;
	}
	
	public void setSpacing( float spacing )
	{
		mSpacing = spacing;
	}
	
	public void enableDynamicStroke()
	{
		mSupportDynamicStroke = true;
	}
	
	public void disableDynamicStroke()
	{
		mSupportDynamicStroke = false;
	}
	
	/**
	 * The width setters store values unchecked; nothing here keeps the minimum below the maximum.
	 */
	public void setStrokeWidthMax( int maxWidth )
	{
		mStrokeWidthMax = maxWidth;
	}
	public void setStrokeWidthMin( int minWidth )
	{
		mStrokeWidthMin = minWidth;
	}
	
}
