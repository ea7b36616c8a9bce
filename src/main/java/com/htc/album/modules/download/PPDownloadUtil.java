package com.htc.album.modules.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * Downloads a cloud (photo platform) item's file into the device's pictures through the system's
 * download manager; gives the download's id, or -1 when it could not be asked for.
 */
public class PPDownloadUtil {
    private static final String TAG = "PPDownloadUtil";

    public static long requestPhysicalFileDownload(Activity activity, int position, GalleryMedia media) {
        Uri uri = media == null ? null : media.getUri();
        if (activity == null || uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            Log.w(TAG, "[requestPhysicalFileDownload] nothing to download at " + position);
            return -1;
        }
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return -1;
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType(media.getMimeType());
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
        return dm.enqueue(request);
    }

    /** Whether a failed download's answer (extra: its response_code) says the access token expired (401). */
    public static boolean isTokenExpired(android.os.Bundle extra) {
        return extra != null && extra.getInt("response_code", 0) == 401;
    }
}
