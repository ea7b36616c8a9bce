/*
 * Subclasses the library list item without adding behavior. Each of its four constructors,
 * including the one taking a mode, passes its arguments straight to the matching superclass
 * constructor.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcListItem;

public class VHListItem extends HtcListItem {
    public VHListItem(Context context) {
        super(context);
    }

    public VHListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHListItem(Context context, int mode) {
        super(context, mode);
    }

    public VHListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
