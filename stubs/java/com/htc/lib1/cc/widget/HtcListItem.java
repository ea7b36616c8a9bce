// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HtcListItem extends LinearLayout {
    public HtcListItem(Context context) { super(context); }
    public HtcListItem(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListItem(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    /** The first component aligns with the row's start edge. */
    public void setFirstComponentAlign(boolean alignStart) {
        setGravity(android.view.Gravity.CENTER_VERTICAL | (alignStart ? android.view.Gravity.START : android.view.Gravity.CENTER_HORIZONTAL));
    }
    /** The last component aligns with the row's end edge. */
    public void setLastComponentAlign(boolean alignEnd) {
        setGravity(android.view.Gravity.CENTER_VERTICAL | (alignEnd ? android.view.Gravity.END : android.view.Gravity.CENTER_HORIZONTAL));
    }
    public HtcListItem(Context context, int mode) { super(context); }
    /** A divider between the last component and the rest; this row draws none. */
    public void setVerticalDividerEnabled(boolean enabled) { }
}
