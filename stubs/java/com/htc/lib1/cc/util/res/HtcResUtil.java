// Stand-in for the HTC platform library lib1.cc.util.res.
package com.htc.lib1.cc.util.res;

import android.content.Context;

public class HtcResUtil {
    /** True for locales whose UI shows labels in capitals; none of the host's are. */
    public static boolean isInAllCapsLocale(Context context) {
        return false;
    }

    /** The text in capitals where the locale shows labels so; else unchanged. */
    public static String toUpperCase(Context context, String text) {
        return text != null && isInAllCapsLocale(context) ? text.toUpperCase(context.getResources().getConfiguration().getLocales().get(0)) : text;
    }
}
