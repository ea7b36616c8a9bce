/*
 * Collects the external content URIs for files, images and videos from the media manager store as
 * shared constants.
 */
package com.htc.mediamanager.retriever;

import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;

public class MediaColumns {

    public static final Uri FILE_URI = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

    public static final Uri IMAGE_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;

    public static final Uri VIDEO_URI = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
}
