/*
 * Gives each thumbnail-overlay drawable a named constant equal to its resource id, so other code
 * can refer to the overlays through these fields; the class holds no logic.
 */
package com.htc.album;

/**
 * The gallery's drawable ids of the thumbnail overlays, looked up by name.
 */
public class Drawables {
    /**
     * Overlays for the feed and for grid editing: a gradient and a delete mark, plus the small
     * play mark.
     */
    public static final int common_feed_gradient = R.drawable.common_feed_gradient;
    public static final int common_gridview_delete = R.drawable.common_gridview_delete;
    public static final int common_media_play_small = R.drawable.common_media_play_small;
    /**
     * Placeholders named icon_default_; video_corrupt and warning each come as an _l and a _light
     * variant, while drm has only the light one.
     */
    public static final int icon_default_drm_light = R.drawable.icon_default_drm_light;
    public static final int icon_default_video_corrupt_l = R.drawable.icon_default_video_corrupt_l;
    public static final int icon_default_video_corrupt_light = R.drawable.icon_default_video_corrupt_light;
    public static final int icon_default_warning_l = R.drawable.icon_default_warning_l;
    public static final int icon_default_warning_light = R.drawable.icon_default_warning_light;
    /**
     * Indicator marks, one per kind of item; most end in _l, while cloud_link and virtual_album
     * end in _s.
     */
    public static final int icon_indicator_3d_macro_l = R.drawable.icon_indicator_3d_macro_l;
    public static final int icon_indicator_burst_shot_l = R.drawable.icon_indicator_burst_shot_l;
    public static final int icon_indicator_cloud_link_dark_s = R.drawable.icon_indicator_cloud_link_dark_s;
    public static final int icon_indicator_drm_l = R.drawable.icon_indicator_drm_l;
    public static final int icon_indicator_gif_mode_l = R.drawable.icon_indicator_gif_mode_l;
    public static final int icon_indicator_panorama_plus_l = R.drawable.icon_indicator_panorama_plus_l;
    public static final int icon_indicator_set_as_cover_l = R.drawable.icon_indicator_set_as_cover_l;
    public static final int icon_indicator_slow_motion_l = R.drawable.icon_indicator_slow_motion_l;
    public static final int icon_indicator_video_l = R.drawable.icon_indicator_video_l;
    public static final int icon_indicator_virtual_album_s = R.drawable.icon_indicator_virtual_album_s;
    public static final int icon_indicator_zoe_l = R.drawable.icon_indicator_zoe_l;
}
