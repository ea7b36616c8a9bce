package com.htc.album.helper;

import java.util.Locale;

/**
 * Path helpers of the gallery's file operations. A folder's bucket id is the media store's: the
 * hash of its lower-cased path.
 */
public class FileOperationHelper {

    /** The file name of a path: what follows the last '/'. */
    public static String getFileName(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** The file name without its extension. */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** The folder that holds a path ("" for a bare name). */
    public static String getFileParent(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : (slash == 0 ? "/" : path.substring(0, slash));
    }

    public static int genBucketID(String folderPath) {
        return folderPath == null ? 0 : folderPath.toLowerCase(Locale.ROOT).hashCode();
    }
}
