// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarText extends LinearLayout {
    public ActionBarText(Context context) { super(context); }
    public ActionBarText(Context context, AttributeSet attrs) { super(context, attrs); }
    public ActionBarText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    private final TextView mPrimary = new TextView(getContext());
    private final TextView mSecondary = new TextView(getContext());
    {
        setOrientation(VERTICAL);
        addView(mPrimary);
        addView(mSecondary);
        mSecondary.setVisibility(GONE);
    }
    public void setPrimaryText(CharSequence text) { mPrimary.setText(text); }
    public void setPrimaryText(int resId) { mPrimary.setText(resId); }
    public void setSecondaryText(CharSequence text) { mSecondary.setText(text); mSecondary.setVisibility(text == null ? GONE : VISIBLE); }
    public void setSecondaryText(int resId) { setSecondaryText(getContext().getText(resId)); }
    public TextView getPrimaryTextView() { return mPrimary; }
    public TextView getSecondaryTextView() { return mSecondary; }
    public void setSecondaryVisibility(int visibility) { mSecondary.setVisibility(visibility); }
}
