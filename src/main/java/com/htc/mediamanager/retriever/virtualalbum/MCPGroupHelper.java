/*
 * Reads the id, name and filter of every row of the groups table once, in the constructor, into
 * two maps keyed by group id. Every later lookup answers from these maps without another query, so
 * changes made after construction are not seen.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.HashMap;

/** The virtual albums (groups table) read once: their names and whether they are shown. */
public class MCPGroupHelper {
    private final HashMap<String, String> mNames = new HashMap<String, String>();
    private final HashMap<String, Boolean> mVisibility = new HashMap<String, Boolean>();

    public MCPGroupHelper(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaCollectionProvider.Groups.getContentUri(),
                    new String[] {"group_id", "name", "filter"}, null, null, null);
            while (c != null && c.moveToNext()) {
                mNames.put(c.getString(0), c.getString(1));
                // A filter of 0 means shown and any other value hides the album. If a group id
                // appears twice, the later row wins.
                mVisibility.put(c.getString(0), c.getInt(2) == 0);
            }
        } catch (Exception e) {
            // After a failure, the maps keep only the rows read before it, and the other ids count
            // as unknown.
            com.htc.mediamanager.LOG.W("MCPGroupHelper", "[MCPGroupHelper] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public boolean isIdExisted(String id) {
        // Also true for an id whose stored name is null, because this checks for the key and not
        // the value.
        return mNames.containsKey(id);
    }

    public String getAlbumName(String id) {
        return mNames.get(id);
    }

    /** Unknown albums are shown. */
    public boolean getAlbumVisibility(String id) {
        Boolean visible = mVisibility.get(id);
        // An id that is missing from the map, for example after a failed load, counts as shown.
        return visible == null || visible;
    }
}
