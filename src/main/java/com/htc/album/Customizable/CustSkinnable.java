package com.htc.album.Customizable;

import com.htc.album.R;

/**
 * Skin resources of the gallery that a theme may swap.
 */
public class CustSkinnable {
    /** The full-width background of a bottom bar or list. */
    public static int getDrawable_App_Background_Down_Full() {
        return R.drawable.gallery_app_background_down_full;
    }

    /** The frame drawn around a photo thumbnail. */
    public static int getDrawable_CommonPhotoFrame() {
        return R.drawable.common_photo_frame;
    }

    /** The play mark over a video thumbnail. */
    public static int getDrawable_CommonMediaPlay() {
        return R.drawable.common_media_play_small;
    }

    /** Icons of the action bar and footer on a dark bar, at rest. */
    public static int getDrawable_Share_Dark_Rest() {
        return R.drawable.icon_btn_share_dark;
    }

    public static int getDrawable_Search_Dark_Rest() {
        return R.drawable.icon_btn_search_dark;
    }

    public static int getDrawable_Camera_Dark_Rest() {
        return R.drawable.icon_btn_camera_dark;
    }

    public static int getDrawable_Delete_Dark_Rest() {
        return R.drawable.icon_btn_delete_dark;
    }

    public static int getDrawable_Info_Dark_Rest() {
        return R.drawable.icon_btn_info_dark;
    }

    public static int getDrawable_Save_Dark_Rest() {
        return R.drawable.icon_btn_save_dark;
    }

    /** The background of the left button of a two-button group. */
    public static int getDrawable_GalleryBtnLeft() {
        return R.drawable.common_gallery_btn_left;
    }
}
