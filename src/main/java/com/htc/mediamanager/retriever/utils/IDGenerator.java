/*
 * Derives IDs of two kinds. Bucket IDs come from the hash of a case-folded path. Time-based IDs
 * come from the Android ID, a two-hour time window and a counter, hashed and formatted as signed
 * 11-character strings.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.provider.Settings;

import com.htc.mediamanager.LOG;

import java.util.Calendar;
import java.util.HashSet;

public class IDGenerator {

    public static String getAndroidId() {
        return mAndroidId;
    }

    /**
     * Stays null until setAndroidId runs. getAndroidId and genTimebaseID read it without loading
     * it themselves.
     */
    private static String mAndroidId = null;

    /** Reads the device's Android ID, which genTimebaseID puts in front of every time-based ID. */
    public static void setAndroidId(Context context) {
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns -1 for null. Otherwise one trailing slash is dropped and the path is lower-cased, so
     * "/DCIM/Camera/" and "/dcim/camera" give the same ID, which is the int hash widened to long.
     */
    public static long genBucketID(String absPath) {
        long genID = -1;
        if (absPath != null) {
            if (absPath.endsWith("/")) {
                absPath = absPath.substring(0, absPath.length() - 1);
            }
            absPath = absPath.toLowerCase();
            genID = absPath.hashCode();

        }
        return genID;
    }

    /**
     * Tries postfix 100, then 101 and so on, until the formatted hash is not in existIDSet. A null
     * set accepts the first try.
     */
    public static final String genTimebaseID(HashSet<String> existIDSet, long eventSortDate) {
        String timebaseID = null;
        String eventID_min = genIDByTime(eventSortDate);
        int postfix = 100;

        while (true) {
            boolean chkUnique = true;

            timebaseID = getAndroidId() + eventID_min + String.valueOf(postfix);
            timebaseID = genFormattedID(String.valueOf(timebaseID.hashCode()));

            if ((existIDSet != null) && (existIDSet.contains(timebaseID))) {
                chkUnique = false;
            }

            if (chkUnique) {
                LOG.D("IDGenerator", "[genTimebaseID] : final time base ID = " + timebaseID);
                break;
            }

            ++postfix;
        }

        return timebaseID;
    }

    /**
     * Numeric strings that are not 11 characters long are padded to a signed, zero-filled width of
     * 11, so "12345" becomes "+0000012345" and "-42" becomes "-0000000042". Input of 11 characters
     * is returned unchanged, and non-numeric or out-of-range input gives null.
     */
    public static final String genFormattedID(String id) {
        String formatID = null;
        if (id == null) {
            return null;
        }
        try {
            if (id.length() != 11) {
                int tmp = Integer.parseInt(id);
                formatID = String.format("%1$+011d", tmp);
                if (formatID.length() != 11) {
                    LOG.W("IDGenerator", "[getFormattedID] format gen fail. stringId = " + id
                            + ", format = " + formatID);
                    formatID = null;
                }
            } else {
                formatID = id;
            }
        } catch (Exception ex) {
            LOG.W("IDGenerator", "[getFormattedID] : " + ex.getMessage());
            ex.printStackTrace();
            formatID = null;
        }
        return formatID;
    }

    /**
     * Labels the two-hour window holding the time by its end hour. An even hour adds 2 and an odd
     * hour adds 1, so 12:xx and 13:xx both give hour 14, and 23:xx rolls over to hour 0 of the
     * next day.
     */
    public static final String genIDByTime(long time) {
        String timebaseID = null;
        final int IntervalTime = 2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.add(Calendar.HOUR_OF_DAY, (hourofday % IntervalTime == 0) ? IntervalTime : IntervalTime - 1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        String strMonth = ((month < 10) ? "0" : "");
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        // Only the month gets a leading zero. Year, day and hour are appended as plain numbers.
        timebaseID = String.valueOf(year) + strMonth + String.valueOf(month) + String.valueOf(day)
                + String.valueOf(hourofday);
        return timebaseID;
    }

    /**
     * Returns, as decimal text, the bucket ID of the path that DeviceStorageManager reports for
     * external storage.
     */
    public static String getExternalRootBucketId(){
        return Long.toString(genBucketID(DeviceStorageManager.getExternalStoragePath()));
    }
}
