package com.htc.opensense2.album.cache;

import com.htc.album.AlbumUtility.Log;

import java.io.File;

/**
 * The thumbnail folders of a cache and the logging of their counts.
 */
public class CacheCountMgr {

    /** Makes each folder under the cache path; true when all of them exist. */
    public static boolean CreateThumbnailFolder(String cachePath, String[] folders) {
        if (cachePath == null || folders == null) return false;
        boolean all = true;
        for (String folder : folders) {
            File f = new File(cachePath, folder);
            if (!f.isDirectory() && !f.mkdirs()) all = false;
        }
        return all;
    }

    /** Logs the count of each folder after the prefix and the given text. */
    public static void LogIt(long[] counts, String text, String prefix) {
        if (counts == null) return;
        StringBuilder sb = new StringBuilder(String.valueOf(prefix)).append(text);
        for (long c : counts) sb.append(' ').append(c);
        Log.d("CacheCountMgr", sb.toString());
    }
}
