// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcRimButton extends Button {
    public HtcRimButton(Context context) { super(context); }
    public HtcRimButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcRimButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setButtonBackgroundDrawable(android.graphics.drawable.Drawable rest, android.graphics.drawable.Drawable pressed,
            android.graphics.drawable.Drawable disabled) {
        android.graphics.drawable.StateListDrawable d = new android.graphics.drawable.StateListDrawable();
        if (pressed != null) d.addState(new int[] {android.R.attr.state_pressed}, pressed);
        if (disabled != null) d.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        if (rest != null) d.addState(new int[0], rest);
        setBackground(d);
    }
    /** The coloured rim: the plain button here draws none. */
    public void setColorOn(boolean on) { }
    public void setIconResource(int resId) { setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0); }
}
