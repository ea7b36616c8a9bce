package com.htc.album;

import android.net.Uri;
import android.os.Environment;

/**
 * The older gallery generation's media kinds.
 */
public class ImageManager {

    /** The shared storage is there to read and write. */
    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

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
