/*
 * Subclasses the library list separator without adding behavior. Each of its five constructors,
 * covering a mode, a mode with a divide percent, and XML attributes with an optional style, passes
 * its arguments straight to the matching superclass constructor.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcListItemSeparator;

public class VHListItemSeparator extends HtcListItemSeparator {
    public VHListItemSeparator(Context context) {
        super(context);
    }

    public VHListItemSeparator(Context context, int mode) {
        super(context, mode);
    }

    public VHListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHListItemSeparator(Context context, int mode, int dividePercent) {
        super(context, mode, dividePercent);
    }

    public VHListItemSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
