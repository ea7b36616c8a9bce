package com.htc.photoenhancer.utility;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen classes the editor lays out for. */
public class DisplayUtil {
    /** An 854 x 480 (FWVGA) screen. */
    public static boolean isFWVGA(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return Math.max(m.widthPixels, m.heightPixels) == 854 && Math.min(m.widthPixels, m.heightPixels) == 480;
    }

    /** A screen larger than qHD (960 x 540). */
    public static boolean isAboveQHD(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return Math.max(m.widthPixels, m.heightPixels) > 960 && Math.min(m.widthPixels, m.heightPixels) > 540;
    }
}
