package com.htc.album.onlineItem;

import android.os.Bundle;

/**
 * One receiver may have several downloads in flight; the extras are what tell their results apart.
 */
public interface DataCenterCallback {

    /**
     * Called when data is downloaded to the cache directory.
     * 
     * @param cachePhoto
     *            The photo instance returned from the service.
     * @param localFilePath
     *            The local path where the photo is stored.
     * @param extras
     *            The extras used to recognize this event.
     */
    public void onDCDLfinished(CachePhoto cachePhoto, String localFilePath, Bundle extras);

    /**
     * Called when a download for some item failed.
     * 
     * @param error
     *            the exception about this download error
     * @param extras
     *            The extras used to recognize this event.
     */
    public void onDCDLError(Exception error, Bundle extras);
}
