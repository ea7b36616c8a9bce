// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class HtcListView extends ListView {
    public HtcListView(Context context) { super(context); }
    public HtcListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setDividerController(IDividerController controller) { }
    /** Switches one of the HTC list's item animations on or off; this list animates nothing. */
    public void enableAnimation(int animation, boolean enabled) { }
}
