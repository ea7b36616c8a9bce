package com.htc.photoenhancer.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Where edited results are saved, and how a pixel buffer becomes a JPEG there. */
public class FileSaveUtils {
    private static final String TAG = "FileSaveUtils";

    /** The first free "name_N.ext" beside the source, N counting from 1, as the editor names its saves. */
    private static String getSavePath(String srcFilePath, String ext) {
        File src = new File(srcFilePath);
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        for (int i = 1; ; i++) {
            File f = new File(src.getParent(), name + "_" + i + ext);
            if (!f.exists()) return f.getPath();
        }
    }

    /** A new PNG path in the app's cache folder for a cut-out image. */
    public static String getCutImagePath(Context context) {
        return new File(context.getCacheDir(), "cut_" + System.currentTimeMillis() + ".png").getAbsolutePath();
    }

    public static String getJPGSavePath(String srcFilePath) {
        return getSavePath(srcFilePath, ".jpg");
    }

    public static String getMP4SavePath(String srcFilePath) {
        return getSavePath(srcFilePath, ".mp4");
    }

    public static String getCutPasteSavePath(String srcFilePath, String ext) {
        return getSavePath(srcFilePath, ext);
    }

    public static String getGifSavePath(String srcFilePath) {
        return getSavePath(srcFilePath, ".gif");
    }

    /**
     * Writes an ARGB_8888 pixel buffer of width x height to dstFilePath as a JPEG. srcFilePath and
     * the last flag are what the callers pass along; the pixels alone make the file.
     */
    public static boolean saveBufferToJPEG(String srcFilePath, String dstFilePath, ByteBuffer buffer, int width,
            int height, int quality, boolean flag) {
        if (buffer == null || width <= 0 || height <= 0 || buffer.capacity() < width * height * 4) {
            Log.w(TAG, "saveBufferToJPEG: no pixels for " + width + "x" + height);
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        try (OutputStream out = new FileOutputStream(dstFilePath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.w(TAG, "saveBufferToJPEG: " + e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    public static void scanFile(Context context, String path, String mimeType,
            MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, listener);
    }
}
