// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcRadioButton extends HtcCompoundButton {
    public HtcRadioButton(Context context) { super(context); }
    public HtcRadioButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcRadioButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
