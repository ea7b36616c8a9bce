package com.htc.visual_search;

/** The drawable resources under the short name the visual search code uses; the values are R's. */
public final class c {
    public static final int common_app_bkg = R.drawable.common_app_bkg;
    public static final int common_photo_frame = R.drawable.common_photo_frame;
    public static final int icon_default_warning_l = R.drawable.icon_default_warning_l;
    public static final int icon_default_warning_light = R.drawable.icon_default_warning_light;
    public static final int icon_indicator_burst_shot_l = R.drawable.icon_indicator_burst_shot_l;
    public static final int icon_indicator_panorama_plus_l = R.drawable.icon_indicator_panorama_plus_l;
    public static final int icon_indicator_zoe_l = R.drawable.icon_indicator_zoe_l;
}
