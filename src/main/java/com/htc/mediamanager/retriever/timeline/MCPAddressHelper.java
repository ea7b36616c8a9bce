/*
 * Keeps place names in the provider's addresses table, one name per location key and locale.
 * getName reads the name stored for a pair, and putName writes one. Callers look up a name first
 * and store a new one only when nothing is found.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

/** The place names found so far (addresses table), by location key and locale. */
public class MCPAddressHelper {
    private final Context mContext;

    public MCPAddressHelper(Context context) {
        mContext = context;
    }

    /** Null when the place has no stored name in that locale. */
    public String getName(String locationKey, String locale) {
        // A missing key or locale returns null without running a query.
        if (locationKey == null || locale == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(MediaCollectionProvider.Addresses.getContentUri(),
                    new String[] {"name"}, "location_key=? AND locale=?", new String[] {locationKey, locale}, null);
            // Only the first matching row is read, so any later rows for the same key and locale
            // are ignored.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            LOG.W("MCPAddressHelper", "[getName] " + e);
            // A failed query is logged and treated the same as having no stored name.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Unlike getName, this does not check for null and does not catch exceptions, so a failed
     * insert reaches the caller.
     */
    public void putName(String locationKey, String locale, String name) {
        ContentValues values = new ContentValues();
        values.put("location_key", locationKey);
        values.put("locale", locale);
        values.put("name", name);
        mContext.getContentResolver().insert(MediaCollectionProvider.Addresses.getContentUri(), values);
    }
}
