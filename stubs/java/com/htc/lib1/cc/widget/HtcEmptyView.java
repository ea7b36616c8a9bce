// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtcEmptyView extends TextView {
    public HtcEmptyView(Context context) { super(context); }
    public HtcEmptyView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcEmptyView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
