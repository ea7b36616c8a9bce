/*
 * Creates the place cache database on first open at version 1. It holds the per-photo place table,
 * a view that groups that table, and a separate table of map collections.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The place cache: the place (point of interest) of each located photo, the places grouped per
 * city (a view) and the saved map collections.
 */
public class PlaceCacheDbHelper extends SQLiteOpenHelper {
    public static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_place");

    public PlaceCacheDbHelper(Context context) {
        super(context, "location_place.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location_place (_id INTEGER PRIMARY KEY AUTOINCREMENT, place_name TEXT, place_id TEXT,"
                + " city_id TEXT, photo_id INTEGER, user_local_added INTEGER DEFAULT 0, latitude REAL, longitude REAL,"
                + " photo_latitude REAL, photo_longitude REAL, _size INTEGER)");
        // Gives one row per (city_id, place_id) pair. _id is the group's smallest row id and _size
        // is its row count; three photos at one place in one city give one row with _size 3. The
        // other columns take their values from one row of the group.
        db.execSQL("CREATE VIEW location_place_group AS SELECT MIN(_id) AS _id, place_name, place_id, city_id,"
                + " photo_id, user_local_added, latitude, longitude, photo_latitude, photo_longitude, COUNT(*) AS _size"
                + " FROM location_place GROUP BY city_id, place_id");
        db.execSQL("CREATE TABLE location_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, map_id TEXT, map_name TEXT,"
                + " where_clause TEXT, photo_size INTEGER)");
    }

    /**
     * Empty, so a version bump would keep the old tables and view.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
