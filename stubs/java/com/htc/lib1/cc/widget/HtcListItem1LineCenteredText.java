// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcListItem1LineCenteredText): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcListItem1LineCenteredText extends android.widget.TextView {
    public HtcListItem1LineCenteredText(Context context) { super(context); }
    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setGravityCenterHorizontal(boolean center) { setGravity(center ? android.view.Gravity.CENTER : android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL); }
}
