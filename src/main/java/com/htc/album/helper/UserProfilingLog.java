package com.htc.album.helper;

import com.htc.album.AlbumUtility.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often the user reaches each part of the gallery (share targets, album layers,
 * favourites, views), for the usage log.
 */
public class UserProfilingLog {
    private static final String TAG = "UserProfilingLog";

    public enum PROFILE { SHAREVIA, ALBUM_LAYER, FAVORITE, CREATE_VIEW }

    private static final Map<String, Integer> sCounts = new HashMap<String, Integer>();

    public static synchronized int logUserAccessCount(PROFILE profile, String name) {
        if (profile == null || name == null) return 0;
        String key = profile.name() + ":" + name;
        Integer count = sCounts.get(key);
        int next = count == null ? 1 : count + 1;
        sCounts.put(key, next);
        Log.d(TAG, "[logUserAccessCount] " + key + " = " + next);
        return next;
    }
}
