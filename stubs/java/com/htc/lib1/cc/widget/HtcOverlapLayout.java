// Stand-in for the HTC Common Controls library (lib1.cc): a frame that lays content under an overlay action bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HtcOverlapLayout extends FrameLayout {
    public HtcOverlapLayout(Context context) {
        super(context);
    }

    public HtcOverlapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pads the content below the status bar. */
    public void setInsetStatusBar(boolean inset) {
        setFitsSystemWindows(inset);
    }

    /** Lays the content below the action bar while it shows. */
    public void isActionBarVisible(boolean visible) {
        setFitsSystemWindows(visible);
    }
}
