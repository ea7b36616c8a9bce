// Stand-in for the HTC common-control grid item (lib1.cc.widget.HtcGridItem): a frame for one grid cell.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class HtcGridItem extends FrameLayout {
    private boolean mAutomotiveMode = false;

    public HtcGridItem(Context context) {
        super(context);
    }

    /** Car mode: larger cells drawn in the car theme. */
    public void setAutomotiveMode(boolean automotive) {
        mAutomotiveMode = automotive;
        requestLayout();
    }
}
