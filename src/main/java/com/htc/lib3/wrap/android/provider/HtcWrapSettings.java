package com.htc.lib3.wrap.android.provider;

import android.util.Log;

/**
 * Holds the log tag and the helpers that the nested settings wrappers share.
 */
public final class HtcWrapSettings extends a {


    // ------------------------------------------------------------------------
    // constant value
    // ------------------------------------------------------------------------

    static final String TAG = "HtcWrapSettings";

    // ------------------------------------------------------------------------
    // other methods
    // ------------------------------------------------------------------------

    /**
     * Concatenate two String arrays
     *
     * @param first
     *            The first array
     * @param last
     *            The last array
     * @return The new array
     */
    static String[] concat(String[] first, String[] last) {
        // The result holds the first array's elements and then the last array's, with duplicates
        // kept. For example, {"a"} and {"b","c"} give {"a","b","c"}. Neither argument may be null.
        String[] result = new String[first.length + last.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(last, 0, result, first.length, last.length);
        return result;
    }

    /**
     * Logs at debug level under TAG.
     */
    static void log(String msg) {
        Log.d(TAG, msg);
    }
}
