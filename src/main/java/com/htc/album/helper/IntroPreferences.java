package com.htc.album.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has accepted the gallery's terms (the first-run intro on a device not made by
 * HTC), kept in the app's preferences.
 */
public class IntroPreferences {
    private static final String PREFS = "gallery_intro";
    private static final String KEY_TERMS_ACCEPTED = "terms_accepted";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isTermsAccepted(Context context) {
        return context != null && prefs(context).getBoolean(KEY_TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context context, boolean accepted) {
        if (context != null) {
            prefs(context).edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply();
        }
    }
}
