/*
 * Draws a selection frame: while the view is selected, a shadow drawable and then a theme-tinted
 * focus drawable are stretched over its whole area, and nothing extra is drawn otherwise. Both
 * drawables come from XML attributes, with built-in frames as fallback.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MultiplyView extends View{
	
	private Drawable mShadowDrawable = null;
	private Drawable mFocusDrawable = null;
		
	public MultiplyView(Context context) {
		this(context, null);
	}
	public MultiplyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MultiplyView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);		
				
	 	TypedArray typedArray = context.obtainStyledAttributes(attrs, 
	 			R.styleable.MultiplyView);
 
	 	mShadowDrawable = typedArray.getDrawable(R.styleable.MultiplyView_shadowDrawable);
	 	if(mShadowDrawable==null){
	 		mShadowDrawable = this.getResources().getDrawable(R.drawable.common_preset_frame_rest);
	 	}
	 	mFocusDrawable = typedArray.getDrawable(R.styleable.MultiplyView_focusDrawable);
	 	if(mFocusDrawable==null){
	 		mFocusDrawable = this.getResources().getDrawable(R.drawable.common_preset_frame_pressed);
	 	}
	 	// SRC_ATOP tints only the drawable's opaque pixels with the theme colour, so the frame
	 	// keeps its shape.
	 	mFocusDrawable.setColorFilter(CustSkinnable.getColor_Theme(context), PorterDuff.Mode.SRC_ATOP);
	
	 	// Recycled only after both drawables are read; the typed array must not be used
	 	// afterwards.
	 	typedArray.recycle();
	}	

	private void drawMultiplyImage(Canvas canvas){		
		if (mShadowDrawable != null) {			
			// Bounds are reset on every draw so the frames follow changes in the view's size.
			mShadowDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
			mShadowDrawable.draw(canvas);			
		}
		if (mFocusDrawable != null) {			
			mFocusDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
			mFocusDrawable.draw(canvas);			
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		if(this.isSelected()){
			drawMultiplyImage(canvas);
		}		
	}		
}
