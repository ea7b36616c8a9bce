package com.htc.album.util;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for read related exif information
 * <p>
 * Support following exif information:<br>
 * Orientation<br>
 * Date Time Digitized<br>
 * Make<br>
 * Model<br>
 * Flash<br>
 * Image Width<br>
 * Image Height<br>
 * GPS Latitude<br>
 * GPS Longitude<br>
 * GPS Latitude Reference<br>
 * GPS Longitude Reference<br>
 * White Balance<br>
 * 
 * @see {@link ExifInterface}
 */
public class ExifUtil {

    private static final String TAG = "ExifInfo";

    // ----------------------------------------------------------------------------------
    // Exif Tag Name
    // ----------------------------------------------------------------------------------
    public static final String TAG_DATE_TIME_ORIGINAL = "";
    public static final String TAG_DATE_TIME_DIGITIZED = "DateTimeDigitized";
    public static final String TAG_ORIENTATION = "Orientation";
    public static final String TAG_MAKE = "Make";
    public static final String TAG_MODEL = "Model";
    public static final String TAG_FLASH = "Flash";
    public static final String TAG_IMAGE_WIDTH = "ImageWidth";
    public static final String TAG_IMAGE_LENGTH = "ImageLength";
    public static final String TAG_GPS_LATITUDE = "GPSLatitude";
    public static final String TAG_GPS_LONGITUDE = "GPSLongitude";
    public static final String TAG_GPS_LATITUDE_REF = "GPSLatitudeRef";
    public static final String TAG_GPS_LONGITUDE_REF = "GPSLongitudeRef";
    public static final String TAG_WHITE_BALANCE = "WhiteBalance";

    /**
     * getExifData reads exactly these tags. The order only sets the lookup sequence, because
     * results go into a HashMap.
     */
    public static final String[] TAG_ARRAY = {
            TAG_ORIENTATION, TAG_DATE_TIME_DIGITIZED, TAG_MAKE, TAG_MODEL,
            TAG_FLASH, TAG_IMAGE_WIDTH, TAG_IMAGE_LENGTH, TAG_GPS_LATITUDE,
            TAG_GPS_LONGITUDE, TAG_GPS_LATITUDE_REF, TAG_GPS_LONGITUDE_REF,
            TAG_WHITE_BALANCE
    };

    // Orientation
    public static final int ORIENTATION_UNDEFINED = 0; // Undefined
    public static final int ORIENTATION_NORMAL = 1; // Normal
    public static final int ORIENTATION_FLIP_HORIZONTAL = 2; // Flip horizontal
    public static final int ORIENTATION_ROTATE_180 = 3; // Rotate 180
    public static final int ORIENTATION_FLIP_VERTICAL = 4; // Flip vertical
    public static final int ORIENTATION_TRANSPOSE = 5; // Transpose
    public static final int ORIENTATION_ROTATE_90 = 6; // Rotate 90 CW
    public static final int ORIENTATION_TRANSVERSE = 7; // Transverse
    public static final int ORIENTATION_ROTATE_270 = 8; // Rotate 270 CW

    // Exif value of Latitude(or Longitude) is null or empty or invalid , lat/lng will be INVALID_LATLNG
    private final static String INVALID_LATLNG = " ";
    // Exif info of Latitude(or Longitude) is not exit , lat/lng will be EMPTY_LATLNG
    private final static String EMPTY_LATLNG = "";

    // ---------------------------------------------------------------------------------------------
    // Exif information relative Operations */
    // ---------------------------------------------------------------------------------------------

    /**
     * Obtains exif information for the tags listed in {@link #TAG_ARRAY}
     * 
     * @param path file's path
     * @return The hash map which key is one of {@link #TAG_ARRAY}, 
     *         null : if file did not exist
     */
    public static HashMap<String, String> getExifData(String path) {
        if (null == path) {
            throw new IllegalArgumentException("You need to specified file path");
        }

        // Tags with no value are left out, so callers must expect missing keys rather than null
        // values.
        HashMap<String, String> retMap = new HashMap<String, String>(TAG_ARRAY.length);
        try {
            // An IOException while opening yields null, not a partial map. Null means the file
            // could not be read, while an empty map means it had none of the tags.
            ExifInterface exif = new ExifInterface(path);
            for (String tag : TAG_ARRAY) {
                String value = exif.getAttribute(tag);
                if (null != value) {
                    retMap.put(tag, value);
                }
            }
            return retMap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Modified exif information
     * 
     * @param path the file path
     * @param map the modified map
     * @return false if the file could not be opened or the attributes could not be saved
     */
    public static boolean modifiedExifData(String path, HashMap<String, String> map) {
        if (null == path || null == map) {
            throw new IllegalArgumentException("You need to specified file path and insert map");
        }
        try {

            ExifInterface exif = new ExifInterface(path);
            Set<Map.Entry<String, String>> set = map.entrySet();
            Iterator<Map.Entry<String, String>> itr = set.iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> ent = itr.next();
                exif.setAttribute(ent.getKey(), ent.getValue());
            }
            // Nothing reaches the file until saveAttributes. Any failure, in opening, setting or
            // saving, is logged and returns false, so the caller knows the file is unchanged.
            exif.saveAttributes();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write exif data to " + path, e);
            return false;
        }
    }

    /**
     * Obtain exif thumbnail
     * 
     * @param path File path
     * @return Byte array of thumbnail if file exist and had thumbnail 
     *         null if file did not exist or did not have thumbnail
     */
    public static byte[] getExifThumbnail(String path) {
        if (null == path) {
            throw new IllegalArgumentException("You need to specified file path");
        }

        try {

            ExifInterface exif = new ExifInterface(path);
            // Returns what getThumbnail gives. An IOException while opening falls through to the
            // null below.
            return exif.getThumbnail();

        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Gets latitude and longitude exif information and converted into float
     * 
     * @param exifData Input exif data map
     * @return Two float value of latlng in one array, first is latitude, second is longitude
     *         null : if there's no gps information
     */
    public static float[] getLatLng(HashMap<String, String> exifData) {

        if (null == exifData) {
            throw new IllegalArgumentException("You need to specified exif information value");
        }
        float[] output = new float[2];
        // You need to check both latitude  and  longitude before you got reference information.
        String latValue = exifData.get(TAG_GPS_LATITUDE);
        String latRef = exifData.get(TAG_GPS_LATITUDE_REF);
        String lngValue = exifData.get(TAG_GPS_LONGITUDE);
        String lngRef = exifData.get(TAG_GPS_LONGITUDE_REF);
        // All four values must be present, non-empty and not a single space, otherwise the result
        // is null. A map from getExifData without GPS tags therefore gives null.
        if (latValue == null || latRef == null || lngValue == null || lngRef == null
            || EMPTY_LATLNG.equals(latValue) || EMPTY_LATLNG.equals(latRef)
            || EMPTY_LATLNG.equals(lngValue) || EMPTY_LATLNG.equals(lngRef)
            || INVALID_LATLNG.equals(latValue) || INVALID_LATLNG.equals(latRef)
            || INVALID_LATLNG.equals(lngValue) || INVALID_LATLNG.equals(lngRef)) {
            output = null;
        } else {
            // calculates latitude value
            float lat = convertRationalLatLonToFloat(latValue, latRef);
            // calculate longitude value
            float lng = convertRationalLatLonToFloat(lngValue, lngRef);
            output[0] = lat;
            output[1] = lng;
        }

        return output;
    }

    /**
     * Gets latitude and longitude exif information and converted into float
     * 
     * @param path File Path
     * @return latitude and longitude in float array, first is latitude , second is longitude
     *         null : if file did not exist or there's no gps information in this file
     */
    public static float[] getLatLng(String path) {
        if (null == path) {
            throw new IllegalArgumentException("You need to specified file path");
        }

        float[] latlng = new float[2];
        try {
            ExifInterface exif = new ExifInterface(path);
            boolean result = exif.getLatLong(latlng);
            latlng = result ? latlng : null;
        } catch (Exception e) {
            latlng = null;
        }

        return latlng;
    }

    // ---------------------------------------------------------------------------------------------
    // Exif information relative Utilites */
    // ---------------------------------------------------------------------------------------------

    /**
     * Calculates latitude and longitude from the GPS values and references in the exif data.
     * 
     * @param exifData Input exif data map
     * @return latitude and longitude in degree format, null if any GPS value or reference is missing
     */
    private static float[] calcuLat(HashMap<String, String> exifData) {
        // You need to check both latitude  and  longitude before you got reference information.
        String latValue = exifData.get(TAG_GPS_LATITUDE);
        String latRef = exifData.get(TAG_GPS_LATITUDE_REF);
        String lngValue = exifData.get(TAG_GPS_LONGITUDE);
        String lngRef = exifData.get(TAG_GPS_LONGITUDE_REF);
        // Only null values are rejected here. A blank value reaches the parser, which returns 0
        // when it cannot parse.
        float[] latlng = null;
        if (latValue != null && latRef != null && lngValue != null && lngRef != null) {
            latlng = new float[] {
                    // calculates latitude value
                    convertRationalLatLonToFloat(latValue, latRef),
                    // calculate longitude value
                    convertRationalLatLonToFloat(lngValue, lngRef)
            };
        }

        return latlng;
    }

    /**
     * Convert a latitude or longitude, which is represented as a rational,
     * into a float.
     * 
     * @param rationalString The string to convert.
     * @param ref The ref value.
     * @return A float corresponding to the string value.
     */
    public static float convertRationalLatLonToFloat(
            String rationalString, String ref) {

        // Any RuntimeException returns 0, which cannot be told apart from a real 0 coordinate.
        // This covers fewer than three parts, a missing "/", a non-numeric field, or a null string
        // or ref.
        try {
            float result = 0.0f;

            // stored as degrees, minutes and seconds rationals separated by commas
            String[] parts = rationalString.split(",");

            String[] pair;
            pair = parts[0].split("/");
            // Degrees and minutes are truncated to whole numbers, so "45/2" gives 22, not 22.5.
            // Seconds keep their fraction. A zero denominator does not throw in float arithmetic:
            // it gives Infinity or NaN instead of the 0 fallback.
            int degrees = (int) (Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim()));

            pair = parts[1].split("/");
            int minutes = (int) (Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim()));

            pair = parts[2].split("/");
            float seconds = Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim());

            // Example: "22/1,30/1,3600/100" gives 22 + 30/60 + 36/3600 = 22.51.
            result = degrees + (minutes / 60F) + (seconds / (60 * 60F));

            // The comparison is case-sensitive. Only "S" and "W" negate; every other ref, "N" and
            // "E" included, keeps the value positive. Example: ref "S" turns 22.51 into -22.51.
            if ((ref.equals("S") || ref.equals("W"))) {
                return -result;
            }

            return result;
        } catch (RuntimeException ex) {
            // if for whatever reason we can't parse the lat long then return 0
            return 0;
        }
    }

    /**
     * Get exif white balance
     * @param whitebalance the value of white balance specify in exif library
     * @return {@link ExifInterface#WHITEBALANCE_AUTO} : Auto<br>
     *         {@link ExifInterface#WHITEBALANCE_MANUAL} : Manual<br>
     *         empty string : no define of value
     */
    public static String whiteBalanceToString(int whitebalance) {
        String s = "";
        // Any value other than the two library constants returns the empty string.
        switch (whitebalance) {
        case ExifInterface.WHITEBALANCE_AUTO:
            s = "" + "Auto";
            break;
        case ExifInterface.WHITEBALANCE_MANUAL:
            s = "" + "Manual";
            break;
        }
        return s;
    }
}
