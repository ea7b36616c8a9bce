/*
 * A frame layout that offsets itself from the system bars and keeps its children clear of a
 * footer. fitSystemWindows records the status bar height, taken as the top inset minus the action
 * bar height, along with the right and bottom insets. adjustLayout then rebuilds this view's
 * margins from those values and the four inset flags. After that it lays the children out around
 * the first visible HtcFooter, placing it at the right in landscape and at the bottom otherwise.
 * The setters only change flags, which take effect on the next adjustLayout.
 */
package com.htc.imagematch;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.visual_search.R;

public final class MyFrameLayout extends FrameLayout {

    /**
     * Set only once, on the first positive value; later inset changes never update it.
     */
    private int mStatusBarHeight = 0;
    /**
     * A cache that is overwritten by every getActionBarHeight call.
     */
    private int mActionBarHeight;
    private int mRightSystemWindowWidth = 0;
    private int mBottomSystemWindowHeight = 0;
    private boolean insetActionBar = true;
    private boolean insetStatusBar = true;
    private boolean insetBottomSystemWindow = true;
    private boolean insetRightSystemWindow = true;
    /**
     * Read back through a styleable index, which must match the position of actionBarSize in this
     * array.
     */
    static final int[] attrs = new int[] {
            android.R.attr.actionBarSize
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

    protected boolean fitSystemWindows(Rect insets) {
        super.fitSystemWindows(insets);
        // Example: a top inset of 219 with an action bar of 144 gives a status bar of 75.
        int newStatusBarHeight = insets.top - this.getActionBarHeight();
        int bottomSystemWindowHeight = insets.bottom;
        int rightSystemWindowWidth = insets.right;
        if(mStatusBarHeight == 0 && newStatusBarHeight > 0 && newStatusBarHeight != mStatusBarHeight) {
            mStatusBarHeight = newStatusBarHeight;
        }

        // Zero is accepted here, so a system bar that goes away also clears its stored size.
        if(bottomSystemWindowHeight >= 0 && bottomSystemWindowHeight != mBottomSystemWindowHeight) {
            mBottomSystemWindowHeight = bottomSystemWindowHeight;
        }

        if(rightSystemWindowWidth >= 0 && rightSystemWindowWidth != mRightSystemWindowWidth) {
            mRightSystemWindowWidth = rightSystemWindowWidth;
        }

        this.adjustLayout();
        // Returning false leaves the insets unconsumed.
        return false;
    }

    /**
     * Reads the value from the theme again on every call; it falls back to 0 when the attribute is
     * absent.
     */
    private int getActionBarHeight() {
        TypedArray ta = this.getContext().obtainStyledAttributes(attrs);
        this.mActionBarHeight = ta.getDimensionPixelSize(R.styleable.vs_Translucent_android_actionBarSize, 0);
        ta.recycle();
        return this.mActionBarHeight;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getActionBarHeight();
    }

    /**
     * Like the other three setters, this only stores a flag; nothing changes until adjustLayout
     * runs.
     */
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

    private boolean isHorizontal() {
        // Returns false when the resources or the configuration are missing, so the footer is then
        // placed as in portrait.
        return this.getResources() != null && this.getResources().getConfiguration() != null && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void adjustLayout() {
        // The parent's params must be MarginLayoutParams for this cast to succeed; when there are
        // none, full-size params are created.
        MarginLayoutParams mlp = (MarginLayoutParams)this.getLayoutParams();
        if(mlp == null) {
            mlp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        // Margins are reset before adding, so repeated calls don't accumulate.
        // Example: 75 + 144 gives topMargin 219 when both top insets are on.
        mlp.width = LayoutParams.MATCH_PARENT;
        mlp.height = LayoutParams.MATCH_PARENT;
        mlp.topMargin = 0;
        mlp.bottomMargin = 0;
        mlp.rightMargin = 0;
        if(this.insetStatusBar) {
            mlp.topMargin += mStatusBarHeight > 0 ? mStatusBarHeight : 0;
        }

        if(this.insetActionBar) {
            mlp.topMargin += this.getActionBarHeight();
        }

        if(this.insetRightSystemWindow) {
            // The right and bottom margins are assigned rather than added, so the zeroed value
            // stands when a flag is off.
            mlp.rightMargin = mRightSystemWindowWidth;
        }

        if(this.insetBottomSystemWindow) {
            mlp.bottomMargin = mBottomSystemWindowHeight;
        }

        this.setLayoutParams(mlp);
        this.adjustChildLayoutParameters();
        this.requestLayout();
    }

    private void adjustChildLayoutParameters() {
        HtcFooter footer = null;
        int count = this.getChildCount();

        int i;
        for(i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            // Only the first non-gone footer counts.
            if(child != null && View.GONE != child.getVisibility() && child instanceof HtcFooter) {
                footer = (HtcFooter)child;
                break;
            }
        }

        // With no visible footer, every child goes back to full size with no margins, which undoes
        // margins set on an earlier pass.
        if(footer == null) {
            for(i = 0; i < count; ++i) {
                View child = this.getChildAt(i);
                LayoutParams flp = (LayoutParams)child.getLayoutParams();
                if(flp != null) {
                    flp.width = LayoutParams.MATCH_PARENT;
                    flp.height = LayoutParams.MATCH_PARENT;
                    flp.topMargin = 0;
                    flp.bottomMargin = 0;
                    flp.rightMargin = 0;
                }
            }
        } else {
            // Measured with no constraints, so the footer's natural size is known before the
            // layout pass and can be used as a margin.
            footer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Place the footer at the right edge in landscape, at the bottom otherwise, and keep other children clear of it
            for(i = 0; i < count; ++i) {
                View child = this.getChildAt(i);
                LayoutParams flp = (LayoutParams)child.getLayoutParams();
                if(flp != null) {
                    if(this.isHorizontal()) {
                        if(footer == child) {
                            flp.gravity = Gravity.RIGHT;
                        } else {
                            flp.gravity = Gravity.LEFT;
                            flp.width = LayoutParams.MATCH_PARENT;
                            flp.height = LayoutParams.MATCH_PARENT;
                            // The footer's width becomes the right margin, so the content ends
                            // where the footer begins.
                            flp.rightMargin = footer.getMeasuredWidth();
                            flp.bottomMargin = 0;
                        }
                    } else if(footer == child) {
                        flp.gravity = Gravity.BOTTOM;
                    } else {
                        flp.gravity = Gravity.TOP;
                        flp.width = LayoutParams.MATCH_PARENT;
                        flp.height = LayoutParams.MATCH_PARENT;
                        // The footer's height becomes the bottom margin, and the right margin is
                        // cleared in case it was set in landscape.
                        flp.bottomMargin = footer.getMeasuredHeight();
                        flp.rightMargin = 0;
                    }

                    child.requestLayout();
                }
            }
        }

    }
}
