/*
 * Republishes the gallery's style resource ids as int constants, each field holding the R.style id
 * of the same name.
 */
package com.htc.album;

/**
 * The gallery's style ids, looked up by name.
 */
public class StyleResources {
    /**
     * Field names match their R.style entries exactly, so renaming a style means renaming its
     * field here too.
     */
    public static final int gallery_Theme_Override_NoFakeScreen_NoWindBackground = R.style.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
    public static final int gallery_Theme_Override_cubicRotate_for_A = R.style.gallery_Theme_Override_cubicRotate_for_A;
    public static final int gallery_02 = R.style.gallery_02;
    public static final int gallery_03 = R.style.gallery_03;
    public static final int list_secondary_m = R.style.list_secondary_m;
    public static final int darklist_secondary_s = R.style.darklist_secondary_s;
}
