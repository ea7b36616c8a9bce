package com.htc.sunny2.frameworks.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The thumbnail file cache: a task's bitmap is kept as a JPEG file in its cache set's folder of
 * the thumbnail storage, named after the source file and its modify time (a changed source gets
 * a new name). push writes it, pull reads it back.
 */
public class IteratorFileCacheManager {
    private static final String TAG = "IteratorFileCacheManager";
    public static final int RESULT_FAILED = 3;
    public static final int RESULT_CACHED = 4;

    private final int mFactor;

    public IteratorFileCacheManager(int factor) {
        mFactor = factor;
    }

    public static String getCacheFilePath(CacheTask task) {
        String root = CacheStorage.GetCachThumbnailPath(CacheStorage.EXTERNAL);
        String name = Integer.toHexString((task.mFilePath + ":" + task.mModifyTime).hashCode()) + ".jpg";
        return root + task.mCacheSet + "/" + name;
    }

    /** Writes the task's bitmap to its cache file: RESULT_CACHED, or RESULT_FAILED. */
    public int push(CacheTask task, int flags) {
        if (task == null || task.mCacheBmp == null || task.mFilePath == null) return RESULT_FAILED;
        File file = new File(getCacheFilePath(task));
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return RESULT_FAILED;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!task.mCacheBmp.compress(Bitmap.CompressFormat.JPEG, mFactor > 0 ? mFactor : 85, out)) {
                out.close();
                file.delete();
                return RESULT_FAILED;
            }
        } catch (IOException e) {
            Log.w(TAG, "[push] " + e);
            file.delete();
            return RESULT_FAILED;
        }
        task.mCacheOutputPath = file.getPath();
        task.mFileCacheSize = file.length();
        return RESULT_CACHED;
    }

    /** Reads the task's cache file into its bitmap: RESULT_CACHED, or RESULT_FAILED when there is none. */
    public int pull(CacheTask task, int flags) {
        if (task == null || task.mFilePath == null) return RESULT_FAILED;
        File file = new File(getCacheFilePath(task));
        if (!file.isFile()) return RESULT_FAILED;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) return RESULT_FAILED;
        task.mCacheBmp = bitmap;
        task.mCacheOutputPath = file.getPath();
        task.mFileCacheSize = file.length();
        return RESULT_CACHED;
    }
}
