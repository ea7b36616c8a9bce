/*
 * Downloads photo thumbnails by URL through one cache manager shared by all instances, and hands
 * each success to a CloudPhotoDownloadCallback. downloadPhoto registers this object as the
 * DownloadCallback and puts the DecodePhotoInfo in the request bundle, so onDownloadSuccess and
 * onDownloadError can tell which photo a result belongs to. The task ids started are remembered
 * until stopDownload sends them to a background thread to be cancelled.
 */
package com.htc.album.mapview.locationtab.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.album.mapview.util.Logger;
import com.htc.lib2.photoplatformcachemanager.DownloadCallback;
import com.htc.lib2.photoplatformcachemanager.PhotoPlatformCacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads remote photos through the photo platform cache manager.
 */
public class CloudPhotoDownloader implements DownloadCallback {
    private static final String TAG = CloudPhotoDownloader.class.getSimpleName();
    /**
     * One single-thread executor shared by all instances, so stop requests run off the caller's
     * thread and in the order they were submitted.
     */
    private static Executor STOP_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the unlocked first check in getCacheManager sees a fully set manager.
     */
    private static volatile PhotoPlatformCacheManager sCacheManager;
    /**
     * Only the application context is kept, so a downloader made from an activity does not hold on
     * to that activity.
     */
    private Context mApplicationContext;
    private CloudPhotoDownloadCallback mCloudPhotoDownloadedCallback;
    /**
     * A concurrent set, so ids can be added and cleared without an external lock.
     */
    private Set<Integer> mRequestedTasks = new ConcurrentSkipListSet<>();

    private static class StopDownloadTask implements Runnable {
        private PhotoPlatformCacheManager mCacheManager;
        private List<Integer> mTaskIdList = new ArrayList<>();
        StopDownloadTask(PhotoPlatformCacheManager cacheManager, List<Integer> taskIdList) {
            mCacheManager = cacheManager;
            mTaskIdList = taskIdList;
        }
        @Override
        public void run() {
            // Stops each task id on the list, in list order.
            for (int taskId: mTaskIdList) {
                mCacheManager.stopDownloadPhotoByTaskId(taskId);
            }
        }
    }

    public CloudPhotoDownloader(Context context, CloudPhotoDownloadCallback downloadCallback) {
        mApplicationContext = context.getApplicationContext();
        mCloudPhotoDownloadedCallback = downloadCallback;
    }

    private PhotoPlatformCacheManager getCacheManager() {
        PhotoPlatformCacheManager result;
        // Double-checked locking: the unlocked check is the fast path, and the check under the
        // class lock makes init run at most once.
        if (sCacheManager == null) {
            synchronized (CloudPhotoDownloader.class) {
                if (sCacheManager == null) {
                    sCacheManager = PhotoPlatformCacheManager.init(mApplicationContext);
                }
                result = sCacheManager;
            }
        } else {
            result = sCacheManager;
        }
        return result;
    }

    public void downloadPhoto(DecodePhotoInfo photoInfo) {
        String downloadUrl = photoInfo.getThumbnailPath();
        // A null or empty thumbnail path logs a warning and returns without starting or tracking a
        // task.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.logW(TAG, "download url is empty, can't download");
            return;
        }
        PhotoPlatformCacheManager cacheManager = getCacheManager();
        final Bundle bundle = new Bundle();
        // The photo info rides along with the request and comes back in the success or error
        // bundle.
        bundle.putParcelable("decode_photo_info", photoInfo);
        int taskId = cacheManager.downloadPhotoByUrl(Uri.parse(downloadUrl), this, bundle);
        mRequestedTasks.add(taskId);
    }

    public void stopDownload() {
        if (!mRequestedTasks.isEmpty()) {
            PhotoPlatformCacheManager cacheManager = getCacheManager();
            // The ids are copied before clearing, so the background task owns its own list.
            STOP_TASK_EXECUTOR.execute(new StopDownloadTask(cacheManager, new ArrayList<>(mRequestedTasks)));
            mRequestedTasks.clear();
        }
    }

    @Override
    public void onDownloadSuccess(Uri uri, Bundle bundle) {
        Logger.logD(TAG, ">>>>onDownloadSuccess wit uri: " + uri);
        DecodePhotoInfo decodePhotoInfo;
        // A null bundle surfaces here as a NullPointerException and ends the callback quietly.
        try {
            decodePhotoInfo = bundle.getParcelable("decode_photo_info");
        } catch (NullPointerException e) {
            Logger.logW(TAG, "NPE when onDownloadSuccess", e);
            return;
        }
        if (decodePhotoInfo == null) {
            Logger.logW(TAG, "decode photo info should not be null");
            return;
        }
        PhotoPlatformCacheManager cacheManager = getCacheManager();
        InputStream inputStream = null;
        try {
            inputStream = cacheManager.getInputStream(uri);
            // Once delivered, the stream belongs to the callback. With no callback, or if opening
            // or delivering throws, it is closed here instead.
            if (mCloudPhotoDownloadedCallback != null) {
                mCloudPhotoDownloadedCallback.onCloudPhotoDownloaded(PhotoDownloadResult.make(inputStream, decodePhotoInfo));
            } else {
                closeQuietly(inputStream);
            }
        } catch (Exception e) {
            Logger.logW(TAG, "can't open input stream or deliver downloaded photo by " + uri, e);
            closeQuietly(inputStream);
        }
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onDownloadError(Exception e, Bundle bundle) {
        Logger.logD(TAG, ">>>>onDownloadError");
        DecodePhotoInfo decodePhotoInfo;
        try {
            decodePhotoInfo = bundle.getParcelable("decode_photo_info");
        } catch (NullPointerException npe) {
            Logger.logW(TAG, "NPE when onDownloadError", npe);
            return;
        }
        if (decodePhotoInfo == null) {
            Logger.logW(TAG, "decode photo info should not be null");
            return;
        }
        Logger.logW(TAG, "error with decode photo info:" + decodePhotoInfo.getThumbnailPath());
        if (e != null) {
            Logger.logW(TAG, "onDownloadError exception", e);
        } else {
            Logger.logW(TAG, "onDownloadError with null exception");
        }
    }
}
