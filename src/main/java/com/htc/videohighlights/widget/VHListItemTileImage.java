/*
 * Subclasses the library tile-image list item without adding behavior. Each of its three
 * constructors passes its arguments straight to the superclass constructor with the same
 * parameters.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcListItemTileImage;

public class VHListItemTileImage extends HtcListItemTileImage {
    public VHListItemTileImage(Context context) {
        super(context);
    }

    public VHListItemTileImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHListItemTileImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
