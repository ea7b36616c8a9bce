// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcRimButton extends Button {
    public HtcRimButton(Context context) { super(context); }
    public HtcRimButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcRimButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
