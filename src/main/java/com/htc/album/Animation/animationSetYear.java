package com.htc.album.Animation;

import android.view.ViewGroup;

/** The animations of the years level of the timeline. */
public class animationSetYear extends animationSetTierOne {
    public animationSetYear(ViewGroup mainView) {
        super(mainView);
    }
}
