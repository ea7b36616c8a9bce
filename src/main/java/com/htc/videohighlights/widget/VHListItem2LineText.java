/*
 * Subclasses the library two-line text list item without adding behavior. Each of its four
 * constructors, including the one taking a mode, passes its arguments straight to the matching
 * superclass constructor.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcListItem2LineText;

public class VHListItem2LineText extends HtcListItem2LineText {
    public VHListItem2LineText(Context context) {
        super(context);
    }

    public VHListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHListItem2LineText(Context context, int mode) {
        super(context, mode);
    }

    public VHListItem2LineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
