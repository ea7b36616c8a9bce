/*
 * Builds and caches a list of theme entries from parallel arrays: titles from ZeroTheme, and cover
 * drawable ids and display string ids from ZeroThemeResource. It answers lookups by title or by
 * position as four-slot Object arrays indexed by THEME_COVER_ID, THEME_NAME, THEME_INDEX and
 * THEME_DISPLAY_STRING_ID. Each public lookup first calls init, which rebuilds the cache after
 * deInit has cleared it or when the default locale has switched between English and non-English
 * since the last build. Every method that touches the cache is static synchronized, so they all
 * share the class lock.
 */
package com.htc.videohighlights.fragment.picker;

import android.util.Log;

import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ZeroThemeResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ThemeMapping {
    private static final String CONTENT_DISPLAY_STRING_ID = "string_id";
    private static final String CONTENT_THUMBNAIL = "image";
    private static final String CONTENT_TITLE = "title";
    private static final String LOG_TAG = "ThemeMapping";
    public static final int THEME_COVER_ID = 0;
    public static final int THEME_DISPLAY_STRING_ID = 3;
    public static final int THEME_NAME = 1;
    public static final int THEME_INDEX = 2;
    public static final int THEME_COUNT = 12;

    /**
     * Each entry maps the CONTENT_* keys to one theme's title, cover id and display string id; its
     * list position is the theme index.
     */
    private static List<Map<String, Object>> mContents;
    /**
     * Records which language state the cache was last checked against, so init can detect a
     * switch.
     */
    private static volatile boolean sIsEng = true;

    static {
        mContents = null;
    }

    private static synchronized void init() {
        // The XOR is true only when the recorded state differs from the current one. For example,
        // with sIsEng true and the locale switched to French, true ^ false is true, so the cache
        // is dropped and sIsEng flips to false.
        if (sIsEng ^ isEng()) {
            Log.d(LOG_TAG, "language change, reload theme resource");
            mContents = null;
            sIsEng = !sIsEng;
        }
        if (mContents == null) {
            mContents = new ArrayList<Map<String, Object>>();
            // The loop bound comes from the title array, and the cover and string arrays are read
            // with the same index, so they are expected to be at least as long.
            for (int index = 0; index < ZeroTheme.getSupportZeroTheme().length; index++) {
                Map<String, Object> item = new HashMap<String, Object>();
                String[] themeTitle = ZeroTheme.getSupportZeroTheme();
                int[] themeCover = ZeroThemeResource.getSupportThemeCover();
                int[] themeString = ZeroThemeResource.getSupportThemeString();
                item.put(CONTENT_TITLE, themeTitle[index]);
                item.put(CONTENT_THUMBNAIL, themeCover[index]);
                item.put(CONTENT_DISPLAY_STRING_ID, themeString[index]);
                Log.d(LOG_TAG, "THEME_DISPLAY_TITLE = " + themeString[index]);
                mContents.add(item);
            }
        }
    }

    public static synchronized void deInit() {
        mContents = null;
    }

    public static synchronized Object[] getThemeInfoByName(String name) {
        // When no title matches, or name is null (String.equals(null) is false), all four slots
        // stay null.
        Object[] ret = new Object[] {null, null, null, null};
        init();
        for (int index = 0; index < ZeroTheme.getSupportZeroTheme().length; index++) {
            if (mContents.get(index).get(CONTENT_TITLE).equals(name)) {
                ret[THEME_COVER_ID] = (Integer) mContents.get(index).get(CONTENT_THUMBNAIL);
                ret[THEME_INDEX] = index;
                ret[THEME_NAME] = name;
                ret[THEME_DISPLAY_STRING_ID] = (Integer) mContents.get(index).get(CONTENT_DISPLAY_STRING_ID);
                Log.d(LOG_TAG, name + "'s drawableID = " + ((Integer) ret[THEME_COVER_ID]));
                Log.d(LOG_TAG, name + "'s index = " + ((Integer) ret[THEME_INDEX]));
                Log.d(LOG_TAG, name + "'s displayName = " + ((Integer) ret[THEME_DISPLAY_STRING_ID]));
                break;
            }
        }
        return ret;
    }

    public static synchronized Object[] getThemeInfoByIndex(int index) {
        Object[] ret = new Object[] {null, null, null, null};
        init();
        // An index outside 0..size-1 returns all four slots as null.
        if ((index < mContents.size()) && (index >= 0)) {
            ret[THEME_COVER_ID] = mContents.get(index).get(CONTENT_THUMBNAIL);
            ret[THEME_NAME] = mContents.get(index).get(CONTENT_TITLE);
            ret[THEME_DISPLAY_STRING_ID] = mContents.get(index).get(CONTENT_DISPLAY_STRING_ID);
            ret[THEME_INDEX] = index;
        }
        return ret;
    }

    public static synchronized boolean isTheme(String name) {
        init();
        if (name != null) {
            for (int index = 0; index < ZeroTheme.getSupportZeroTheme().length; index++) {
                if (mContents.get(index).get(CONTENT_TITLE).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when there is no default locale or when its language code is "en"; any other
     * language returns false.
     */
    public static boolean isEng() {
        boolean flag = true;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String s = locale.getLanguage();

            if (!(Locale.ENGLISH.getLanguage().equals(s)) && !("en".equals(s)))
                flag = false;
        }
        return flag;
    }
}
