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
}
