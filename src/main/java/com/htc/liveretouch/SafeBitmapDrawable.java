/*
 * Wraps a single bitmap for display through the standard BitmapDrawable drawing path.
 */
package com.htc.liveretouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that swallows any error thrown while drawing.
 */
public class SafeBitmapDrawable extends BitmapDrawable
{
	public SafeBitmapDrawable(Bitmap bitmap) 
	{
		super(bitmap);
	}
	
	@Override
    public void draw(Canvas canvas)
    {
        try
        {
            // Any Throwable from drawing, errors included, is discarded without logging, and draw
            // returns normally.
            super.draw(canvas);
        }
        catch(Throwable t)
        {
        }
    }
}
