// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem2LineText extends LinearLayout {
    public HtcListItem2LineText(Context context) { super(context); }
    public HtcListItem2LineText(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListItem2LineText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    private final TextView mPrimary = new TextView(getContext());
    private final TextView mSecondary = new TextView(getContext());
    { setOrientation(VERTICAL); addView(mPrimary); addView(mSecondary); }
    public void setPrimaryText(CharSequence text) { mPrimary.setText(text); }
    public void setPrimaryText(int resId) { mPrimary.setText(resId); }
    public void setSecondaryText(CharSequence text) { mSecondary.setText(text); }
    public void setSecondaryText(int resId) { mSecondary.setText(resId); }
    public void setSecondaryTextVisibility(int visibility) { mSecondary.setVisibility(visibility); }
    public TextView getPrimaryTextView() { return mPrimary; }
    public TextView getSecondaryTextView() { return mSecondary; }
    public void setSecondaryTextSingleLine(boolean single) { mSecondary.setSingleLine(single); }
    public HtcListItem2LineText(Context context, int mode) { super(context); }
    public void setPrimaryTextStyle(int styleResId) { mPrimary.setTextAppearance(styleResId); }
}
