// Stand-in for the HTC photo platform cache manager (lib2): downloads a photo URL into the app's cache
// folder on a worker thread and hands back the cached file's URI.
package com.htc.lib2.photoplatformcachemanager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoPlatformCacheManager {
    private final File mFolder;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Map<Integer, Future<?>> mTasks = new ConcurrentHashMap<>();
    private final AtomicInteger mNextTaskId = new AtomicInteger(1);

    private PhotoPlatformCacheManager(Context context) {
        mFolder = new File(context.getCacheDir(), "photo_platform_cache");
        mFolder.mkdirs();
    }

    public static PhotoPlatformCacheManager init(Context context) {
        return new PhotoPlatformCacheManager(context.getApplicationContext());
    }

    /** Starts the download and returns its task id; the callback runs on the worker thread. */
    public int downloadPhotoByUrl(final Uri url, final DownloadCallback callback, final Bundle bundle) {
        final int taskId = mNextTaskId.getAndIncrement();
        mTasks.put(taskId, mExecutor.submit(() -> {
            File target = new File(mFolder, Integer.toHexString(url.toString().hashCode()));
            try {
                if (!target.exists()) {
                    File partial = new File(mFolder, target.getName() + ".part");
                    try (InputStream in = new URL(url.toString()).openStream();
                         OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[16384];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            if (Thread.currentThread().isInterrupted()) throw new IOException("stopped");
                            out.write(buffer, 0, n);
                        }
                    }
                    if (!partial.renameTo(target)) throw new IOException("can't keep " + target);
                }
                callback.onDownloadSuccess(Uri.fromFile(target), bundle);
            } catch (Exception e) {
                callback.onDownloadError(e, bundle);
            } finally {
                mTasks.remove(taskId);
            }
        }));
        return taskId;
    }

    public void stopDownloadPhotoByTaskId(int taskId) {
        Future<?> task = mTasks.remove(taskId);
        if (task != null) task.cancel(true);
    }

    public InputStream getInputStream(Uri uri) throws IOException {
        return new FileInputStream(uri.getPath());
    }
}
