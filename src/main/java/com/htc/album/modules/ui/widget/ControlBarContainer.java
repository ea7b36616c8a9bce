package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a scene's footer bar stands in, at the bottom of the scene's control view. */
public class ControlBarContainer extends FrameLayout {
    public ControlBarContainer(Context context) {
        super(context);
        setId(generateViewId());
    }
}
