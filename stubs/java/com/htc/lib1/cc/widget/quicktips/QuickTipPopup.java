// Stand-in for the HTC platform widget library (lib1.cc.widget.quicktips): a quick-tip bubble.
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;

public class QuickTipPopup extends PopupBubbleWindow {
    public QuickTipPopup(Context context) { super(context); }
}
