// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcCheckBox extends HtcCompoundButton {
    public HtcCheckBox(Context context) { super(context); }
    public HtcCheckBox(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcCheckBox(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public HtcCheckBox(Context context, int mode) { super(context, mode); }
}
