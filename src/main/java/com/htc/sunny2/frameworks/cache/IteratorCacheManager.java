package com.htc.sunny2.frameworks.cache;

/**
 * Stores cache items in the thumbnail file cache in time-limited steps: push starts an item and
 * executeCacheTask goes on with it; each answers 1 or 2 while work is left, 3 when it failed and
 * 4 when the item is stored.
 */
public class IteratorCacheManager {
    public static final int RESULT_CONTINUE = 1;
    public static final int RESULT_FAILED = 3;
    public static final int RESULT_DONE = 4;

    private final IteratorFileCacheManager mFileCache;
    private CacheTask mPending = null;

    public IteratorCacheManager(int factor) {
        mFileCache = new IteratorFileCacheManager(factor);
    }

    public int push(CacheTask task, int sourceType, long deadline) {
        if (task == null || task.mCacheBmp == null) return RESULT_FAILED;
        mPending = task;
        return executeCacheTask(deadline);
    }

    /** Goes on with the pushed item until the deadline (an elapsedRealtime value); a passed deadline drops it. */
    public int executeCacheTask(long deadline) {
        CacheTask task = mPending;
        if (task == null) return RESULT_FAILED;
        if (deadline < android.os.SystemClock.elapsedRealtime()) {
            mPending = null;
            return RESULT_FAILED;
        }
        mPending = null;
        return mFileCache.push(task, 0) == IteratorFileCacheManager.RESULT_CACHED ? RESULT_DONE : RESULT_FAILED;
    }
}
