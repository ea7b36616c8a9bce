// Stand-in for the HTC Common Controls library (lib1.cc): the action bar's row (back-up button, center views, progress).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ActionBarContainer extends LinearLayout {
    private final ImageButton mBackUp;
    private final LinearLayout mCenter;
    private final ProgressBar mProgress;

    public ActionBarContainer(Context context) {
        this(context, null);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mBackUp = new ImageButton(context);
        mBackUp.setImageResource(android.R.drawable.ic_menu_revert);
        mBackUp.setContentDescription("Back");
        mBackUp.setVisibility(GONE);
        addView(mBackUp);
        mCenter = new LinearLayout(context);
        addView(mCenter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        addView(mProgress);
    }

    /** Start views go before the centre views, end views after them (before the progress). */
    public void addStartView(View v) {
        addView(v, indexOfChild(mCenter));
    }

    public void addEndView(View v) {
        addView(v, indexOfChild(mProgress));
    }

    /** Removes the views its owner added; the container's own back-up, centre and progress views stay. */
    @Override
    public void removeAllViews() {
        if (mCenter == null) {
            super.removeAllViews();
            return;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            if (c != mBackUp && c != mCenter && c != mProgress) removeViewAt(i);
        }
        mCenter.removeAllViews();
    }

    public void addCenterView(View v) {
        mCenter.addView(v);
    }

    public void setBackUpEnabled(boolean enabled) {
        mBackUp.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener l) {
        mBackUp.setOnClickListener(l);
    }

    public void setProgressVisibility(int visibility) {
        mProgress.setVisibility(visibility);
    }
    /** A view at the right end of the row. */
    public void addRightView(View v) { addEndView(v); }
    /** A view at the left end of the row. */
    public void addLeftView(View v) { addStartView(v); }
}
