package com.htc.photoenhancer;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * The editor's EXIF helpers: the album's reader, plus carrying a source photo's EXIF over to an
 * edited copy.
 */
public class ExifUtil extends com.htc.album.util.ExifUtil {
    private static final String TAG = "PEExifUtil";

    /** Tags copied from a source photo to its edited copy. */
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, TAG_DATE_TIME_DIGITIZED,
            TAG_MAKE, TAG_MODEL, TAG_FLASH, TAG_WHITE_BALANCE, TAG_ORIENTATION,
            TAG_GPS_LATITUDE, TAG_GPS_LONGITUDE, TAG_GPS_LATITUDE_REF, TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH,
    };

    /** The clockwise rotation the file's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int getRotatedDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ORIENTATION_NORMAL)) {
                case ORIENTATION_ROTATE_90: return 90;
                case ORIENTATION_ROTATE_180: return 180;
                case ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "getRotatedDegree: " + e);
            return 0;
        }
    }

    /** As the four-argument form, and the copy's X and Y resolution become the given dots per inch. */
    public static void modifiedExifData(String srcPath, String dstPath, int width, int height, int resolution) {
        modifiedExifData(srcPath, dstPath, width, height);
        try {
            ExifInterface dst = new ExifInterface(dstPath);
            dst.setAttribute(ExifInterface.TAG_X_RESOLUTION, resolution + "/1");
            dst.setAttribute(ExifInterface.TAG_Y_RESOLUTION, resolution + "/1");
            dst.saveAttributes();
        } catch (IOException e) {
            Log.w(TAG, "modifiedExifData: " + e);
        }
    }

    /**
     * Copies the source's EXIF tags to dstPath; a width and height above 0 replace the image size
     * tags.
     */
    public static void modifiedExifData(String srcPath, String dstPath, int width, int height) {
        try {
            ExifInterface src = new ExifInterface(srcPath);
            ExifInterface dst = new ExifInterface(dstPath);
            for (String tag : COPIED_TAGS) {
                String value = src.getAttribute(tag);
                if (value != null) dst.setAttribute(tag, value);
            }
            if (width > 0 && height > 0) {
                dst.setAttribute(TAG_IMAGE_WIDTH, String.valueOf(width));
                dst.setAttribute(TAG_IMAGE_LENGTH, String.valueOf(height));
            }
            dst.saveAttributes();
        } catch (IOException e) {
            Log.w(TAG, "modifiedExifData: " + e);
        }
    }

    /** Marks the file upright: its pixels already carry the rotation. */
    public static void modifiedExifOrientationData(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(TAG_ORIENTATION, String.valueOf(ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (IOException e) {
            Log.w(TAG, "modifiedExifOrientationData: " + e);
        }
    }
}
