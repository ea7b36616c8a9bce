package com.htc.album.modules.download;

import android.net.Uri;
import android.os.Bundle;

/** Hears how the download of an item's image (index, url, size level) ends. */
public interface IImageDownloadCallback {
    /** The image was downloaded into fileUri. */
    void onDownloadSuccess(int index, String url, int sizeLevel, Uri fileUri, Bundle extra);

    /** The download failed (extra: what the server answered). */
    void onDownloadError(int index, String url, int sizeLevel, Bundle extra);
}
