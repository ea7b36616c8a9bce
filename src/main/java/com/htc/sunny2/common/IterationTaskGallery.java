package com.htc.sunny2.common;

/**
 * An iteration task on one cache item of the gallery (a thumbnail to decode or to store).
 */
public abstract class IterationTaskGallery extends IterationTask {
    protected CacheItem mCacheItem = null;

    public void setCacheItem(CacheItem item) { mCacheItem = item; }
    public CacheItem getCacheItem() { return mCacheItem; }

    @Override
    public void release() {
        mCacheItem = null;
        super.release();
    }
}
