package com.htc.album.AlbumCommon;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the gallery's layouts, computed from the display and the dimension resources.
 */
public class LayoutConstants {

    /** A dimension rounded down to an even number of pixels, so halves stay whole. */
    public static int getAdjustedEvenDimen(Context context, int dimenResId) {
        if (context == null) return 0;
        int px = context.getResources().getDimensionPixelSize(dimenResId);
        return px - (px % 2);
    }

    /** The display's height in pixels in the current orientation. */
    public static int getScreenDisplayHeight(Context context) {
        if (context == null) return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** The common margins M1, M4 and M6 of the gallery's layouts. */
    public static int getDimenM1(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_M1);
    }

    public static int getDimenM4(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_M4);
    }

    public static int getDimenM6(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_M6x2) / 2;
    }

    /** The spacing between grid items (S1). */
    public static int getCommonGridSpacing(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_common_grid_spacing);
    }

    /** The height of a list's section separator. */
    public static int getSeparatorHeight(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_separator_height);
    }

    /** The height of the footer bar in portrait. */
    public static int getHtcFooterHeightPort(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_footer_height_port);
    }

    /** The width of a button on a thumbnail's Zoe bar (mute, edit). */
    public static int getThumbnailZeroButtonWidth(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_thumbnail_zero_button_width);
    }

    /** The side of the full screen's content-type indicator (continuous shot, Zoe ...). */
    public static int getContinuousShotIndicatorWidth(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_indicator_width);
    }

    /** The Zoe frames strip: its margins, the padding round a frame, the divider above it and a frame's side. */
    public static int getContinuousShotVerticalMargin(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_vertical_margin);
    }

    public static int getContinuousShotHorizontalMargin(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_horizontal_margin);
    }

    public static int getContinuousShotPadding(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_padding);
    }

    public static int getContinuousShotTopDivider(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_top_divider);
    }

    public static int getContinuousShotDimensionGrid(Context context) {
        return context == null ? 0 : context.getResources().getDimensionPixelSize(com.htc.album.R.dimen.gallery_continuous_shot_dimension_grid);
    }

    /** How many screens of items the grid's cache keeps decoded. */
    public static final int GRIDVIEW_CACHE_PAGE_SIZE = 3;
    /** Pages (screenfuls of rows) the timeline's cache decodes ahead. */
    public static final int TIMELINE_CACHE_PAGE_SIZE = 3;

    /** The configuration the activity shows in now. */
    public static android.content.res.Configuration getConfig(android.app.Activity activity) {
        return activity == null ? null : activity.getResources().getConfiguration();
    }

    /** The columns of a thumbnail grid: 3 in portrait, 5 in landscape. */
    public static int getGridViewNumColumns(android.content.res.Configuration config) {
        return config != null && config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
    }

    /** The columns of the car-mode grid (large cells): 2 in portrait, 3 in landscape. */
    public static int getCarGridViewNumColumns(android.content.res.Configuration config) {
        return config != null && config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /** The square cells of the car-mode grid one screen shows, the row cut by its bottom edge included. */
    public static int getOnScreenCarGridItemSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int columns = getCarGridViewNumColumns(context.getResources().getConfiguration());
        return columns * (dm.heightPixels * columns / Math.max(1, dm.widthPixels) + 1);
    }

    /** The columns of the timeline's feed (large items): 2 in portrait, 3 in landscape. */
    public static int getFeedViewNumColumns(android.content.res.Configuration config) {
        return config != null && config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /** The feed items a screen shows at most. */
    public static int getFeedOnScreenItemSize() {
        return 8;
    }

    /** The height of a feed row's sticky header to its width. */
    public static float getTimelineFeedHeightRatio() {
        return 1.0f;
    }

    /** The thumbnails a grid shows on one screen at most. */
    public static int getThumbnailOnScreenItemSize() {
        return 20;
    }

    /** Whether the display's shorter side has 1080 pixels or more (full HD or higher). */
    public static boolean isFULLHDOrHigher(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) >= 1080;
    }
}
