package com.htc.album.modules.util;

import android.util.LruCache;
import android.util.SparseArray;

/**
 * The bitmaps kept in memory, one least-recently-used cache of a fixed size per quality.
 */
public class MemoryCacheManager {
    private final int mMaxEntries;
    private final SparseArray<LruCache<String, GalleryBitmapDrawable>> mCaches = new SparseArray<LruCache<String, GalleryBitmapDrawable>>();

    public MemoryCacheManager(int maxEntriesPerQuality) {
        mMaxEntries = maxEntriesPerQuality;
    }

    /** Keeps the drawable under the key in the cache of its quality; false for a null key or drawable. */
    public synchronized boolean put(int quality, String key, GalleryBitmapDrawable drawable) {
        if (key == null || drawable == null || mMaxEntries <= 0) return false;
        LruCache<String, GalleryBitmapDrawable> cache = mCaches.get(quality);
        if (cache == null) {
            cache = new LruCache<String, GalleryBitmapDrawable>(mMaxEntries);
            mCaches.put(quality, cache);
        }
        cache.put(key, drawable);
        return true;
    }
}
