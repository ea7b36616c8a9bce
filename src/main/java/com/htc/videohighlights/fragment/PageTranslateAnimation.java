/*
 * Translates a view like TranslateAnimation and, on each frame, also hands the interpolated time
 * and transformation to an optional listener.
 */
package com.htc.videohighlights.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class PageTranslateAnimation extends TranslateAnimation {


	public interface AnimatingListner{
		void applyTransformation(float interpolatedTime, Transformation t);
	}

	public static final String LOG_TAG = "MyTranslateAnimation";

	/**
	 * While this is null, frames are not forwarded; set it before the animation starts to receive
	 * every frame.
	 */
	private AnimatingListner mAnimatingListner=null;

	public PageTranslateAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue,
			int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
	}

	public PageTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
	}


	public void setAnimatingListner(AnimatingListner animatingListner) {
		mAnimatingListner=animatingListner;
	}

	/**
	 * The parent's translation is applied first, so the listener sees t already holding this
	 * frame's offset and can read or extend it.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		if(mAnimatingListner!=null){
			mAnimatingListner.applyTransformation(interpolatedTime,t);
		}
	}

}
