package com.htc.album.mapview.locationtab;

import android.util.LruCache;

public class BitmapLruCache extends LruCache<String,DecodeBitmap> {

    /**
     * One cache is shared process-wide. sizeOf counts kilobytes, so 20 * 1024 is a 20 MB budget.
     */
    private static BitmapLruCache instance = new BitmapLruCache(20 * 1024);

    // @param maxSize for caches that do not override {@link #sizeOf}, this is
    // the maximum number of entries in the cache. For all other caches,this is
    // the maximum sum of the sizes of the entries in this cache. KB
    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    public static BitmapLruCache getInstance() {
        return instance;
    }

    @Override
    protected int sizeOf(String key, DecodeBitmap value) {
        // Integer division: a 262,144-byte bitmap counts as 256, and one under 1,024 bytes counts
        // as 0 toward the budget.
        return value.bitmap.getByteCount() / 1024;
    }

    /**
     * Returns null on a miss.
     */
    public DecodeBitmap getPhotoMemoryCache(DecodePhotoInfo decodePhotoInfo) {
        String key = decodePhotoInfo.getPhotoMemoryCacheKey();
        return get(key);
    }

    public void updatePhotoMemoryCache(DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
        String key = decodePhotoInfo.getPhotoMemoryCacheKey();
        put(key,decodeBitmap);
    }
}
