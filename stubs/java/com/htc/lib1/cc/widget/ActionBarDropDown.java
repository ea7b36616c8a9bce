// Stand-in for the HTC Common Controls library (lib1.cc): the action bar title (primary and secondary text).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stacks primary over secondary text; only the primary's text and the secondary's visibility can
 * be set.
 */
public class ActionBarDropDown extends LinearLayout {
    private final TextView mPrimary;
    private final TextView mSecondary;

    public ActionBarDropDown(Context context) {
        this(context, null);
    }

    public ActionBarDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPrimary = new TextView(context);
        mSecondary = new TextView(context);
        addView(mPrimary);
        addView(mSecondary);
    }

    public void setPrimaryText(int resId) {
        mPrimary.setText(resId);
    }

    public void setPrimaryText(CharSequence text) {
        mPrimary.setText(text);
    }

    public void setSecondaryVisibility(int visibility) {
        mSecondary.setVisibility(visibility);
    }
}
