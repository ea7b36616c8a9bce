// Stand-in for the HTC platform widget library (lib1.cc.widget.quicktips): a quick-tip bubble.
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;

public class QuickTipPopup extends PopupBubbleWindow {
    public QuickTipPopup(Context context) { super(context); }
    private boolean mCloseVisible; private int mExpandDirection; private byte mOrientation;
    /** Shows a close mark in the bubble. */
    public void setCloseVisibility(boolean visible) { mCloseVisible = visible; }
    /** The side the bubble opens towards (0 default, 1 up, 2 down, 3 left, 4 right). */
    public void setExpandDirection(int direction) { mExpandDirection = direction; }
    public void setOrientation(byte orientation) { mOrientation = orientation; }
}
