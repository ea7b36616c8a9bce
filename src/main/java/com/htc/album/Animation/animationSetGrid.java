package com.htc.album.Animation;

import android.view.ViewGroup;

/** The animations of the timeline's grid (thumbnails) level. */
public class animationSetGrid extends animationSetTierOne {
    public animationSetGrid(ViewGroup mainView) {
        super(mainView);
    }
}
