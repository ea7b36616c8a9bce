package com.htc.album.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;

import java.util.Locale;

/**
 * Path helpers of the gallery's file operations. A folder path is given with its trailing '/'
 * (so a file name can be appended); a folder's bucket id is the media store's: the hash of its
 * lower-cased path without the trailing '/'.
 */
public class FileOperationHelper {
    /** The folder, under the shared storage, that saved frames go to where apps may write only there. */
    public static final String SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION = Environment.DIRECTORY_PICTURES + "/Gallery";
    public static final String EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION =
            Environment.getExternalStorageDirectory().getPath() + "/" + SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION + "/";

    private static String trimSlash(String path) {
        return (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
    }

    /** The last name of a path (a folder's name for a folder path). */
    public static String getFileName(String path) {
        if (path == null) return null;
        String p = trimSlash(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The file name without its extension. */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** The folder that holds a path, with its trailing '/' ("" for a bare name). */
    public static String getFileParent(String path) {
        if (path == null) return null;
        String p = trimSlash(path);
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    public static int genBucketID(String folderPath) {
        return folderPath == null ? 0 : trimSlash(folderPath).toLowerCase(Locale.ROOT).hashCode();
    }

    /** Has the media store index again the files a copy or move failed on (extra "error_files"). */
    public static void scanErrorFiles(Context context, Bundle extra, MediaScannerConnection.OnScanCompletedListener listener) {
        java.util.ArrayList<String> files = extra == null ? null : extra.getStringArrayList("error_files");
        if (context == null || files == null) return;
        files.removeIf(f -> f == null);
        if (files.isEmpty()) return;
        MediaScannerConnection.scanFile(context, files.toArray(new String[0]), null, listener);
    }
}
