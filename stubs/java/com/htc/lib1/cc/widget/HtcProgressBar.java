// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcProgressBar): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcProgressBar extends android.widget.ProgressBar {
    public HtcProgressBar(Context context) { super(context); }
    public HtcProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcProgressBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
