package com.htc.mediamanager;

import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The last grouping result of each client (identify) and source type, kept for clients that
 * enabled the cache so that their next grouping can show it at once.
 */
public class CacheHelper {
    private final HashMap<String, Boolean> mEnabled = new HashMap<String, Boolean>();
    private final HashMap<String, ArrayList<Collection>> mCache = new HashMap<String, ArrayList<Collection>>();

    public synchronized void setCacheEnable(String identify, boolean enable) {
        mEnabled.put(identify, enable);
        if (!enable) {
            clear(identify);
        }
    }

    public synchronized boolean isCacheEnable(String identify) {
        Boolean enabled = mEnabled.get(identify);
        return enabled != null && enabled;
    }

    public synchronized void setCache(String identify, ArrayList<Collection> list, int sourceType) {
        mCache.put(identify + "#" + sourceType, list == null ? null : new ArrayList<Collection>(list));
    }

    /** A copy of the cached list, or null. */
    public synchronized ArrayList<Collection> loadCache(String identify, int sourceType) {
        ArrayList<Collection> list = mCache.get(identify + "#" + sourceType);
        return list == null ? null : new ArrayList<Collection>(list);
    }

    public synchronized void clear(String identify) {
        String prefix = identify + "#";
        mCache.keySet().removeIf(key -> key.startsWith(prefix));
    }
}
