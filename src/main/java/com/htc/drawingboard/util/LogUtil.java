/*
 * Logging helpers that write under one "DrawingBoard" tag; info messages appear only when the
 * debug flag read at class load is set, while debug, warning and error messages always appear.
 */
package com.htc.drawingboard.util;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public class LogUtil {
    public static final String TAG = "DrawingBoard";
    private static final boolean localLOGV = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

    public static void i(String msg) {
        if (localLOGV)
            Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
