// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class HtcIconButton extends ImageButton {
    public HtcIconButton(Context context) { super(context); }
    public HtcIconButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcIconButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
