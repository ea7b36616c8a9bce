// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class HtcCompoundButton extends CompoundButton {
    public HtcCompoundButton(Context context) { super(context); }
    public HtcCompoundButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcCompoundButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public interface OnCheckedChangeListener {
        void onCheckedChanged(HtcCompoundButton button, boolean isChecked);
    }
    public void setOnCheckedChangeListener(final OnCheckedChangeListener l) {
        super.setOnCheckedChangeListener(l == null ? null : (b, checked) -> l.onCheckedChanged(this, checked));
    }
}
