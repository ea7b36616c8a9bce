/*
 * Serves the location tables from two databases: the city helper for location_city and the place
 * helper for every other table. Both helpers are built in onCreate after the base class has set
 * itself up, so getHelper returns null if it is called before onCreate.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.mediamanager.providers.media.MediaManagerProvider;
import com.htc.mediamanager.providers.media.SQLiteTableProvider;

/** The location cache: location_city, location_place, location_place_group (read only) and location_map. */
public class LocationCacheProvider extends SQLiteTableProvider {
    private CityCacheDbHelper mCityHelper;
    private PlaceCacheDbHelper mPlaceHelper;

    public LocationCacheProvider(MediaManagerProvider provider) {
        super(provider);
    }

    @Override
    public boolean onCreate(Context context) {
        super.onCreate(context);
        mCityHelper = new CityCacheDbHelper(context);
        mPlaceHelper = new PlaceCacheDbHelper(context);
        return true;
    }

    @Override
    protected SQLiteOpenHelper getHelper(Uri uri) {
        // Any table name other than location_city falls to the place database, unknown names
        // included.
        return "location_city".equals(getTable(uri)) ? mCityHelper : mPlaceHelper;
    }
}
