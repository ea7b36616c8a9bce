// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcPopupContainer): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcPopupContainer extends android.widget.FrameLayout {
    public HtcPopupContainer(Context context) { super(context); }
    public HtcPopupContainer(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcPopupContainer(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
