/*
 * Records usage counters in a private SharedPreferences file and sends them through HtcUPManager.
 * Login and logout calls raise a stored running total by one and send the new total. The
 * media-count call sends six counters that are already stored and then removes them. Both public
 * methods do their work on a new background thread and pass their key and value arrays to the
 * private upload method, which checks the arrays before writing.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.lib1.upm.HtcUPManager;
import com.htc.mediamanager.LOG;

public class BIHelper {

    /**
     * Writes the keys and values as one record. A null context, a null array or a caught exception
     * is only logged and the method returns, so callers never see a failure.
     */
    private static void upload(final Context context, final String[] keys, final String[] values) {

        if (context == null) {
            LOG.W("BIHelper", "[upload], input context is null");
            return;
        }

        try {
            if (keys == null || values == null) {
                return;
            }

            // Keys pair with values by index, so empty arrays or arrays of different lengths are
            // dropped without a write and without a log line.
            if (keys.length > 0 && keys.length == values.length) {
                HtcUPManager upm = HtcUPManager.getInstance(context);
                // The manager's debug logging follows the app's own debug flag and is set again on
                // every upload.
                upm.enableDebugLog(LOG.isDebug());
                upm.write(HTC_UP_MANAGER_PACKAGE_NAME, HTC_UP_MANAGER_PACKAGE_ID, null, keys, values);
                printDebugLog(keys, values);
                LOG.D("BIHelper", "[upload], wirte finished.");
            }
        } catch (Exception ex) {
            LOG.W("BIHelper", "[upload], exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Counts a login or logout. The status picks the counter, the counter is raised by one in
     * preferences, and its new total is uploaded.
     */
    public static void upload_userAccountInfo(final Context context, final int status) {

        if (context == null) {
            LOG.W("BIHelper", "[upload_userAccountInfo], input context is null");
            return;
        }

        // Only statuses 1 (login) and 3 (logout) are counted
        if (status != 1 && status != 3) {
            return;
        }

        // The preference read, the increment and the upload run on a fresh thread for each call,
        // so the caller returns at once. Exceptions on that thread are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    String key;
                    if (status == 1) {
                        key = BI_LOGIN_COUNT;
                    } else {
                        key = BI_LOGOUT_COUNT;
                    }

                    SharedPreferences s = context.getSharedPreferences(PREF_MM_BI, Context.MODE_PRIVATE);
                    // A missing counter reads as 0, so the value sent is a running total: a stored
                    // 4 becomes 5, 5 is saved, and "5" is uploaded.
                    int count = s.getInt(key, 0);
                    count += 1;
                    s.edit().putInt(key, count).apply();
                    final String[] keys = {key};
                    final String[] values = {Integer.toString(count)};
                    BIHelper.upload(context, keys, values);

                    LOG.D("BIHelper", "[upload_userAccountInfo], write finished");
                } catch (Exception ex) {
                    LOG.W("BIHelper", "[upload_userAccountInfo] : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Uploads the six media counters held in the same preference file, on a new thread. Keys that
     * were never written read as 0.
     */
    public static void upload_mediaCountInfo(final Context context) {

        if (context == null) {
            LOG.W("BIHelper", "[uploadFrom_mediaCount], input context is null");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    SharedPreferences s = context.getSharedPreferences(PREF_MM_BI, Context.MODE_PRIVATE);
                    int total_folder = s.getInt(BI_TOTAL_FOLDER, 0);
                    int total_photo = s.getInt(BI_TOTAL_PHOTO, 0);
                    int total_video = s.getInt(BI_TOTAL_VIDEO, 0);
                    int cloud_photo = s.getInt(BI_CLOUD_PHOTO, 0);
                    int cloud_video = s.getInt(BI_CLOUD_VIDEO, 0);
                    int cloud_service = s.getInt(BI_CLOUD_SERVICE, 0);

                    // Only the photo and video counts decide the upload. With all four at 0
                    // nothing is sent or cleared, even if the folder or service counts are
                    // non-zero.
                    if (total_photo + total_video + cloud_photo + cloud_video > 0) {

                        String[] keys = {BI_TOTAL_FOLDER, BI_TOTAL_PHOTO,
                                BI_TOTAL_VIDEO, BI_CLOUD_PHOTO, BI_CLOUD_VIDEO,
                                BI_CLOUD_SERVICE};

                        String[] values = {Integer.toString(total_folder),
                                Integer.toString(total_photo), Integer.toString(total_video),
                                Integer.toString(cloud_photo), Integer.toString(cloud_video),
                                Integer.toString(cloud_service)};

                        // This clears only the media counts, leaving the login and logout
                        // counters, before the upload. Counts are not restored if the upload then
                        // fails.
                        s.edit().remove(BI_TOTAL_FOLDER).remove(BI_TOTAL_PHOTO)
                                .remove(BI_TOTAL_VIDEO).remove(BI_CLOUD_PHOTO)
                                .remove(BI_CLOUD_VIDEO).remove(BI_CLOUD_SERVICE).apply();
                        BIHelper.upload(context, keys, values);

                        LOG.D("BIHelper", "[uploadFrom_mediaCount], write finished");
                    }
                } catch (Exception ex) {
                    LOG.W("BIHelper", "[uploadFrom_mediaCount], exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * When debug is on, prints each key with its value at verbose level. A key with no matching
     * value prints "null".
     */
    private static void printDebugLog(String[] keys, String[] values) {
        if (!LOG.isDebug() || keys == null) {
            return;
        }
        LOG.V("BIHelper", "=========print debug log start ====================");
        for (int i = 0; i < keys.length; i++) {
            LOG.V("BIHelper", keys[i] + ": " + ((values != null && i < values.length) ? values[i] : "null"));
        }
        LOG.V("BIHelper", "=========print debug log finished====================");
    }

    private static final String HTC_UP_MANAGER_PACKAGE_NAME = "com.htc.album";
    private static final String HTC_UP_MANAGER_PACKAGE_ID = "storage";
    /**
     * Preference file used by both public methods. The login and logout counters sit beside the
     * media counters in it.
     */
    private static final String PREF_MM_BI = "PREF_MM_BI";
    private static final String BI_LOGIN_COUNT = "login_count";
    private static final String BI_LOGOUT_COUNT = "logout_count";
    private static final String BI_TOTAL_FOLDER = "total_folder";
    private static final String BI_TOTAL_PHOTO = "total_photo";
    private static final String BI_TOTAL_VIDEO = "total_video";
    private static final String BI_CLOUD_PHOTO = "cloud_photo";
    private static final String BI_CLOUD_VIDEO = "cloud_video";
    private static final String BI_CLOUD_SERVICE = "cloud_service";
}
