package com.htc.album.TabPluginDLNA;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;

/**
 * DLNA helpers of the gallery: whether a screen was reached back from a DMC (play to TV) screen,
 * and which renderer (DMR) the DLNA service is playing on, asked through its provider.
 */
public class DLNAHelper {
    private static final String TAG = "DLNAHelper";
    private static final Uri URI_RUNNING_DMR = Uri.parse("content://dlna/dmr_func_get_current");

    /** A DMC screen goes back to its browser with "browse_mode" set. */
    public static boolean isFromDMC(Intent intent) {
        return intent != null && intent.getBooleanExtra("browse_mode", false);
    }

    /** The id of the renderer the DLNA service plays on now (null: none, or no DLNA service). */
    public static String getRunningDMR(Context context) {
        if (context == null) return null;
        try {
            return context.getContentResolver().getType(URI_RUNNING_DMR);
        } catch (Exception e) {
            Log.w(TAG, "[getRunningDMR] " + e);
            return null;
        }
    }

    public static boolean isDLNAPlaying(Context context) {
        String dmr = getRunningDMR(context);
        return dmr != null && dmr.length() > 0;
    }
}
