// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcExpandableListView): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcExpandableListView extends android.widget.ExpandableListView {
    public HtcExpandableListView(Context context) { super(context); }
    public HtcExpandableListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcExpandableListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setIndicatorEnabled(boolean enabled) { if (!enabled) setGroupIndicator(null); }
    public void setDividerController(IDividerController controller) { }
}
