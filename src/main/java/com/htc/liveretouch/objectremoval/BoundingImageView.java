/*
 * An image view tagged with an object index that toggles between a rest look and a pressed look.
 * setPressed swaps in the pressed frame drawables and sets the flag that makes onDraw tint the
 * image with the activity's category colour through render. setReset restores the rest frame and
 * plain drawing.
 */
package com.htc.liveretouch.objectremoval;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.R;

public class BoundingImageView extends ImageView {

	private int m_ObjectIndex;
	private boolean isPressed = false;
	
	public BoundingImageView(Context context) {
		super(context);	
	}

	public int getObjectIndex() {
		return m_ObjectIndex;
	}

	public void setObjectIndex(int boundingRectIndex) {
		this.m_ObjectIndex = boundingRectIndex;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		if (!isPressed)
			super.onDraw(canvas);
		else
		{
			RectF bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
			render(getContext(), canvas, bounds, new Runnable()
			{
				public void run()
				{
					BoundingImageView.super.onDraw(canvas);
				}
			});

		}
	}
	
	public static void render(Context context, Canvas canvas, RectF bounds, Runnable r)
	{
		// With no context or no draw callback, nothing is drawn, not even the plain image.
		if (context == null || r == null)
			return;
		int canvasLayer;
		// The image is drawn once straight onto the canvas, then again inside an offscreen layer
		// covering bounds; only the layer copy gets tinted.
		r.run();
		canvasLayer = canvas.saveLayer(bounds, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		r.run();
		int overlayColor = getOverlayColor(context);
		// SRC_ATOP paints the overlay only where the layer already has pixels, so transparent
		// areas stay clear before restoreToCount composites the layer back.
		canvas.drawColor(overlayColor, PorterDuff.Mode.SRC_ATOP);
		canvas.restoreToCount(canvasLayer);		
	}
	
	public static int getOverlayColor(Context context)
	{
		// Without a context the overlay is opaque black; otherwise the context must be an
		// EditorActivityBase, or the cast throws.
		return context == null? 0xFF000000 : ((EditorActivityBase) context).getCategoryColor();
	}
	
	public void setPressed()
	{
		Log.v("BoundingImageView", "setPress() - " + "w:" + getWidth() + "," + "h:" + getHeight());
		isPressed = true;
		setBackgroundResource(R.drawable.common_preset_frame_rest);
		setImageResource(R.drawable.common_preset_frame_pressed);
	}
	
	public void setReset()
	{
		Log.v("BoundingImageView", "setReset() - " + "w:" + getWidth() + "," + "h:" + getHeight());		
		isPressed = false;
		setBackgroundResource(0);
		setImageResource(R.drawable.common_preset_frame_rest);
	}
}
