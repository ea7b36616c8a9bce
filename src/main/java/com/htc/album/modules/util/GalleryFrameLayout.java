/*
 * Lays out children below the status bar and action bar heights, sharing the remaining area with
 * at most one HtcFooter docked at the bottom or along the right edge. The constructor flags decide
 * which of the two bar heights are reserved. onMeasure sizes the footer first and shrinks the
 * space given to the other children by its width or height, and onLayout places those children and
 * the footer in the same band. fitSystemWindows refreshes the status bar height through
 * StatusBarUtil and forces a new layout when it changes.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;

public class GalleryFrameLayout extends ViewGroup {

	private final String LOG_TAG = "GalleryFrameLayout";
	private boolean mMeasureStatusBar = false;
	private boolean mMeasureActionBar = false;

	public GalleryFrameLayout(Context context, boolean measureStatusBar, boolean measureActionBar) {
		super(context);
		mMeasureStatusBar = measureStatusBar;
		mMeasureActionBar = measureActionBar;
	}

	/**
	 * Besides the normal request, the first HtcFooter child is marked with forceLayout so it is
	 * remeasured and relaid out on the next pass.
	 */
	@Override
	public void requestLayout() {
		super.requestLayout();
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			View view = getChildAt(i);
			if(view instanceof HtcFooter){
				view.forceLayout();
				break;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int childCount = getChildCount();
		if (childCount > 0) {
			// Space below the reserved bars, e.g. h 1920 with a status bar of 75 and an action bar
			// of 168 gives childHeight 1677; the parent's measure mode is kept.
			int childHeight = h - getStatusBarHeight() - getActionBarHeight();
			int hSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec));

			HtcFooter footer = null;
			int footerWidth = 0;
			int footerHeight = 0;
			// measure the footer first so the other children can be sized around it
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child != null && child instanceof HtcFooter) {
					footer = (HtcFooter) child;
					if (footer.getVisibility() == View.VISIBLE) {
						int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
						measureChild(footer, wSpec, hSpec);
						footerWidth = footer.getMeasuredWidth();
						footerHeight = footer.getMeasuredHeight();
					}
					break;
				}
			}

			// remaining space for the other children: footer on the side (display mode 1, or 0 in landscape) or at the bottom
			int ChildWMeasureSpec = 0;
			int ChildHMeasureSpec = 0;
			// A footer that is hidden or measured with zero width or height reserves nothing. In
			// side mode, w 1080 with footer width 200 leaves the others 880 wide at full
			// childHeight; in bottom mode, footer height 144 leaves 1677 - 144 = 1533.
			if (footer != null && footerWidth != 0 && footerHeight != 0) {
				if (1 == footer.getDisplayMode() || (isHorizontal() && 0 == footer.getDisplayMode())){
					ChildWMeasureSpec = MeasureSpec.makeMeasureSpec(w - footerWidth, MeasureSpec.getMode(widthMeasureSpec));
					ChildHMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec));
				}else{
					ChildWMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
					ChildHMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight - footerHeight, MeasureSpec.getMode(heightMeasureSpec));
				}
			} else {
				ChildWMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
				ChildHMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.getMode(heightMeasureSpec));
			}

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// GONE children are skipped, and so is the footer, which was already measured.
				if((child != null) && (child.GONE != child.getVisibility())&&(child != footer))
				measureChild(child, ChildWMeasureSpec, ChildHMeasureSpec);
			}

		}

		// Its own size is always the full spec sizes, whatever the children measured.
		setMeasuredDimension(w, h);
	}

	private boolean isHorizontal(){
		return ((getResources() != null) && 
				(getResources().getConfiguration() != null) && 
				(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childCount = getChildCount();
		
		if (childCount <= 0) return;
		
		// Every child's top starts below the reserved bars; non-footer children get the whole
		// band, and layoutFooter trims the footer's rectangle to its measured size.
		int t = getStatusBarHeight() + getActionBarHeight();
		int b = bottom - top;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if(child == null)
				continue;
			
			if (child instanceof HtcFooter && null != child) {
				layoutFooter((HtcFooter) child, left, t, right, b);
			}else{
			    child.layout(left, t, right, b);
			}
			
		}
	}

	private void layoutFooter(HtcFooter child, int left, int top, int right, int bottom) {
		if (child.GONE != child.getVisibility()) {
			int childHeight = child.getMeasuredHeight();
			int childWidth = child.getMeasuredWidth();
			int layoutChildTop = top;
			int layoutChildLeft = left;
			int layoutChildRight = right;
			int layoutChildBottom = bottom;
			// Same docking test as onMeasure: side mode anchors the footer to the right edge over
			// the full band height, and bottom mode anchors it to the bottom over the full width.
			if (1 == child.getDisplayMode() || (isHorizontal() && 0 == child.getDisplayMode())) {
				layoutChildLeft = layoutChildRight - childWidth;
			}else{
				layoutChildTop = layoutChildBottom - childHeight;
			}
			child.layout(layoutChildLeft, layoutChildTop, layoutChildRight, layoutChildBottom);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
	    Activity activity = null;
	    // activity stays null when the context is not an Activity and is passed to StatusBarUtil
	    // as is.
	    if(getContext() instanceof Activity){
		activity = (Activity)getContext();
	    }
	    
	    boolean layoutChanged = StatusBarUtil.updateStatusBarHeight(activity, insets);
	    
	    // Only a reported change triggers the optional multi-layer window background and
	    // forceLayout; the superclass still receives the insets either way.
	    if(layoutChanged){
		Object obj = activity;
		if(obj instanceof IStatueBarConfig)
		    if(((IStatueBarConfig)obj).enableMultiLayerWindowBackground())
			StatusBarUtil.setWindowBackgroundWithMultiLayer(activity);
		
		forceLayout();
	    }
	    
	    return super.fitSystemWindows(insets);
	}
	
	private int getActionBarHeight() {
		return mMeasureActionBar ? CustHtcStyleable.getIntegerActionBarSize(getContext(),0) : 0;
	}
	
	private int getStatusBarHeight(){
		return mMeasureStatusBar ? StatusBarUtil.getStatusBarHeight() : 0; 
	}
}
