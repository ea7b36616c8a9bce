package com.htc.mediamanager;

import android.util.Log;

/**
 * The media manager's log: each level hands on to android.util.Log under one common tag prefix.
 */
public class LOG {
    private static final String PREFIX = "MediaManager.";

    public static boolean isDebug() {
        return Log.isLoggable("MediaManager", Log.DEBUG);
    }

    public static void V(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    public static void D(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void W(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void W(String tag, String msg, Throwable t) {
        Log.w(PREFIX + tag, msg, t);
    }

    public static void E(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void E(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }

    /** The caller's file and line, for a log line that tells where it was written. */
    public static String getLineInfo() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 2) {
            return "";
        }
        return trace[1].getFileName() + ":" + trace[1].getLineNumber();
    }
}
