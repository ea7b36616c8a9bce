// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcProgressButton): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcProgressButton extends android.widget.ProgressBar {
    public HtcProgressButton(Context context) { super(context); }
    public HtcProgressButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcProgressButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public HtcProgressButton(Context context, boolean contentMultiply, int mode) { super(context); }
}
