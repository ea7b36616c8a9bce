/*
 * Routes the logger's messages to logcat under one tag: setDebug switches the debug-only calls on
 * and off and decides whether throwException rethrows or logs, while e() logs in every case.
 */
package com.htc.studio.software.BDILogger;

/**
 * The logger's own logcat output. The *Debug calls print only when bl_debug is set; throwException
 * throws when bl_throwException is set and otherwise logs the error.
 */
public class Log {
    private static final String TAG = "BDILogger";
    /**
     * Volatile so that a change made by setDebug on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile boolean sDebug = false;
    private static volatile boolean sThrowException = false;

    static void setDebug(boolean debug, boolean throwException) {
        sDebug = debug;
        sThrowException = throwException;
    }

    public static void vDebug(String msg) { if (sDebug) android.util.Log.v(TAG, msg); }
    public static void dDebug(String msg) { if (sDebug) android.util.Log.d(TAG, msg); }
    public static void iDebug(String msg) { if (sDebug) android.util.Log.i(TAG, msg); }
    public static void wDebug(String msg) { if (sDebug) android.util.Log.w(TAG, msg); }
    public static void eDebug(String msg) { if (sDebug) android.util.Log.e(TAG, msg); }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }

    public static void throwException(String msg) {
        throwException(msg, new IllegalStateException(msg));
    }

    public static void throwException(String msg, RuntimeException e) {
        // When throwing is on, the given exception propagates to the caller and nothing is logged;
        // otherwise only the message is logged and the exception object is discarded.
        if (sThrowException) {
            throw e;
        }
        android.util.Log.e(TAG, msg);
    }
}
