package com.htc.album.helper;

import android.content.Context;

/**
 * Notes the first uses that the gallery's introduction pages follow up on: the feature used
 * (0 share, 1 edit) and how it was reached, kept in the intro preferences.
 */
public class GalleryIntroduceHelper {
    private static final String PREFS = "gallery_intro";
    static final String KEY_PREFIX = "intro_feature_";

    public static void prepareGalleryIntro(Context context, int feature, int value) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PREFIX + feature, value).apply();
    }
}
