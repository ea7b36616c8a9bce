package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;

import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;

/** An item of the timeline's feed: a thumbnail cell, shown larger by the feed's fewer columns. */
public class TimelineFeedSceneItem extends LocalThumbnailsItem2D {
    public TimelineFeedSceneItem(Context context) {
        super(context);
    }
}
