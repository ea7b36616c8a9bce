package com.htc.album.AlbumUtility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Has the media store index a file the gallery wrote; off the main thread it waits (a few seconds
 * at most) until the file is indexed.
 */
public class MediaScannerRes {
    private static final String TAG = "MediaScannerRes";

    public static void SyncScanSingleFile(Context context, String path, String mimeType) {
        if (context == null || path == null) {
            Log.w(TAG, "[SyncScanSingleFile] no context or path");
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType},
                (scannedPath, uri) -> done.countDown());
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
