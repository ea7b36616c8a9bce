/*
 * Creates the single-table city cache database, location_city.db, when it is first opened, and
 * publishes the URI it is reached by.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The city cache: the city of each located photo. */
public class CityCacheDbHelper extends SQLiteOpenHelper {
    /**
     * LocationCacheProvider sends URIs whose table is location_city to this helper.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_city");

    public CityCacheDbHelper(Context context) {
        super(context, "location_city.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location_city (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id TEXT, city_name TEXT,"
                + " locale TEXT, photo_id INTEGER, latitude REAL, longitude REAL, _size INTEGER)");
    }

    /**
     * Empty, so a version bump would keep the old schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
