/*
 * Stores a map collection's id, name, selection clause and photo count as a row in the media
 * manager's location_map content provider.
 */
package com.htc.album.mapview;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class MapCacheDbHelper {

    private static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_map");
    private Context mContext;
    
    public MapCacheDbHelper(Context context) {
        mContext = context;
    }

    public void insertMapCollection(String mapId, String mapName, String whereClause, int photoCount) {
        ContentValues newCollectionValues = new ContentValues();
        newCollectionValues.put("map_id", mapId);
        newCollectionValues.put("map_name", mapName);     
        newCollectionValues.put("where_clause", whereClause);       
        // The photo count goes into the photo_size column, and each call inserts a new row without
        // checking for an existing map_id.
        newCollectionValues.put("photo_size", photoCount);  
        mContext.getContentResolver().insert(CONTENT_URI, newCollectionValues);
    }
}
