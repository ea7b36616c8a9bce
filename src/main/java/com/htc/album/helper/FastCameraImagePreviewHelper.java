package com.htc.album.helper;

import java.io.File;

/**
 * The camera's last shot as the gallery opens it from the camera: its file, once the camera has
 * written it.
 */
public class FastCameraImagePreviewHelper {
    private static final FastCameraImagePreviewHelper sInstance = new FastCameraImagePreviewHelper();

    public static FastCameraImagePreviewHelper instance() {
        return sInstance;
    }

    /** The cover file of the camera's last shot: its path when the file is there, else null. */
    public String getCoverImageFilePath(String lastFilePath) {
        if (lastFilePath == null) return null;
        return new File(lastFilePath).isFile() ? lastFilePath : null;
    }
}
