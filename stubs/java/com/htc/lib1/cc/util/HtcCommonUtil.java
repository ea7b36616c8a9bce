// Stand-in for the HTC Common Controls library (lib1.cc): theme colours, textures and theme-change observers.
// This host has one fixed theme: every theme colour is the same blue, every texture a plain colour.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class HtcCommonUtil {
    public static final int THEME_COLOR = 0xFF0086CB;
    public static final int THEME_TEXTURE_COLOR = 0xFF303030;

    public interface ThemeChangeObserver {
        void onThemeChange(int type);
    }

    private static final List<Object[]> sObservers = new ArrayList<>();

    public static void initTheme(Context context, int category) {
    }

    public static int getHtcThemeId(Context context, int category) {
        return android.R.style.Theme_DeviceDefault;
    }

    public static int getCommonThemeColor(Context context, int styleableIndex) {
        return THEME_COLOR;
    }

    public static Drawable getCommonThemeTexture(Context context, int styleableIndex) {
        return new ColorDrawable(THEME_TEXTURE_COLOR);
    }

    public static synchronized void registerThemeChangeObserver(Context context, int type, ThemeChangeObserver observer) {
        sObservers.add(new Object[] {type, observer});
    }

    public static synchronized void unregisterThemeChangeObserver(int type, ThemeChangeObserver observer) {
        sObservers.removeIf(o -> (Integer) o[0] == type && o[1] == observer);
    }

    /** Tells the observers registered for this type that the theme changed. */
    public static void notifyChange(Context context, int type) {
        List<Object[]> copy;
        synchronized (HtcCommonUtil.class) {
            copy = new ArrayList<>(sObservers);
        }
        for (Object[] o : copy) {
            if ((Integer) o[0] == type) ((ThemeChangeObserver) o[1]).onThemeChange(type);
        }
    }

    public static void updateCommonResConfiguration(Context context) {
    }
}
