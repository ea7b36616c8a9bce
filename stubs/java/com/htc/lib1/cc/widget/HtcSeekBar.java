// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcSeekBar): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcSeekBar extends android.widget.SeekBar {
    public HtcSeekBar(Context context) { super(context); }
    public HtcSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcSeekBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    private int mDisplayMode = 0;
    /** The platform's look of the bar (0 light, 1 dark); kept for callers, no drawing change here. */
    public void setDisplayMode(int mode) { mDisplayMode = mode; }
}
