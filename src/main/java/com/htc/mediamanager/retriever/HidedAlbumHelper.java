package com.htc.mediamanager.retriever;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.ArrayList;

/**
 * The where clause of the albums the user hid: the folder albums marked filter=1 in the albums
 * table and the virtual albums marked filter=1 in the groups table.
 */
public class HidedAlbumHelper {

    /** The clause that keeps the media outside hidden albums. */
    public static String getHidedAlbumFilter(Context context) {
        return getHidedAlbumFilter(context, true);
    }

    /**
     * exclude: the clause keeps the media outside hidden albums; else it matches the media in
     * hidden albums. Null when no album is hidden.
     */
    public static String getHidedAlbumFilter(Context context, boolean exclude) {
        String buckets = hiddenIds(context, MediaCollectionProvider.Albums.getContentUri(), "bucket_id");
        String groups = hiddenIds(context, MediaCollectionProvider.Groups.getContentUri(), "group_id");
        if (buckets == null && groups == null) {
            return null;
        }
        StringBuilder in = new StringBuilder("(");
        if (buckets != null) {
            in.append("IFNULL(bucket_id,'') IN (").append(buckets).append(")");
        }
        if (groups != null) {
            in.append(buckets != null ? " OR " : "").append("IFNULL(c_album,'') IN (").append(groups).append(")");
        }
        in.append(")");
        return exclude ? "(NOT " + in + ")" : in.toString();
    }

    private static String hiddenIds(Context context, android.net.Uri uri, String column) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {column}, "filter=1", null, null);
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null) {
                    ids.add(DatabaseUtils.sqlEscapeString(c.getString(0)));
                }
            }
        } catch (Exception e) {
            com.htc.mediamanager.LOG.W("HidedAlbumHelper", "[hiddenIds] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids.isEmpty() ? null : android.text.TextUtils.join(",", ids);
    }
}
