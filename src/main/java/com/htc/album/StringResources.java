/*
 * Republishes the gallery's string resource ids as int constants, each field holding the R.string
 * id of the same name, so callers reach these strings through this class.
 */
package com.htc.album;

/**
 * The gallery's string ids, looked up by name.
 */
public class StringResources {
    /**
     * Each value is copied from R when the class is initialized, so a renamed or removed string
     * resource fails the build here.
     */
    public static final int gallery_intro_title_htc = R.string.gallery_intro_title_htc;
    public static final int gallery_intro_title_gallery = R.string.gallery_intro_title_gallery;
    public static final int gallery_intro_short_description = R.string.gallery_intro_short_description;
    public static final int gallery_terms_conditions = R.string.gallery_terms_conditions;
    public static final int gallery_privacy_policy = R.string.gallery_privacy_policy;
    public static final int gallery_termsconditions_statement = R.string.gallery_termsconditions_statement;
    public static final int gallery_button_no_thanks = R.string.gallery_button_no_thanks;
    public static final int gallery_button_sure = R.string.gallery_button_sure;
    public static final int menu_timeline_view = R.string.menu_timeline_view;
    public static final int timeline_events = R.string.timeline_events;
}
