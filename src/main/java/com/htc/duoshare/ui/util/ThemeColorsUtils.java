/*
 * Holds a theme id and cached theme drawables and colour in static fields. init records the id and
 * resets each cached value to null or 0.
 */
package com.htc.duoshare.ui.util;

import android.graphics.drawable.Drawable;

public class ThemeColorsUtils {
    private static Drawable mCategoryColor = null;
    private static int mCategoryColorI = 0;
    private static Drawable mOverlayColor = null;
    private static Drawable mFocusIndicator = null;
    private static int mThemeId = 0;

    public static void init(int themeId) {
        mThemeId = themeId;
        mCategoryColorI = 0;
        mCategoryColor = null;
        mOverlayColor = null;
        mFocusIndicator = null;
    }
}
