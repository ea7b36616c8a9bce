package com.htc.album.Customizable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Theme values the gallery reads from the current theme, cached until the theme changes.
 */
public class CustHtcStyleable {
    private static int sActionBarSize = -1;

    /** The action bar height of the theme, or def when the theme has none. */
    public static int getIntegerActionBarSize(Context context, int def) {
        if (sActionBarSize < 0 && context != null) {
            TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            sActionBarSize = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }
        return sActionBarSize < 0 ? def : sActionBarSize;
    }

    public static void resetAllThemeColors() {
        sActionBarSize = -1;
    }

    private static Drawable selector(Context context) {
        if (context == null) return null;
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listChoiceBackgroundIndicator });
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }

    public static Drawable getDrawableListViewSelectorLight(Context context) {
        return selector(context);
    }

    public static Drawable getDrawableGridViewSelector(Context context) {
        return selector(context);
    }
}
