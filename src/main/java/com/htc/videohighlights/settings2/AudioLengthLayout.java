/*
 * A horizontal row that gives each visible child an equal share of its width and draws a divider
 * drawable between neighbouring visible children. getVisibleChildCount sets both the slot width in
 * onLayout and whether dividers are drawn.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.zeroediting.R;

class AudioLengthLayout extends LinearLayout {

	public static final String TAG = "AudioLengthLayout";
	private Rect rect = new Rect();
	public AudioLengthLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AudioLengthLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioLengthLayout(Context context) {
		super(context);
	}
	
	/**
	 * Counts children that are non-null and not GONE.
	 */
	private int getVisibleChildCount() {
		int nVisibleCount = 0;
		int nChildren = this.getChildCount();
		View child;
		for (int i = 0; i < nChildren; i++) {
			child = this.getChildAt(i);
			if (child != null && child.getVisibility() != View.GONE)
				nVisibleCount ++;
		}
		return nVisibleCount;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.save();
		
		View LastView = null;
		int nChildren = this.getChildCount();
		int nVisibleChildren = this.getVisibleChildCount();
		Drawable d = getResources().getDrawable(R.drawable.common_div);
        // Half the divider width, so the divider sits centred on the boundary between two
        // children.
        final int nHalfOfSperatorWidth = (int) (d.getIntrinsicWidth() * 0.5);

		// a single visible child needs no divider
		if(1 != nVisibleChildren || d == null) {
			for (int i = 0; i < nChildren; i++) {
				View child = this.getChildAt(i);

				if (child.getVisibility() == View.GONE)
					continue;

				// A divider is drawn at the right edge of the previous visible child, so three
				// visible children get two dividers. Each divider is inset top and bottom by
				// margin_m.
				if(LastView != null && d != null) 
				{		            
				       final int dividerM2 = getResources().getDimensionPixelOffset(R.dimen.margin_m);
				       rect.set(LastView.getRight() - nHalfOfSperatorWidth, getTop() + dividerM2, LastView.getRight() + nHalfOfSperatorWidth, getBottom() - dividerM2);
				       d.setBounds(rect);
				       d.draw(canvas);
				}

				LastView = child;
				
			}
		}
		
		canvas.restore();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nChildren = getChildCount();
		int nVisibleCount = this.getVisibleChildCount();
		// A width of 600 with three visible children gives slots of 200. With no visible children
		// the double division yields Infinity or NaN, the loop condition fails at once, and
		// nothing is laid out.
		double virt_width = (double) this.getWidth()/nVisibleCount; 
		double virt_left = this.getLeft();
		double virt_right = virt_left + virt_width;
		View child;
		
		// GONE children are skipped here, so only visible children use up a slot. The loop ends once a
		// slot would pass getRight().
		for(int i=0; i<nChildren && virt_right<=getRight(); i++) {
			child = getChildAt(i);
			if(child != null && child.getVisibility() != View.GONE) {
				if(child.getHeight() != this.getHeight()) {
					// Changing the layout params only takes effect on a later layout pass; this
					// pass still uses the measured height.
					child.getLayoutParams().height = this.getHeight();
				}
				// Each slot's right edge becomes the next slot's left edge, so truncation to int
				// leaves no gaps or overlaps.
				child.layout((int)virt_left, 0, (int)virt_right, child.getMeasuredHeight());
				virt_left = virt_right;
				virt_right = virt_left + virt_width;
			}
		}
	}

}
