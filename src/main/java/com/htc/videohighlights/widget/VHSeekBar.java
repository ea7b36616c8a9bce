/*
 * Subclasses the library seek bar without adding behavior. Each of its three constructors passes
 * its arguments straight to the superclass constructor.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcSeekBar;

public class VHSeekBar extends HtcSeekBar {
    public VHSeekBar(Context context) {
        super(context);
    }

    public VHSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
