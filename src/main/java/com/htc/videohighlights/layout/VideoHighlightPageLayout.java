/*
 * A RelativeLayout subclass whose three constructors only forward the context, attributes and
 * default style attribute to the superclass, so it can be created from code or inflated from XML.
 */
package com.htc.videohighlights.layout;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

public class VideoHighlightPageLayout extends RelativeLayout {
    private Point mControlPanelSize = new Point();

    public VideoHighlightPageLayout(Context context) {
        super(context);
    }

    public VideoHighlightPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoHighlightPageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
