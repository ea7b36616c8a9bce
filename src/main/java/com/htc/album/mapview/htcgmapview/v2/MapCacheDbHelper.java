/*
 * Records a saved map collection by inserting one row into the location_map content provider
 * through the context's ContentResolver.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class MapCacheDbHelper {

    private static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_map");
    private Context mContext;

    public MapCacheDbHelper(Context context){
        mContext = context;
    }

    /**
     * Each call adds a new row from the four arguments, and the Uri that insert returns is
     * discarded.
     */
    public void insertMapCollection(String mapId, String name, String whereClause, int photosSize){
        ContentValues values = new ContentValues();
        values.put("map_id", mapId);
        values.put("map_name", name);
        values.put("where_clause", whereClause);
        values.put("photo_size", photosSize);

        mContext.getContentResolver().insert(CONTENT_URI, values);
    }
}
