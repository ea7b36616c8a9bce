/*
 * Static lookups of the current common theme's colors and textures. Each method passes one
 * styleable attribute to HtcCommonUtil and returns the color int or Drawable it gives back.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.htc.lib1.cc.util.HtcCommonUtil;

/**
 * Wrapper for theme colors and textures from HtcCommonUtil
 *
 */
public class CustSkinnable {
    public static int getColor_Theme(Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_category_color);
    }

    /**
     * BaseActivity uses this color for the status-bar strip and the landscape action bar, and as
     * the fallback when no texture exists.
     */
    public static int getColor_Multiply(Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_multiply_color);
    }

    public static int getColor_Overlay(Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_overlay_color);
    }

    public static int getColor_Tabfont(Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_dark_primaryfont_color);
    }

    public static int getColor_Disable(Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_dark_primaryfont_disable_color);
    }

    /**
     * May return null, and BaseActivity then falls back to the multiply color.
     */
    public static Drawable getTextureForStatusBar(Context context) {
        return HtcCommonUtil.getCommonThemeTexture(context, R.styleable.CommonTexture_android_windowBackground);
    }

    /**
     * Used only in portrait, with the same null fallback to the multiply color.
     */
    public static Drawable getTextureForActionBar(Context context) {
        return HtcCommonUtil.getCommonThemeTexture(context, R.styleable.CommonTexture_android_headerBackground);
    }
}
