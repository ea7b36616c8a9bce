/*
 * Static lookups that return drawable resource ids from Drawables for thumbnail overlays and
 * indicators. Each method only returns its constant and changes no state, and no two methods
 * return the same drawable, so each indicator a caller picks maps to one image.
 */
package com.htc.sunny2.widget2d.gridview;

import com.htc.album.Drawables;

public class ResForThumbnail {
    private static String LOG_TAG;

    static {
        LOG_TAG = "ResForThumbnail";
    }

    public static int commonFeed() {
        return Drawables.common_feed_gradient;
    }

    /**
     * The feed variants return the _l drawables, while the plain corrupt indicators below return
     * the _light ones, so the same corrupt state gets a different image depending on which method
     * the caller picks.
     */
    public static int indicatorCorruptImageLargeForFeed() {
        return Drawables.icon_default_warning_l;
    }

    public static int indicatorCorruptVideoLargeForFeed() {
        return Drawables.icon_default_video_corrupt_l;
    }

    public static int indicatorCorruptImage() {
        return Drawables.icon_default_warning_light;
    }

    public static int indicatorCorruptVideo() {
        return Drawables.icon_default_video_corrupt_light;
    }

    public static int indicatorCorruptDrm() {
        return Drawables.icon_default_drm_light;
    }

    public static int indicatorPlayableSmall() {
        return Drawables.common_media_play_small;
    }

    public static int indicatorGridDelete() {
        return Drawables.common_gridview_delete;
    }

    /**
     * indicatorDrm and indicatorCorruptDrm return different drawables, so a DRM item and a corrupt
     * DRM item show different images.
     */
    public static int indicatorDrm() {
        return Drawables.icon_indicator_drm_l;
    }

    public static int indicatorPickVideo() {
        return Drawables.icon_indicator_video_l;
    }

    /**
     * Badges for capture types all come from icon_indicator_*_l drawables.
     */
    public static int indicatorPlayableGif() {
        return Drawables.icon_indicator_gif_mode_l;
    }

    public static int indicatorBurstShot() {
        return Drawables.icon_indicator_burst_shot_l;
    }

    public static int indicatorSlowMotion() {
        return Drawables.icon_indicator_slow_motion_l;
    }

    public static int indicatorZoe() {
        return Drawables.icon_indicator_zoe_l;
    }

    public static int indicatorPanoramaPlus() {
        return Drawables.icon_indicator_panorama_plus_l;
    }

    public static int indicatorSetAsBestShotCover() {
        return Drawables.icon_indicator_set_as_cover_l;
    }

    /**
     * The two album indicators use _s drawables, unlike the _l badges above.
     */
    public static int indicatorVirtualAlbum() {
        return Drawables.icon_indicator_virtual_album_s;
    }

    public static int indicatorServiceTagAlbum() {
        return Drawables.icon_indicator_cloud_link_dark_s;
    }

    public static int indicator3DMacro() {
        return Drawables.icon_indicator_3d_macro_l;
    }
}
