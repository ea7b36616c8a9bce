/*
 * A FrameLayout that places itself below the status and action bars and beside or above the
 * navigation bar, then lays out its children around an optional footer. fitSystemWindows records
 * the bar sizes from the window insets and calls adjustLayout. adjustLayout rebuilds the view's
 * own margins, then adjustChildLayoutParameters gives the first visible HtcFooter the right or
 * bottom edge and offsets every other child by the footer's measured size. The three inset flags
 * choose which bars count on the next adjustLayout.
 */
package com.htc.videohighlights.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.SystemUtils;

public final class MyFrameLayout extends FrameLayout {

    private int mStatusBarHeight = 0;
    private int mNavigationBarHeight = 0;
    private int mNavigationBarWidth = 0;
    /**
     * These flags are read only by adjustLayout, so changing them takes effect on its next call.
     */
    private boolean insetActionBar = true;
    private boolean insetStatusBar = true;
    private boolean insetNavigationBar = false;
    /**
     * Attribute list passed to obtainStyledAttributes to read the theme's action bar height.
     */
    int[] attr = new int[]{ android.R.attr.actionBarSize };
    private int mActionBarHeight;

    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
    	super.fitSystemWindows(insets);
        Log.e("MyFrameLayout", "insets = " + insets);
        // The top inset covers both bars, so the action bar height is subtracted to leave the
        // status bar. For example, a top inset of 200 with an action bar of 144 gives 56. Only
        // positive values are kept, so a top inset no larger than the action bar leaves the old
        // height in place.
        final int topInset = insets.top  - getActionBarHeight();
        final int bottomInset = insets.bottom;
        final int rightInset = insets.right;
        if(topInset > 0 && topInset != this.mStatusBarHeight) {
            this.mStatusBarHeight = topInset;
        }
        if(bottomInset >= 0 && bottomInset != this.mNavigationBarHeight) {
            this.mNavigationBarHeight = bottomInset;
        }
        if(rightInset >= 0 && rightInset != this.mNavigationBarWidth) {
            this.mNavigationBarWidth = rightInset;
        }
        adjustLayout();
    	// Returning false leaves the insets unconsumed.
    	return false;
    }

	/**
	 * Reads the height from the theme again on each call and caches it in mActionBarHeight. The
	 * TypedArray is recycled once the value is read.
	 */
	private int getActionBarHeight() {
		TypedArray ta = this.getContext().obtainStyledAttributes(attr);
    	mActionBarHeight = ta.getDimensionPixelSize(R.styleable.Translucent_android_actionBarSize, 0);
    	ta.recycle();
    	return mActionBarHeight;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Refreshes the cached height for the new configuration; the return value is not needed.
    	getActionBarHeight();
    }

    public final void setInsetActionBar(boolean inset) {
        insetActionBar = inset;
    }

    public final void setInsetStatusBar(boolean inset) {
        insetStatusBar = inset;
    }

    public final void setInsetNavigationBar(boolean inset) {
        insetNavigationBar = inset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so touch events always reach the children.
        return false;
    }

    private boolean isHorizontal() {
        return (getResources() != null
                && getResources().getConfiguration() != null
                && getResources().getConfiguration().orientation ==
                       Configuration.ORIENTATION_LANDSCAPE);
    }

    public void adjustLayout() {
        MarginLayoutParams lp = (MarginLayoutParams)getLayoutParams();
        if(lp == null) {
        	lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // Margins are reset first so repeated calls do not accumulate.
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.rightMargin = 0;

        if(insetStatusBar) {
            if (SystemUtils.isSamsungGalaxyS5())
            {
            }

            // The top margin is the status bar height plus, below, the action bar height; with the
            // example above, 56 + 144 gives 200.
            lp.topMargin += (mStatusBarHeight > 0 ? mStatusBarHeight : 0);
        }
        if(insetActionBar) {
        	lp.topMargin += getActionBarHeight();
        }

        // In landscape the navigation margin goes on the right, and only when insetNavigationBar
        // is set. In portrait the bottom margin always gets the navigation bar height, whatever
        // the flag.
        if (isHorizontal())
        {
            if(insetNavigationBar) {
                lp.rightMargin =  mNavigationBarWidth;
            } else {
            	lp.rightMargin = 0;
            }
        } else {
        	lp.bottomMargin = mNavigationBarHeight;
        }

        setLayoutParams(lp);
        adjustChildLayoutParameters();
        requestLayout();
    }

    /**
     * Only the first visible HtcFooter child is used; any later footers are treated like ordinary
     * children.
     */
    private void adjustChildLayoutParameters() {
        HtcFooter footer = null;
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View view = getChildAt(i);
            if (view != null && View.GONE != view.getVisibility()) {
                if (view instanceof HtcFooter) {
                    footer = (HtcFooter)view;
                    break;
                }
            }
        }
        if (footer == null) {
            // With no footer every child fills the parent. Margins from an earlier footer pass
            // are cleared.
            for (int i=0; i<count; i++) {
                View view = getChildAt(i);
                LayoutParams flp = (LayoutParams)view.getLayoutParams();
                if(flp == null) {
                	continue;
                }
                flp.width = LayoutParams.MATCH_PARENT;
                flp.height = LayoutParams.MATCH_PARENT;
                flp.bottomMargin = 0;
                flp.rightMargin = 0;
            }
        } else {
            // Measuring with UNSPECIFIED gives the footer its natural size, which becomes the
            // margin that keeps the other children clear of it. In landscape, a footer 120 wide
            // gives every other child a right margin of 120.
            footer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            for (int i=0; i<count; i++) {
                View view = getChildAt(i);
                LayoutParams flp = (LayoutParams)view.getLayoutParams();
                if(flp == null) {
                	continue;
                }
                if(isHorizontal()) {
                    if(footer == view) {
                        flp.gravity = Gravity.RIGHT;
                    } else {
                        flp.width = LayoutParams.MATCH_PARENT;
                        flp.height = LayoutParams.MATCH_PARENT;
                        flp.gravity = Gravity.LEFT;
                        flp.rightMargin = footer.getMeasuredWidth();
                        flp.bottomMargin = 0;
                    }
                } else {
                    if(footer == view) {
                        flp.gravity = Gravity.BOTTOM;
                    } else {
                        flp.gravity = Gravity.TOP;
                        flp.width = LayoutParams.MATCH_PARENT;
                        flp.height = LayoutParams.MATCH_PARENT;
                        flp.bottomMargin = footer.getMeasuredHeight();
                        flp.rightMargin = 0;
                    }
                }

                view.requestLayout();
            }
        }
    }
}
