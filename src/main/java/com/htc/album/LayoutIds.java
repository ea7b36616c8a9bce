package com.htc.album;

/**
 * The gallery's layout ids, looked up by name.
 */
public class LayoutIds {
    public static final int specific_gallery_intro = R.layout.specific_gallery_intro;
}
