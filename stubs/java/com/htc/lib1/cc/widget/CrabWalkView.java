// Stand-in for the HTC Common Controls library (lib1.cc.widget): the HTC list view that scrolls sideways.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CrabWalkView extends AbsCrabWalkView {
    public CrabWalkView(Context context) {
        super(context);
    }

    public CrabWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
