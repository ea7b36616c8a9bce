package com.htc.album.helper;

import android.content.Context;

/**
 * The gallery's own settings, kept in the app's preferences.
 */
public class GallerySettingsHelper {
    private static final String PREFS = "gallery_settings";
    private static final String KEY_AUTO_RETRIEVE = "auto_retrieve_event_locations";

    /** 1: event locations are retrieved automatically; 0: not (the default). */
    public static int getAutoRetrieveEnableState(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_AUTO_RETRIEVE, 0);
    }

    public static void setAutoRetrieveEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_AUTO_RETRIEVE, enabled ? 1 : 0).apply();
    }
}
