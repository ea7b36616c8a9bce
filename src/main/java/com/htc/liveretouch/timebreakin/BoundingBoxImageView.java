/*
 * An ImageView that, once marked pressed, draws its image a second time inside an offscreen layer
 * and tints that copy with the app's overlay color. setPressed turns the tint on and swaps in the
 * pressed frame drawables. setReset turns it off again. The object index is a plain int that
 * callers store and read back.
 */
package com.htc.liveretouch.timebreakin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import com.htc.liveretouch.R;

public class BoundingBoxImageView extends ImageView {
	private boolean isPressed = false;
    private int m_ObjectIndex;
	public BoundingBoxImageView(Context context){
		super(context);
	}
	
    public int getObjectIndex() {
        return m_ObjectIndex;
    } 

    public void setObjectIndex(int value) {
        m_ObjectIndex = value;
    }
    
	@Override
	protected void onDraw(final Canvas canvas) {
		if(!isPressed){
			super.onDraw(canvas);
		}
		else{
			final RectF bounds = new RectF(0, 0, getWidth(), getHeight());
			// The Runnable lets the static render method call the superclass draw twice, once
			// plain and once inside the tinted layer.
			render(getContext(), canvas, bounds, new Runnable(){
				@Override
				public void run() {
					BoundingBoxImageView.super.onDraw(canvas);
				}
			});
		}
	}
	
	// Draws the content, then draws it again in a layer tinted with the overlay color.
	public static void render(Context context, Canvas canvas, RectF viewArea, Runnable drawFun)
    {
        if(context == null || drawFun == null)
        {
            return;
        }
        drawFun.run();

        // The layer gives SRC_ATOP its own destination, so the tint only covers pixels the second
        // draw produced, keeping their alpha, rather than everything already on the canvas.
        int savedCount = canvas.saveLayer(viewArea, null, Canvas.ALL_SAVE_FLAG);
        drawFun.run();
        canvas.drawColor(getOverlayColor(context), PorterDuff.Mode.SRC_ATOP);
        canvas.restoreToCount(savedCount);
    } 
	
	public static int getOverlayColor(Context context)
	{
		if(context == null) {
		    // Fallback is opaque black, though render returns early on a null context before it
		    // asks for the color.
		    return 0xff000000;
		}
		return context.getResources().getColor(R.color.overlay_color);
	}
	
	public void setPressed(){
		Log.v("BoundingBoxImageView", "setPress() - w:" + this.getWidth() + ",h:" + this.getHeight());
		isPressed = true;
		// The background becomes the rest frame here and setReset never clears it, so after one
		// press the rest frame stays as background.
		this.setBackgroundResource(R.drawable.common_preset_frame_rest);
		this.setImageResource(R.drawable.common_preset_frame_pressed);
	}
	
	public void setReset(){
		Log.v("BoundingBoxImageView", "setReset() - w:" + this.getWidth() + ",h:" + this.getHeight());
		isPressed = false;
		this.setImageResource(R.drawable.common_preset_frame_rest);
	}
}
