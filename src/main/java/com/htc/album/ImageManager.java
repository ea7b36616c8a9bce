package com.htc.album;

import android.net.Uri;

/**
 * The older gallery generation's media kinds.
 */
public class ImageManager {

    /** An image or video item of the older screens. */
    public interface IImage {
        Uri fullSizeImageUri();

        String getMimeType();

        String getDataPath();

        String getTitle();

        boolean isDrm();

        boolean isVideo();

        int getDegreesRotated();
    }
}
