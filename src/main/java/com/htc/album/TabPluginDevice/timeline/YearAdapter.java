/*
 * Timeline adapter that passes its constructor's arguments unchanged to TimelineAdapter and
 * overrides getLevel.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;

/** The timeline by year (each year holding its months). */
public class YearAdapter extends TimelineAdapter {
    public YearAdapter(Activity context, Handler messageQueue, int adapterID, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(context, messageQueue, adapterID, mediaTypes, extras, collectionManager);
    }

    /**
     * The level is a constant 3, the same on every call whatever data the adapter holds.
     */
    @Override
    public int getLevel() {
        return 3;
    }
}
