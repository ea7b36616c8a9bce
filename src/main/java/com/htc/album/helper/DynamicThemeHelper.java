/*
 * Loads theme colors and background textures from the caller's context on first request and keeps
 * them in static fields, so every caller in the process gets the same values until reset clears
 * them. Each public getter checks its field, fills it through getColor or getTexture when it is
 * empty, and returns it. The action bar getters add a plain multiply-color drawable as a fallback.
 */
package com.htc.album.helper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.util.HtcCommonUtil;

public class DynamicThemeHelper {
    static final String TAG = "DynamicThemeHelper";

    /**
     * A stored 0 means not loaded yet, so a theme color that really is 0 is looked up again on
     * every call.
     */
    private static int mColorCategoryLight = 0;
    private static int mColorCategory = 0;
    private static int mColorMultiply = 0;
    private static int mColorOverlay = 0;
    private static int mColorTextSelection = 0;

    /**
     * A cached drawable is returned to every caller as the same instance.
     */
    private static Drawable mTextureActionBarBackground = null;
    private static Drawable mTextureStatusBarBackground = null;
    private static Drawable mTextureTabBarBackground = null;

    /**
     * Clears all eight caches so the next getter call reads from the theme again; nothing else in
     * this class refreshes them.
     */
    public static void reset() {
        mColorCategoryLight = 0;
        mColorCategory = 0;
        mColorMultiply = 0;
        mColorOverlay = 0;
        mColorTextSelection = 0;

        mTextureActionBarBackground = null;
        mTextureStatusBarBackground = null;
        mTextureTabBarBackground = null;
    }

    public static int getColorForLightCategory(Context context) {
        if (mColorCategoryLight == 0) {
            mColorCategoryLight = getColor(context, R.styleable.ThemeColor_light_category_color);
        }
        return mColorCategoryLight;
    }

    public static int getColorForNormalCategory(Context context) {
        if (mColorCategory == 0) {
            mColorCategory = getColor(context, R.styleable.ThemeColor_category_color);
        }
        return mColorCategory;
    }

    public static int getColorForMultiply(Context context) {
        if (mColorMultiply == 0) {
            mColorMultiply = getColor(context, R.styleable.ThemeColor_multiply_color);
        }
        return mColorMultiply;
    }

    public static int getColorForOverlay(Context context) {
        if (mColorOverlay == 0) {
            mColorOverlay = getColor(context, R.styleable.ThemeColor_overlay_color);
        }
        return mColorOverlay;
    }

    public static int getColorForTextSelection(Context context) {
        if (mColorTextSelection == 0) {
            mColorTextSelection = getColor(context, R.styleable.ThemeColor_text_selection_color);
        }
        return mColorTextSelection;
    }

    /**
     * Reads a theme color only from a ContextThemeWrapper, which an Activity is. A null or other
     * context is logged and yields 0, which the getters treat as not loaded.
     */
    private static int getColor(Context context, int style) {
        int color = 0;
        if (context != null && context instanceof ContextThemeWrapper) {
            color = HtcCommonUtil.getCommonThemeColor(context, style);
        } else {
            Log.d2(TAG, "[HTCAlbum][" + TAG + "][getColor]: Invalid context: "
                            , (context == null) ? "Null" : "Not ContextThemeWrapper"
                            , ", style: " + style);
        }
        return color;
    }

    public static Drawable getTextureForActionBarBackground(Context context) {
        if (mTextureActionBarBackground == null) {
            mTextureActionBarBackground = getTexture(context, R.styleable.CommonTexture_android_headerBackground);
        }
        return mTextureActionBarBackground;
    }

    /**
     * Prefers the cached header texture and falls back to a ColorDrawable of the multiply color
     * when the theme has none; a null context returns null without touching the caches.
     */
    public static Drawable getPortraitTextureForActionBarBackground(Context context){
        if(context==null){
            Log.w(TAG, "[getPortraitTextureForActionBarBackground]context is null ");
            return null;
        }
        Drawable portraitTexture = getTextureForActionBarBackground(context);
        if(portraitTexture == null){
            portraitTexture = new ColorDrawable(DynamicThemeHelper.getColorForMultiply(context));
        }
        return portraitTexture;
    }

    /**
     * Always builds a new ColorDrawable of the multiply color rather than using a theme texture.
     */
    public static Drawable getLandscapeTextureForActionBarBackground(Context context){
        if(context==null){
            Log.w(TAG, "[getLandscapeTextureForActionBarBackground]context is null ");
            return null;
        }
        Drawable landscapeTexture = new ColorDrawable(DynamicThemeHelper.getColorForMultiply(context));
        return landscapeTexture;
    }

    public static Drawable getTextureForStatusBarBackground(Context context) {
        if (mTextureStatusBarBackground == null) {
            mTextureStatusBarBackground = getTexture(context, R.styleable.CommonTexture_android_windowBackground);
        }
        return mTextureStatusBarBackground;
    }

    /**
     * One cache serves both flag values: the first call's isHeaderTab picks the header or panel
     * background, and later calls get that same drawable whatever they pass, until reset.
     */
    public static Drawable getTextureForTabBarBackground(Context context, boolean isHeaderTab) {
        if (mTextureTabBarBackground == null) {
            if (isHeaderTab) {
                mTextureTabBarBackground = getTexture(context, R.styleable.CommonTexture_android_headerBackground);
            } else {
                mTextureTabBarBackground = getTexture(context, R.styleable.CommonTexture_android_panelBackground);
            }
        }
        return mTextureTabBarBackground;
    }

    /**
     * Follows the same context rule as getColor; a failure returns null, which leaves the texture
     * field empty so the next call tries again.
     */
    private static Drawable getTexture(Context context, int style) {
        Drawable texture = null;
        if (context != null && context instanceof ContextThemeWrapper) {
            texture = HtcCommonUtil.getCommonThemeTexture(context, style);
        } else {
            Log.d2(TAG, "[HTCAlbum][" + TAG + "][getTexture]: Invalid context: "
                            , (context == null) ? "Null" : "Not ContextThemeWrapper"
                            , ", style: " + style);
        }
        return texture;
    }
}
