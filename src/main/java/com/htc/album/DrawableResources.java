package com.htc.album;

/**
 * The gallery's drawable ids, looked up by name.
 */
public class DrawableResources {
    public static final int automotive_icon_category_photo = R.drawable.automotive_icon_category_photo;
}
