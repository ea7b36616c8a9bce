/*
 * Keeps one boolean in private shared preferences. The setter writes it with apply, and the getter
 * reads it, giving false if it was never written.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;

/** Remembers that a restore changed the location cache, so its readers reload it. */
public class LocationBackupRestoreUtil {
    private static final String PREFS = "location_cache";
    private static final String KEY_MODIFIED = "content_modified";

    public static void setLocationCacheContentModified(Context context, boolean modified) {
        // apply returns before the value reaches disk, but later reads in the same process already
        // see the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_MODIFIED, modified).apply();
    }

    public static boolean isLocationCacheContentModified(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MODIFIED, false);
    }
}
