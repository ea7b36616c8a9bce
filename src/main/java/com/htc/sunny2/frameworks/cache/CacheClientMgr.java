/*
 * Counts the cache files of each cache set so that a full set's folder gets trimmed. asynAddCache
 * raises the set's count; the first call for a set instead counts the files already in the cache
 * file's folder. On reaching MAX_THUMB_COUNT it sends the delete request and lowers the count by
 * MAX_DEL_THUMB_COUNT. asynUpdateCache stamps a cache file's modify time with the current time.
 * Both hand their work to one single-thread executor, so the counts are only touched on that
 * thread, and tasks run in the order they were queued.
 */
package com.htc.sunny2.frameworks.cache;

import android.content.Context;
import android.util.SparseIntArray;

import com.htc.opensense2.album.cache.CacheInfoUtil;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps account of the thumbnail files of each cache set, off the UI thread: a file read again
 * is marked as recently used; once a set's folder holds MAX_THUMB_COUNT files, the media cache
 * service is asked to delete its MAX_DEL_THUMB_COUNT oldest (ACTION_DELETE_THUMBS).
 */
public class CacheClientMgr {
    static final String ACTION_DELETE_THUMBS = "com.htc.mediacacheservice.ACTION_DELETE_THUMBS";
    static final int MAX_THUMB_COUNT = 500;
    static final int MAX_DEL_THUMB_COUNT = 100;
    static final int MSG_ID_BASE = 13000;

    /**
     * Created lazily by GetMgr under the class lock, so every caller shares one worker and one set
     * of counts.
     */
    private static CacheClientMgr sMgr = null;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Maps a cache set to its counted files; get with -1 tells a set not counted yet. Read and
     * written only inside the worker's tasks, so it needs no lock.
     */
    private final SparseIntArray mCounts = new SparseIntArray();

    public static synchronized CacheClientMgr GetMgr() {
        if (sMgr == null) sMgr = new CacheClientMgr();
        return sMgr;
    }

    public void asynAddCache(final String filePath, final String cachePath, final int cacheSet, final long cacheSize, Context context) {
        if (cachePath == null || context == null) return;
        final Context app = context.getApplicationContext();
        mWorker.execute(new Runnable() {
            public void run() {
                int count = mCounts.get(cacheSet, -1);
                if (count < 0) {
                    File[] files = new File(cachePath).getParentFile().listFiles();
                    count = files == null ? 1 : files.length;
                } else {
                    count++;
                }
                // Example: a folder listed with 499 files stores 499; the next add makes 500,
                // which sends the delete request and stores 400.
                if (count >= MAX_THUMB_COUNT) {
                    CacheInfoUtil.sendDeleteIntent(app, CacheStorage.EXTERNAL, "thumb", ACTION_DELETE_THUMBS, MAX_DEL_THUMB_COUNT,
                            new String[] {String.valueOf(cacheSet)}, MSG_ID_BASE + cacheSet);
                    count -= MAX_DEL_THUMB_COUNT;
                }
                mCounts.put(cacheSet, count);
            }
        });
    }

    public void asynUpdateCache(final String filePath, final String cachePath, final int cacheSet, Context context) {
        if (cachePath == null) return;
        mWorker.execute(new Runnable() {
            public void run() {
                new File(cachePath).setLastModified(System.currentTimeMillis());
            }
        });
    }
}
