// Stand-in for the HTC platform widget library (lib1.cc.widget): a centred message shown in place of empty content.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcEmptyView extends LinearLayout {
    private final TextView mText;
    private int mMode;

    public HtcEmptyView(Context context) { this(context, null); }
    public HtcEmptyView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public HtcEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
        mText = new TextView(context);
        mText.setAllCaps(true);
        addView(mText);
    }

    public void setText(CharSequence text) { mText.setText(text); }
    public void setText(int resId) { mText.setText(resId); }
    public void setMode(int mode) { mMode = mode; }
    public void disableAllCaps() { mText.setAllCaps(false); }
}
