package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.htc.lib1.cc.util.HtcCommonUtil;

import java.util.Locale;

/**
 * Theme and font-scale handling of the gallery's activities.
 */
public class HtcConfigurationHelper {
    public static final int THEME_CATEGORY_DEFAULT = 0;
    public static final int THEME_CATEGORY_CAR_MODE = 1;

    /** Applies the HTC theme of the category before the window is built. */
    public static void setTheme(Activity activity, int category) {
        if (activity == null) return;
        HtcCommonUtil.initTheme(activity, category);
        int themeId = HtcCommonUtil.getHtcThemeId(activity, category);
        if (themeId != 0) {
            activity.setTheme(themeId);
        }
    }

    /** The HTC theme of the category now (0: none). */
    public static int getThemeId(Context context, int category) {
        return context == null ? 0 : HtcCommonUtil.getHtcThemeId(context, category);
    }

    /** Whether the theme of the category is no longer the one an activity was built with. */
    public static boolean checkHtcThemeChanged(Context context, int category, int themeId) {
        return context != null && getThemeId(context, category) != themeId;
    }

    /** The font scale in effect now. */
    public static float updateHtcFontScale(Context context) {
        return context == null ? 1f : context.getResources().getConfiguration().fontScale;
    }

    public static boolean checkHtcFontScaleChanged(Context context, float fontScale) {
        return context != null && updateHtcFontScale(context) != fontScale;
    }

    /** Recreates the activity once the current message is done, so it picks up the change. */
    public static void postHtcChangedAction(final Activity activity) {
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) activity.recreate();
            }
        });
    }

    public static String toUpperCase(Context context, String text) {
        if (text == null) return null;
        Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().locale;
        return text.toUpperCase(locale);
    }
}
