package com.htc.opensense2.album.cache;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.album.AlbumUtility.Log;

import java.io.File;

/**
 * Counting of the thumbnails per cache folder, and the delete request to the media cache service
 * (a broadcast that MediaCacheReceiverResume hands on).
 */
public class CacheInfoUtil {

    public static boolean isRightCache(String folder, String[] folders) {
        if (folder == null || folders == null) return false;
        for (String f : folders) {
            if (folder.equals(f)) return true;
        }
        return false;
    }

    /** counts[i] = number of files in cachePath/folders[i]. */
    public static void GetThumbnailCount(long[] counts, String cachePath, String[] folders) {
        if (counts == null || folders == null) return;
        for (int i = 0; i < folders.length && i < counts.length; i++) {
            File[] files = cachePath == null ? null : new File(cachePath, folders[i]).listFiles();
            counts[i] = files == null ? 0 : files.length;
        }
    }

    /** Counts one more thumbnail in the folder that holds the file sData; returns the total. */
    public static long addFolderCount(long[] counts, String sData, CacheStorage.Storage storage, String[] folders, String tag) {
        if (counts == null || folders == null || sData == null) return 0;
        String folder = new File(sData).getParentFile() == null ? null : new File(sData).getParentFile().getName();
        long total = 0;
        for (int i = 0; i < folders.length && i < counts.length; i++) {
            if (folders[i].equals(folder)) counts[i]++;
            total += counts[i];
        }
        Log.d(tag, "[addFolderCount] " + folder + " total=" + total);
        return total;
    }

    /** Asks the media cache service to delete maxDelete thumbnails of the folders. */
    public static void sendDeleteIntent(Context context, CacheStorage.Storage storage, String thumbPrefix, String action,
            int maxDelete, String[] folders, int msgid) {
        if (context == null || action == null || storage == null) return;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("storage", storage.id);
        intent.putExtra("thumbnail", thumbPrefix);
        intent.putExtra("max", maxDelete);
        intent.putExtra("folders", folders == null ? "" : TextUtils.join(",", folders));
        intent.putExtra("msgid", msgid);
        context.sendBroadcast(intent);
    }
}
