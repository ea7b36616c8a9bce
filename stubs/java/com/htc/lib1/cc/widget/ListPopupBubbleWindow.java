// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListPopupBubbleWindow extends ListPopupWindow {
    public ListPopupBubbleWindow(Context context) { super(context); }
    public ListPopupBubbleWindow(Context context, AttributeSet attrs) { super(context, attrs); }
}
