/*
 * Lazily caches four theme colors (category, light category, overlay and multiply) and a focus
 * selector drawable in static fields shared by the whole process. Each field is filled on first
 * request from a context's theme. A cached value of 0 or null means not loaded, so init, or deinit
 * which calls it, makes every getter read the theme again.
 */
package com.htc.zeroediting.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.zeroediting.R;

public class ThemeColorsUtils {

    public static final String  LOG_TAG = "ThemeColorsUtils";
    /**
     * Cached ARGB color ints, where 0 means not yet read; a theme color that really is 0 is
     * therefore read again on every call.
     */
    private static int          mCategoryColorI = 0;
    private static int          mMultiplyColorI = 0;
    private static int          mLightCategoryColorI = 0;
    private static int          mOverlayColorI = 0;
    private static Drawable     mFocusIndicator = null;

    public static void init() {
        mCategoryColorI = 0;
        mMultiplyColorI = 0;
        mLightCategoryColorI = 0;
        mOverlayColorI = 0;
        mFocusIndicator = null;
    }

    public static void deinit() {
        init();
    }

    public static Drawable getCategoryColor(Context context) {
        return new ColorDrawable(getCategoryColorI(context));
    }

    /**
     * With a null context, returns whatever is cached, which is 0 if nothing has been loaded.
     * Otherwise it loads the color once and reuses it. The light category, overlay and multiply
     * getters follow the same rule.
     */
    public static int  getCategoryColorI(Context context) {
        int currentSkinColor = mCategoryColorI;

        if (context != null) {
            if (mCategoryColorI == 0) {
                mCategoryColorI  = HtcCommonUtil.getCommonThemeColor(
                        context, R.styleable.ThemeColor_category_color);
            }

            currentSkinColor = mCategoryColorI;
        }

        return currentSkinColor;
    }

    public static int getLightCategoryColorI(Context context) {
        int currentSkinColor = mLightCategoryColorI;

        if (context != null) {
            if (mLightCategoryColorI == 0) {
                mLightCategoryColorI = HtcCommonUtil.getCommonThemeColor(
                        context, R.styleable.ThemeColor_light_category_color);
            }

            currentSkinColor = mLightCategoryColorI;
        }

        return currentSkinColor;
    }

    public static int getOverlayColorI(Context context) {
        int currentSkinColor = mOverlayColorI;

        if (context != null) {
            if (mOverlayColorI == 0) {
                mOverlayColorI = HtcCommonUtil.getCommonThemeColor(
                        context, R.styleable.ThemeColor_overlay_color);
            }

            currentSkinColor = mOverlayColorI;
        }

        return currentSkinColor;
    }

    public static Drawable getMultiplyColor(Context context) {
        return new ColorDrawable(getMultiplyColorI(context));
    }

    /**
     * Unlike getMultiplyColorI, reads the theme on every call and neither uses nor fills the
     * cache.
     */
    public static int getCurrentSkinColor(Context activity) {
        int ret = HtcCommonUtil.getCommonThemeColor(activity, R.styleable.ThemeColor_multiply_color);
        return ret;
    }

    public static int getMultiplyColorI(Context context) {
        int currentSkinColor = mMultiplyColorI;

        if (context != null) {
            if (mMultiplyColorI == 0) {
                mMultiplyColorI = HtcCommonUtil.getCommonThemeColor(context,
                        R.styleable.ThemeColor_multiply_color);
            }

            currentSkinColor = mMultiplyColorI;
        }

        return currentSkinColor;
    }

    /**
     * Reads listSelector from the grid view style once and caches the drawable. If the style is
     * missing, the result is null and the lookup is retried on the next call. context must be
     * non-null while nothing is cached.
     */
    public static Drawable getFocusColor(Context context) {
        if (mFocusIndicator == null) {
            TypedArray a = null;
            try {
                int[] attrs = new int[] {
                        android.R.attr.listSelector
                };
                a = context.obtainStyledAttributes(R.style.HtcGridView, attrs);
            } catch (Resources.NotFoundException ex) {
                Log.d(LOG_TAG, "getFocusOverlay init fail");
            }

            if (a != null) {
                mFocusIndicator = a.getDrawable(0);
                a.recycle();
            }
        }

        return mFocusIndicator;
    }
}
