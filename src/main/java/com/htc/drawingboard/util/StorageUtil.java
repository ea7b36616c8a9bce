package com.htc.drawingboard.util;

import android.os.Environment;
import android.os.StatFs;

import com.htc.lib3.android.os.HtcEnvironment;

import java.io.File;

public class StorageUtil {
    private final static String LOG_TAG = StorageUtil.class.getSimpleName();

    private final static String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Threshold in blocks, worked out again on every call from that call's size. -1 means it has
     * not been computed yet.
     */
    private static double SD_STORE_THUMB_THRES_IN_BLOCKS = -1;

    /**
     * A missing file has length 0, so only the 1 MB margin is checked.
     */
    public static boolean isStorageFullWithFile(String sFolderPath, String sFileName) {
        File fTmp = new File(sFolderPath, sFileName);
        String sCheckPath = fTmp.getAbsolutePath();
        long size = fTmp.length();
        boolean isFull = checkStorageFullWithSize(size, sCheckPath);
        return isFull;
    }

    public static boolean checkStorageFullWithSize(long size, String sCheckPath) {
        boolean SAVE_CACHE_FILE = false;
        try {
            StatFs stat = new StatFs(ExternalStorageDirectoryPath);
            int nAvailableBlock = stat.getAvailableBlocks();
            int nBlockSize = stat.getBlockSize();

            // calculate the threshold of free space for save Thumbnail
            // Requires 1 MB more than the file size. Example: 4096-byte blocks and a 0-byte
            // file give 1048576 / 4096 = 256 blocks.
            SD_STORE_THUMB_THRES_IN_BLOCKS = (nBlockSize > 0) ? (1 * (1024 * 1024) + size) / nBlockSize
                    : Integer.MAX_VALUE;

            // When external storage reports no blocks or a zero block size, and the path lies on
            // phone storage, phone storage is measured instead.
            if ((0 == nAvailableBlock || 0 == nBlockSize)
                    && sCheckPath.startsWith(HtcEnvironment.getPhoneStorageDirectory().getPath())) {
                LogUtil.d(LOG_TAG + "[sdMemoryChecker]: check phone storage ");
                stat = new StatFs(HtcEnvironment.getPhoneStorageDirectory().getPath());
                nAvailableBlock = stat.getAvailableBlocks();
                nBlockSize = stat.getBlockSize();

                // calculate the threshold of free space for save Thumbnail
                SD_STORE_THUMB_THRES_IN_BLOCKS = (nBlockSize > 0) ? (1 * (1024 * 1024) + size) / nBlockSize
                        : Integer.MAX_VALUE;
            }

            if (nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS) {
                SAVE_CACHE_FILE = true;
            } else {
                SAVE_CACHE_FILE = false;
            }

        } catch (Exception ex) {
            LogUtil.e(LOG_TAG + "[sdMemoryChecker] Exception: " + ex);
            SAVE_CACHE_FILE = false;
        }
        // Returns true when storage is full. Any StatFs failure counts as full.
        return !SAVE_CACHE_FILE;
    }
}
