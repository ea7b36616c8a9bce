/*
 * Both helpers call Log.e, so every message is logged at error priority.
 */
package com.htc.duallensservice.utils;

import android.util.Log;

public class DualLog {
    public static void e(String tag, String string) {
        Log.e(tag, string);
    }

    public static void ce(String tag, String string) {
        Log.e(tag, string);
    }
}
