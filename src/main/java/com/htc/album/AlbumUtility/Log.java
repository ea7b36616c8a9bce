package com.htc.album.AlbumUtility;

/**
 * The gallery's log helper: hands on to android.util.Log. The *2 forms join their parts into one
 * message only when the line is written; sd logs a message that may hold private data (debug only).
 */
public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static int sd(String tag, String msg) {
        return android.util.Log.isLoggable(tag, android.util.Log.DEBUG) ? android.util.Log.d(tag, msg) : 0;
    }

    public static int d2(String tag, Object... parts) {
        return android.util.Log.d(tag, join(parts));
    }

    public static int w2(String tag, Object... parts) {
        return android.util.Log.w(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
