// Stand-in for the HTC platform library lib2: HTC's own font scale on top of the system configuration.
// This host has no HTC font scale: the system's font scale is the one in effect.
package com.htc.lib2.configuration;

import android.content.Context;

public class HtcWrapConfiguration {
    public static boolean applyHtcFontscale(Context context) {
        return false;
    }

    public static boolean checkHtcFontscaleChanged(Context context, float fontScale) {
        return context.getResources().getConfiguration().fontScale != fontScale;
    }
    /** Whether the HTC font scale applied now differs from the one applied before. */
    public static boolean checkHtcFontscaleChanged(Context context, boolean applied) { return applyHtcFontscale(context) != applied; }
}
