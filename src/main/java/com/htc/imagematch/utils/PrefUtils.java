/*
 * Reads and writes boolean and long settings in a private preferences file. The file is looked up
 * through the process's current Application on every call, so callers need no Context.
 */
package com.htc.imagematch.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/** The visual search's own settings, kept in the application's shared preferences. */
public class PrefUtils {

    private static final String PREF_NAME = "visual_search_pref";

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    /**
     * apply changes memory at once and writes to disk later, so a following get already sees the
     * new value.
     */
    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
