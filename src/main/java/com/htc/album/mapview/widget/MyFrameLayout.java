/*
 * A frame layout that turns window insets into its own margins, so its content sits below the
 * status and action bars and clear of the navigation bar. fitSystemWindows records the bar sizes
 * from the insets and calls adjustLayout. adjustLayout rebuilds the margins from the inset flags
 * and the orientation. adjustChildLayoutParameters then looks for a visible HtcFooter child. When
 * one is found, the other children are kept clear of its measured size, on the right in landscape
 * or at the bottom in portrait; otherwise every child is reset to fill the frame.
 */
package com.htc.album.mapview.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcFooter;

public final class MyFrameLayout extends FrameLayout 
{
    /**
     * Bar sizes in pixels, kept from earlier inset readings and replaced only when a new reading
     * passes the checks below.
     */
    private int mStatusBarHeight = 0;
    private int mNavigationBarHeight = 0;
    private int mNavigationBarWidth = 0;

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
        // The action bar height is subtracted from the top inset; for example, a top inset of 75
        // with an action bar of 50 gives a status bar of 25.
        int statusBarHeight = insets.top - getActionBarHeight(); // in practice
                                                                 // top insets =
                                                                 // actionbar
                                                                 // height +
                                                                 // status bar
                                                                 // height
        int navigationBarHeight = insets.bottom;
        int navigationBarWidth = insets.right;
        // A zero or negative status bar height keeps the previous value, but a zero bottom or
        // right inset is accepted and clears the navigation bar size.
        if (statusBarHeight > 0 && statusBarHeight != mStatusBarHeight) {
            mStatusBarHeight = statusBarHeight;
        }
        if (navigationBarHeight >= 0 && navigationBarHeight != mNavigationBarHeight) {
            mNavigationBarHeight = navigationBarHeight;
        }

        if (navigationBarWidth >= 0 && navigationBarWidth != mNavigationBarWidth) {
            mNavigationBarWidth = navigationBarWidth;
        }
        adjustLayout();
        // Returning false reports the insets as not consumed.
        return false;
    }

    /**
     * Reads index 1 of the albummapview_style attributes from the theme, defaulting to 0, and
     * stores it in mActionBarHeight; adjustLayout calls this method again rather than reading that
     * field.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedArray resIds = getContext().obtainStyledAttributes(R.styleable.albummapview_style);
        actionBarHeight = resIds.getDimensionPixelSize(1, 0);
        resIds.recycle();
        mActionBarHeight = actionBarHeight;
        return actionBarHeight;
    }

    private int mActionBarHeight;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This call only refreshes mActionBarHeight; its return value is dropped.
        getActionBarHeight();
    }

    private boolean insetActionBar = true;

    public final void setInsetActionBar(boolean val) {
        insetActionBar = val;
    }

    private boolean insetStatusBar = true;

    public final void setInsetStatusBar(boolean val) {
        insetStatusBar = val;
    }

    private boolean insetNavigationBar = false;

    public final void setInsetNavigationBar(boolean val) {
        insetNavigationBar = val;
    }

    private boolean isHorizontal() {
        return getResources() != null && getResources().getConfiguration() != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void adjustLayout() {

        // The cast expects the parent to supply MarginLayoutParams, and null is replaced with a
        // new full-size set. The margins restart from 0 on each call so repeated calls do not add
        // up: a status bar of 25 and an action bar of 50, with both flags on, give a top margin of
        // 75.
        MarginLayoutParams lp = (MarginLayoutParams) this.getLayoutParams();
        if (null == lp)
            lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.rightMargin = 0;

        // adjust margin according to status bar & action bar
        if (insetStatusBar)
            lp.topMargin += ((mStatusBarHeight > 0) ? mStatusBarHeight : 0);

        if (insetActionBar)
            lp.topMargin += getActionBarHeight();

        // In landscape the navigation bar width becomes the right margin, and in portrait its
        // height becomes the bottom margin; the other side stays 0.
        if (this.isHorizontal())
            lp.rightMargin = mNavigationBarWidth;
        else
            lp.bottomMargin = mNavigationBarHeight;
        this.setLayoutParams(lp);
        adjustChildLayoutParameters();
        this.requestLayout();
    }

    private void adjustChildLayoutParameters() {
        HtcFooter footer = null;
        // Only the first visible HtcFooter child is used.
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = this.getChildAt(i);
            if (v != null && View.GONE != v.getVisibility() && v instanceof HtcFooter) {
                footer = (HtcFooter)v;
                break;
            }
        }
        if (null != footer) {
            // The footer is measured without constraints so that its natural width or height can
            // set the other children's margins.
            footer.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        } else {
            for (int i = 0; i < childCount; ++i) {
                View v = this.getChildAt(i);
                // FrameLayout.LayoutParams carries gravity as well as margins.
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                if (null != lp) {
                    lp.width = LayoutParams.MATCH_PARENT;
                    lp.height = LayoutParams.MATCH_PARENT;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    lp.rightMargin = 0;
                }
            }
            return;
        }
        for (int i = 0; i < childCount; ++i) {
            View v = this.getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (null != lp) {
                if (this.isHorizontal()) {
                    if (footer == v) {
                        lp.gravity = Gravity.RIGHT;
                    } else {
                        lp.width = LayoutParams.MATCH_PARENT;
                        lp.height = LayoutParams.MATCH_PARENT;
                        lp.gravity = Gravity.LEFT;
                        // For example, a footer 120 pixels wide leaves each other child 120 pixels
                        // short of the right edge.
                        lp.rightMargin = footer.getMeasuredWidth();
                        lp.bottomMargin = 0;
                    }
                } else {
                    if (footer == v) {
                        lp.gravity = Gravity.BOTTOM;
                    } else {
                        lp.gravity = Gravity.TOP;
                        lp.width = LayoutParams.MATCH_PARENT;
                        lp.height = LayoutParams.MATCH_PARENT;
                        lp.bottomMargin = footer.getMeasuredHeight();
                        lp.rightMargin = 0;
                    }
                }
                v.requestLayout();
            }
        }
    }
}
