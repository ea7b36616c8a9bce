// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSeparator extends LinearLayout {
    public HtcListItemSeparator(Context context) { super(context); }
    public HtcListItemSeparator(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListItemSeparator(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    private final TextView mText = new TextView(getContext());
    { addView(mText); }
    public void setText(int index, CharSequence text) { mText.setText(text); }
    public void setText(int index, int resId) { mText.setText(resId); }
    /** A "Powered by" separator: text followed by the provider's icon. */
    public void setSeparatorWithPowerBy() { mText.setText("Powered by"); }
    public void setIcon(int index, int resId) {
        android.widget.ImageView icon = new android.widget.ImageView(getContext());
        icon.setImageResource(resId);
        addView(icon);
    }
    public HtcListItemSeparator(Context context, int mode) { super(context); }
    public HtcListItemSeparator(Context context, int mode, int dividePercent) { super(context); }
}
