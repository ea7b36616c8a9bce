package com.htc.album.Animation;

import android.view.ViewGroup;

/** The animations of the timeline's feed (large items) level. */
public class animationSetFeed extends animationSetTierOne {
    public animationSetFeed(ViewGroup mainView) {
        super(mainView);
    }
}
