// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HtcFooter extends LinearLayout {
    public HtcFooter(Context context) { super(context); }
    public HtcFooter(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcFooter(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setDividerEnabled(boolean enabled) { setShowDividers(enabled ? SHOW_DIVIDER_MIDDLE : SHOW_DIVIDER_NONE); }
    /** In landscape the buttons run in reverse order: the plain footer here keeps one order. */
    public void ReverseLandScapeSequence(boolean reverse) { }
    private int mDisplayMode = 0;
    /** 0: at the bottom in portrait and at the side in landscape; 1: always at the side. */
    public int getDisplayMode() { return mDisplayMode; }
    public void SetDisplayMode(int mode) { mDisplayMode = mode; }
    /** Property 0 is the footer's default height in pixels (56dp); others are 0. */
    public int getFooterDefaultProperty(int property) {
        return property == 0 ? Math.round(56 * getResources().getDisplayMetrics().density) : 0;
    }
    /** Footer background styles are the host's one look here. */
    public void setBackgroundStyleMode(int mode) { }
    /** A see-through footer (over a photo) has no background of its own. */
    public void setTranparentBckground(boolean transparent) { if (transparent) setBackground(null); }
}
