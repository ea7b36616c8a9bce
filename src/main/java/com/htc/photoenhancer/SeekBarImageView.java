/*
 * An ImageView that asks an attached FilterAdjustmentBar to refresh its UI after each layout pass.
 * The call is posted to the view's message queue, so it runs after onLayout returns. Nothing is
 * posted until setTarget supplies a target.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SeekBarImageView extends ImageView {
	
	FilterAdjustmentBar mTarget = null;

	public SeekBarImageView(Context context) {
		super(context);
	}

	public SeekBarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
		public void setTarget(FilterAdjustmentBar target)
		{
		mTarget = target;
		}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(mTarget!=null)
		{
			this.post(new Runnable(){
				public void run()
				{
					mTarget.updateUI();
				}
			});
		}
	}
	

}
