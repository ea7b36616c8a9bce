// Stand-in for the HTC platform widget (com.htc.lib1.cc.widget.HtcPopupContainer): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.PopupWindow;

/** A small popup (a bubble) shown next to an anchor view. */
public class HtcPopupContainer extends PopupWindow {
    public HtcPopupContainer(Context context) {
        super(context);
        setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /** How the bubble lines up with its anchor (a flag of the HTC popup): a plain popup here, which ignores it. */
    public void setAlignType(int alignType) { }
    public boolean isShown() { return isShowing(); }
}
