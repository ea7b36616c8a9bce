// Stand-in for the HTC platform bubble popup (com.htc.lib1.cc.widget.PopupBubbleWindow): only what the app calls.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

/** A popup window shown as a bubble next to its anchor. */
public class PopupBubbleWindow extends PopupWindow {
    public PopupBubbleWindow() { super(); }
    public PopupBubbleWindow(Context context) { super(context); }
    public PopupBubbleWindow(Context context, AttributeSet attrs) { super(context, attrs); }
    public PopupBubbleWindow(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public PopupBubbleWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }
    public PopupBubbleWindow(int width, int height) { super(width, height); }
    public PopupBubbleWindow(View contentView) { super(contentView); }
    public PopupBubbleWindow(View contentView, int width, int height) { super(contentView, width, height); }
    public PopupBubbleWindow(View contentView, int width, int height, boolean focusable) { super(contentView, width, height, focusable); }
    /** The side the bubble opens towards (0 default, 1 up, 2 down, 3 left, 4 right): a plain popup here, which ignores it. */
    public void setExpandDirection(int direction) { }
}
