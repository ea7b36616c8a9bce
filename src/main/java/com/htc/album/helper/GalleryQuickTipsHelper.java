package com.htc.album.helper;

import android.content.Context;

/**
 * Which quick tips (one-time hints) the user still gets: a tip shows until the user dismisses it.
 */
public class GalleryQuickTipsHelper {
    public static final String COMPNAME_TIPS_4_PINCH = "tips_pinch";
    private static final String PREFS = "gallery_quick_tips";

    public static boolean shouldDisplayQuickTips(Context context, String tip) {
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(tip, true);
    }

    public static void disableQuickTips(Context context, String tip) {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(tip, false).apply();
        }
    }
}
