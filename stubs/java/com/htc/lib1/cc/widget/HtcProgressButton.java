// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcProgressButton): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An image button that also keeps a progress value (play button of a track). */
public class HtcProgressButton extends ImageButton {
    private int mMax = 100;
    private int mProgress;
    public HtcProgressButton(Context context) { super(context); }
    public HtcProgressButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcProgressButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public HtcProgressButton(Context context, boolean contentMultiply, int mode) { super(context); }
    public void setMax(int max) { mMax = max; invalidate(); }
    public int getMax() { return mMax; }
    public void setProgress(int progress) { mProgress = Math.max(0, Math.min(progress, mMax)); invalidate(); }
    public int getProgress() { return mProgress; }
}
