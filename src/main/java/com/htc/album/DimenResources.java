package com.htc.album;

/**
 * The gallery's dimension ids, looked up by name.
 */
public class DimenResources {
    public static final int gallery_M2x3 = R.dimen.gallery_M2x3;
    public static final int gallery_nonhtc_intro_main_icon_top_margin = R.dimen.gallery_nonhtc_intro_main_icon_top_margin;
    public static final int gallery_nonhtc_intro_main_icon_bot_margin = R.dimen.gallery_nonhtc_intro_main_icon_bot_margin;
}
