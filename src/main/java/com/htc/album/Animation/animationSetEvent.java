package com.htc.album.Animation;

import android.view.ViewGroup;

/** The animations of the events level of the timeline. */
public class animationSetEvent extends animationSetTierOne {
    public animationSetEvent(ViewGroup mainView) {
        super(mainView);
    }
}
