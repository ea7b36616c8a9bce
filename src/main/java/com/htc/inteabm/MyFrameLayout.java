/*
 * Keeps a full-screen FrameLayout clear of the status bar, action bar and bottom or right system
 * windows by turning window insets into its own margins, then lays out its children around a
 * visible HtcFooter if there is one. fitSystemWindows stores the inset sizes in fields.
 * adjustLayout combines those fields with the theme's action bar height and the four inset flags
 * to set this view's margins, and adjustChildLayoutParameters then reshapes the children. The
 * inset setters change only flags, which take effect on the next adjustLayout call; callers may
 * also call adjustLayout directly.
 */
package com.htc.inteabm;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.lib1.cc.widget.HtcFooter;

/**
 * This is frame layout class is use to auto adjust layout if decorView system
 * window insets changed.
 *
 */
public final class MyFrameLayout extends FrameLayout {
    /**
     * Attribute list for obtainStyledAttributes; getActionBarHeight reads index 0, so the order of
     * entries matters.
     */
    static final int[] attrs = {
        android.R.attr.actionBarSize //0
    };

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
        // FrameLayout applies its default inset handling first; the values read below come from
        // the same Rect.
        super.fitSystemWindows(insets);

        // The top inset includes the action bar, so subtracting it leaves the status bar part,
        // e.g. a top of 200 with an action bar of 144 gives 56.
        int newTopInset = insets.top - getActionBarHeight();
        int newBottomInset = insets.bottom;
        int newRightInset = insets.right;
        // The status bar height is captured only once, on the first positive value; later calls
        // keep it even if the top inset changes.
        if((mStatusBarHeight == 0) && (newTopInset > 0) && (newTopInset != mStatusBarHeight))
            mStatusBarHeight = newTopInset;
        // Bottom and right sizes follow every non-negative inset, so they update whenever the
        // insets change, for example after a rotation.
        if((newBottomInset >= 0) && (newBottomInset != mBottomSystemWindowHeight))
            mBottomSystemWindowHeight = newBottomInset;
        if((newRightInset >= 0) && (newRightInset != mRightSystemWindowWidth))
            mRightSystemWindowWidth = newRightInset;
        adjustLayout();
        // Returning false reports the insets as not consumed, so other views in the hierarchy
        // still receive them.
        return false;
    }

    private int mActionBarHeight;
    /**
     * Resolves the theme's actionBarSize in pixels on every call, giving 0 when the theme lacks
     * it, and caches the result in mActionBarHeight; the TypedArray must be recycled after the
     * read.
     */
    private int getActionBarHeight(){
        TypedArray actionbarSizeTypedArray = getContext().obtainStyledAttributes(attrs);
        mActionBarHeight = actionbarSizeTypedArray.getDimensionPixelSize(0, 0);
        actionbarSizeTypedArray.recycle();
        return mActionBarHeight;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Re-reads the action bar height, which the theme can define differently per orientation;
        // the return value is not needed here.
        getActionBarHeight() ;
    }

    /**
     * Inset sizes in pixels, written by fitSystemWindows and read by adjustLayout; all stay 0
     * until the first insets arrive.
     */
    private int mStatusBarHeight = 0;
    private int mRightSystemWindowWidth = 0;
    private int mBottomSystemWindowHeight = 0;

    public final void setInsetActionBar(boolean inset) {
        this.insetActionBar = inset;
    }

    public final void setInsetStatusBar(boolean inset) {
        this.insetStatusBar = inset;
    }

    public final void setInsetBottomSystemWindow(boolean inset) {
        this.insetBottomSystemWindow = inset;
    }

    public final void setInsetRightSystemWindow(boolean inset) {
        this.insetRightSystemWindow = inset;
    }

    /**
     * Each flag decides whether adjustLayout adds the matching inset to this view's margin; all
     * default to true and change nothing until adjustLayout runs again.
     */
    private boolean insetActionBar = true;
    private boolean insetStatusBar = true;
    private boolean insetBottomSystemWindow = true;
    private boolean insetRightSystemWindow = true;

    private boolean isHorizontal(){
        // Null-checked orientation test that places the footer on the right in landscape and at
        // the bottom otherwise.
        return((getResources() != null) && (getResources().getConfiguration() != null) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) ;
    }

    public void adjustLayout() {
        // Precondition: the parent must supply MarginLayoutParams, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams)getLayoutParams();
        if(l == null) //no set layout params.
        {
            //set default parameter
            l = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        l.width = ViewGroup.LayoutParams.MATCH_PARENT;
        l.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Margins are reset before being added to, so repeated calls do not pile up; the left
        // margin is left as it is.
        l.topMargin = 0;
        l.bottomMargin = 0;
        l.rightMargin = 0;
        if(insetStatusBar)
            l.topMargin += (mStatusBarHeight > 0 ? mStatusBarHeight : 0);
        // With both flags set the top margin is status bar plus action bar, e.g. 56 + 144 = 200
        // pixels.
        if(insetActionBar)
            l.topMargin += getActionBarHeight() ;
        if(insetRightSystemWindow)
            l.rightMargin = mRightSystemWindowWidth;
        if(insetBottomSystemWindow)
            l.bottomMargin = mBottomSystemWindowHeight;
        // The params are set before the children are reshaped, and requestLayout makes the new
        // values take effect.
        setLayoutParams(l);
        adjustChildLayoutParameters();
        requestLayout();
    }

    private void adjustChildLayoutParameters() {
        final int childCount = getChildCount();

        // Find out if any child is an HtcFooter.
        HtcFooter footer = null;
        // Only the first child that is an HtcFooter and is not GONE is used.
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if ((null != view) && (View.GONE != view.getVisibility()) && (view instanceof HtcFooter)) {
                footer = (HtcFooter)view;
                break;
            }
        }

        if (null == footer) {
            // Without a footer, each child is made full size with zero top, bottom and right
            // margins; its gravity and left margin are kept. The cast expects
            // FrameLayout.LayoutParams.
            for (int i = 0; i < childCount; i++) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getChildAt(i).getLayoutParams();
                if(params != null) {
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                    params.rightMargin = 0;
                }
            }
        } else {
            //UPDATE the footer width and height.
            int widthId = 0;
            int heightId = 0;
            // Measuring with UNSPECIFIED specs lets the footer report its natural size, which
            // becomes the space kept free for it; the 0 sizes are ignored in this mode.
            footer.measure(View.MeasureSpec.makeMeasureSpec(widthId, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(heightId, View.MeasureSpec.UNSPECIFIED));

            // This loop covers every child, including GONE ones; the footer itself only has its
            // gravity changed.
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                if(params != null) {
                    if(isHorizontal()) {//LANDSCAPE
                        if(footer == view) {
                            params.gravity = Gravity.RIGHT;
                        }
                        else {
                            params.gravity = Gravity.LEFT;
                            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            // In landscape the footer sits on the right, so every other child
                            // leaves the footer's measured width free on that side.
                            params.rightMargin = footer.getMeasuredWidth();
                            params.bottomMargin = 0;
                        }
                    }
                    else {//PORTRAIT
                        if(footer == view) {
                            params.gravity = Gravity.BOTTOM;
                        }
                        else {
                            params.gravity = Gravity.TOP;
                            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            // In portrait the footer sits at the bottom, e.g. a footer measured at
                            // 120 pixels high gives each other child a bottom margin of 120.
                            params.bottomMargin = footer.getMeasuredHeight();
                            params.rightMargin = 0;
                        }
                    }
                    // Each changed child requests a new layout so that its new gravity and margins
                    // are applied.
                    view.requestLayout();
                }
            }
        }
    }

}//MyFrameLayout
