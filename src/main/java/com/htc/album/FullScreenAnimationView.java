/*
 * Shows a full-screen image through a ScaleFastBitmapDrawble, which the static start and end hooks
 * switch into and out of its fast drawing mode while an animation runs.
 */
package com.htc.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;

class FullScreenAnimationView extends ImageView
{
	private Bitmap bmp;
    
    /**
     * Switches fast drawing on globally for the given type, so each call needs a matching
     * OnAnimationEnd.
     */
    public static void OnAnimationStart(ScaleFastBitmapDrawble.ScaleFastType type){
        Log.i("HtcAlbum", "[OnAnimationStart+]"+type);
        ScaleFastBitmapDrawble.EnableUsingFastDrawble(type,true);
    }
    public static void OnAnimationEnd(ScaleFastBitmapDrawble.ScaleFastType type){
        Log.i("HtcAlbum", "[OnAnimationEnd+]"+type);
        ScaleFastBitmapDrawble.EnableUsingFastDrawble(type,false);
    }
    public FullScreenAnimationView(Context context) {
        super(context);
    }
    
    /**
     * Keeps the raw bitmap so onDraw can detect recycling, and falls back to plain ImageView
     * handling when there is no context or no bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if(mContext==null || bitmap==null){
			bmp = bitmap;
            super.setImageBitmap(bitmap);
            return ;
        }
        bmp = bitmap;
        ScaleFastBitmapDrawble bd =new ScaleFastBitmapDrawble(mContext.getResources(), bitmap);
        super.setImageDrawable(bd);
    }
    
    public void onDraw(Canvas canvas) {
        // Skip drawing once the bitmap has been recycled
        if (bmp != null && !bmp.isRecycled())
        super.onDraw(canvas);
	}

    
	/**
	 * Consumes every touch so none passes to views underneath.
	 */
	public boolean onTouchEvent(MotionEvent event){
        return true;
    }
}
