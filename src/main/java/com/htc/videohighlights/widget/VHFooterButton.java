/*
 * Subclasses the library footer button without adding behavior. Each of its three constructors
 * passes its arguments unchanged to the superclass constructor with the same parameters.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcFooterButton;

public class VHFooterButton extends HtcFooterButton {
    public VHFooterButton(Context context) {
        super(context);
    }

    public VHFooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHFooterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
