package com.htc.album.TabPluginDevice.location;

import android.content.Context;
import android.content.Intent;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;

/**
 * The items taken at one place (a city, a place or a map area).
 */
public class LocationsCollection extends AlbumCollection {

    public LocationsCollection(Context context, Collection data) {
        super(context, data);
    }

    public LocationsCollection(Context context, int sourceType, String type, String id, String name) {
        super(context, sourceType, type, id, name);
    }

    /** The place the location tab names in the intent. */
    public LocationsCollection(Context context, Intent intent) {
        this(context, 3, intent.getStringExtra("collection_type"), intent.getStringExtra("collection_id"),
                intent.getStringExtra("collection_name"));
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
}
