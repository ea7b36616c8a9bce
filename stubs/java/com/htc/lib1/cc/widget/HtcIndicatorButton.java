// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcIndicatorButton): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcIndicatorButton extends android.widget.ImageView {
    public HtcIndicatorButton(Context context) { super(context); }
    public HtcIndicatorButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcIndicatorButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    /** Shows the expanded or the collapsed state of the group it belongs to. */
    public void setExpanded(boolean expanded) { setActivated(expanded); setRotation(expanded ? 180f : 0f); }
}
