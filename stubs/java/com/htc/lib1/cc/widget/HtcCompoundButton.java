// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class HtcCompoundButton extends CompoundButton {
    public HtcCompoundButton(Context context) { super(context); }
    public HtcCompoundButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcCompoundButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    /** Also a CompoundButton listener, so either kind of listener (or null) can be set. */
    public interface OnCheckedChangeListener extends CompoundButton.OnCheckedChangeListener {
        void onCheckedChanged(HtcCompoundButton button, boolean isChecked);
        @Override
        default void onCheckedChanged(CompoundButton button, boolean isChecked) {
            onCheckedChanged((HtcCompoundButton) button, isChecked);
        }
    }
    public void setOnCheckedChangeListener(final OnCheckedChangeListener l) {
        super.setOnCheckedChangeListener(l);
    }
    public HtcCompoundButton(Context context, int mode) { super(context); }
    /** on, on-pressed, on-disabled, off, off-disabled: shows the "on" drawable when checked, the "off" one otherwise. */
    public void setButtonDrawables(android.graphics.drawable.Drawable on, android.graphics.drawable.Drawable onPressed, android.graphics.drawable.Drawable onDisabled, android.graphics.drawable.Drawable off, android.graphics.drawable.Drawable offDisabled) { android.graphics.drawable.StateListDrawable d = new android.graphics.drawable.StateListDrawable(); d.addState(new int[]{android.R.attr.state_checked}, on); if (off != null) d.addState(new int[0], off); setButtonDrawable(d); }
    public void setButtonDrawables(android.graphics.drawable.Drawable on, android.graphics.drawable.Drawable onPressed, android.graphics.drawable.Drawable onDisabled, android.graphics.drawable.Drawable off, android.graphics.drawable.Drawable offDisabled, boolean multiply) { setButtonDrawables(on, onPressed, onDisabled, off, offDisabled); }
}
