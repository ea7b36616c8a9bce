/*
 * Subclasses the library popup bubble window. Each of its nine constructors forwards to the
 * superclass constructor with the same parameters, covering XML attributes with style, an explicit
 * width and height, and a content view with optional size and focusability. It also declares
 * public integer codes for expand direction and input method need, and keeps a private expand
 * behavior field.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.lib1.cc.widget.PopupBubbleWindow;

public class VHPopupBubbleWindow extends PopupBubbleWindow {

    /**
     * Direction codes run from 0 to 4, with EXPAND_DEFAULT as 0.
     */
    public static final int EXPAND_DEFAULT = 0;
    public static final int EXPAND_UP = 1;
    public static final int EXPAND_DOWN = 2;
    public static final int EXPAND_LEFT = 3;
    public static final int EXPAND_RIGHT = 4;

    /**
     * Input method codes start at 1, so 0 matches neither of them.
     */
    public static final int INPUT_METHOD_NEEDED = 1;
    public static final int INPUT_METHOD_NOT_NEEDED = 2;

    /**
     * Starts at EXPAND_DEFAULT, which is 0.
     */
    private int mExpandBehavior = EXPAND_DEFAULT;

    public VHPopupBubbleWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHPopupBubbleWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VHPopupBubbleWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public VHPopupBubbleWindow() {
        super();
    }

    public VHPopupBubbleWindow(Context context) {
        super(context);
    }

    public VHPopupBubbleWindow(int w, int h) {
        super(w, h);
    }

    public VHPopupBubbleWindow(View contentView) {
        super(contentView);
    }


    public VHPopupBubbleWindow(View contentView, int w, int h) {
        super(contentView, w, h);
    }

    public VHPopupBubbleWindow(View contentView, int w, int h, boolean focusable) {
        super(contentView, w, h, focusable);
    }
}
