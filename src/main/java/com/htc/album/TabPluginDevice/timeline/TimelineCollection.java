package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;

/**
 * A span of the timeline (a year, a month, a day or an event): its date may be edited.
 */
public class TimelineCollection extends AlbumCollection {

    /** An empty collection, to be filled from the collection cache. */
    public TimelineCollection(Context context) {
        super(context);
    }

    public TimelineCollection(Context context, Collection data) {
        super(context, data);
    }

    public TimelineCollection(Context context, String type, String id, String name) {
        super(context, 1, type, id, name);
    }

    @Override
    public boolean supportEditDate() {
        return true;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
}
