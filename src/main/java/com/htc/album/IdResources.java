/*
 * Republishes the gallery's generated R.id view ids as constants of this class, one field per id,
 * each keeping the id's name.
 */
package com.htc.album;

/**
 * The gallery's view ids, looked up by name.
 */
public class IdResources {
    /**
     * Each field copies the value of its same-named R.id constant, so either can be passed
     * wherever a view id is expected.
     */
    public static final int footer = R.id.footer;
    public static final int page_intro_image1 = R.id.page_intro_image1;
    public static final int page_intro_title = R.id.page_intro_title;
    public static final int page_intro_title_htc = R.id.page_intro_title_htc;
    public static final int page_intro_title_gallery = R.id.page_intro_title_gallery;
    public static final int page_intro_text1 = R.id.page_intro_text1;
    public static final int page_intro_text2 = R.id.page_intro_text2;
}
