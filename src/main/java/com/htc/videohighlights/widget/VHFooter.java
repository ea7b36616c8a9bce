/*
 * Subclasses the library footer without adding behavior. Each of its three constructors passes its
 * arguments unchanged to the superclass constructor with the same parameters.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcFooter;

public class VHFooter extends HtcFooter {
    public VHFooter(Context context) {
        super(context);
    }

    public VHFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
