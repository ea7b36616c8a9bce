package com.htc.duallensservice.log;

import android.util.Log;

/**
 * Log of the AutoK dual-lens service and engine: d and info log at debug and info level, w and
 * warn at warning level, under the given tag.
 */
public class AutoKLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
