/*
 * Receives a successful cloud photo download from CloudPhotoDownloader, as a stream paired with
 * its photo info.
 */
package com.htc.album.mapview.locationtab.cloud;

public interface CloudPhotoDownloadCallback {
    void onCloudPhotoDownloaded(PhotoDownloadResult result);
}
