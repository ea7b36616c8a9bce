/*
 * Reports whether the device data partition and external storage have more free space than fixed
 * thresholds. Each time the TimerTask runs, it broadcasts a storage-full intent when free internal
 * space is at or below 5 MiB and a not-full intent otherwise. Both intents carry a file URI of the
 * data directory. The static checks are synchronized on the class and compute free space from
 * StatFs block counts. One internal variant also counts the app cache directory as space that
 * could be freed.
 */
package com.htc.album.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.album.ImageManager;

import java.io.File;
import java.util.TimerTask;

/**
 * Periodically check the system memory
 */
public class HtcMemoryChecker extends TimerTask {
    /**
     * Root of the data partition. It is used both for the StatFs query and for the URI in each
     * broadcast.
     */
    private static final String PATH = Environment.getDataDirectory().getPath();

    public static final String STORAGE_FULL_ACTION = "com.htc.album.action.MEMORY_FILL";
    
    public static final String STORAGE_NOT_FULL_ACTION = "com.htc.album.action.MEMORY_NOT_FILL";

    private static final String TAG = "HtcMemoryCheckTimer";

    private Context mContext;

    private static final long INTERNAL_MEMORY_THRESOLD = 5 * 1024 * 1024; // 5MB

    private static final long EXTERNAL_MEMORY_THRESHOLD = 2 * 1024 * 1024; /* 2MB */
    
    public static final int ONLINEALBUM_CACHESIZE = 10718592;
    
    public static final int ONLINEALBUM_THUMBSIZE = 2 * 1024 * 1024; /* 2MB */

    public static final String STORAGE_FULL_STATUS = "HtcMemoryChecker_LOW_INTERNAL_MEMORY";
    
    /**
     * construction
     */
    public HtcMemoryChecker(Context context) {
        Log.i(TAG, "create HtcMemoryCheckTimer");
        mContext = context;
    }

    public void run() {
        // update UI : check internal memory
        if (checkIternalMemory() <= INTERNAL_MEMORY_THRESOLD) {
            Log.i(TAG, "sending broadcast");
            Intent intent = new Intent(STORAGE_FULL_ACTION, Uri.parse("file://" + PATH));
            mContext.sendBroadcast(intent);
        } else  {
            Intent intent = new Intent(STORAGE_NOT_FULL_ACTION, Uri.parse("file://" + PATH));
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * check the available size of internal memory
     * @return the available size of Iternal memory
     */
    synchronized static long checkIternalMemory() {
        StatFs fileStats = new StatFs(PATH);
        long blockNum = fileStats.getAvailableBlocks();
        long blockSize = fileStats.getBlockSize();
        // Both factors are long, so the product is computed in 64 bits.
        long availSpace = blockNum * blockSize;
        Log.i(TAG, "internal memory: " + availSpace);
        return availSpace;
    }
    
    /** check the internal storage, counting the cache directory as reclaimable */
    public synchronized static boolean isInternalStorageEnough(Context ctx) {
        boolean bEnough = false;
        long availSpace = HtcMemoryChecker.checkIternalMemory();
        if (availSpace > INTERNAL_MEMORY_THRESOLD) {
            bEnough = true;
            return bEnough;
        }
        // Below the threshold, the cache directory's total size is added as if it could be freed.
        // Example: 4 MiB free plus a 2 MiB cache gives 6 MiB, which is enough.
        File file = ctx.getCacheDir();
        long fileSize = getFileSize(file);
        if ((availSpace + fileSize) > INTERNAL_MEMORY_THRESOLD)
        {
            bEnough = true;
        }
        return bEnough;
    }

    /** check the internal storage */
    public synchronized static boolean isInternalStorageEnough(int threshold) {
        boolean bEnough = false;
        long availSpace = checkIternalMemory();
        // The caller's threshold, in bytes, is compared with a strict greater-than.
        if (availSpace > threshold) {
            bEnough = true;
        }
        return bEnough;
    }

    public synchronized static boolean isExternalStorageEnough() {
        boolean bEnough = true;
        // Without external storage the result stays true. Only a present volume with less than 2
        // MiB free reports false.
        if (ImageManager.hasStorage()) {
            String storageDirectory = DeviceStorageManager.getExternalStoragePath();
            StatFs stat = new StatFs(storageDirectory);
            // The cast widens the block count before the multiplication, so the product is
            // computed as a long.
            long availSpace = (long) stat.getAvailableBlocks()
                    * stat.getBlockSize();

            if (availSpace < EXTERNAL_MEMORY_THRESHOLD) {
                bEnough = false;
            }
        }
        return bEnough;
    }
    
    /**
     * Recursive sum of file lengths. A null file, or a directory whose listing is null,
     * contributes 0.
     */
    private static long getFileSize(File file) {
        long size = 0;
        if (file == null)
            return size;
        else {
            if (file.isFile())
                size = file.length();
            else {
                File[] childFiles = file.listFiles();
                if (childFiles == null)
                    return size;
                else {
                    for (File childFile : childFiles)
                        size += getFileSize(childFile);
                }
            }
        }
        return size;
    }
}
