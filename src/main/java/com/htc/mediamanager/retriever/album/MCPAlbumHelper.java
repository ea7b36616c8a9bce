package com.htc.mediamanager.retriever.album;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.HashMap;

/** The user's album settings (albums table) read once: which folder albums are shown or hidden. */
public class MCPAlbumHelper {
    private final HashMap<String, Boolean> mVisibility = new HashMap<String, Boolean>();

    public MCPAlbumHelper(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaCollectionProvider.Albums.getContentUri(),
                    new String[] {"bucket_id", "filter"}, null, null, null);
            while (c != null && c.moveToNext()) {
                mVisibility.put(c.getString(0), c.getInt(1) == 0);
            }
        } catch (Exception e) {
            com.htc.mediamanager.LOG.W("MCPAlbumHelper", "[MCPAlbumHelper] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The album's visibility as the user set it, or the default when the user never did. */
    public boolean getAlbumVisibility(String id, boolean defaultVisibility) {
        Boolean visible = mVisibility.get(id);
        return visible == null ? defaultVisibility : visible;
    }
}
