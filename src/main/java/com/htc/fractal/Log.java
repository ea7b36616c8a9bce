package com.htc.fractal;

/**
 * Logging of the fractal effects (and of matrix's depth preprocessing) under one tag.
 */
public class Log {
    public static final String TAG = "Fractal";

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
