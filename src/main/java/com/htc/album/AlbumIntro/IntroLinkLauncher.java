package com.htc.album.AlbumIntro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

/**
 * Opens the intro's links (terms and conditions, privacy policy) in a browser.
 */
public class IntroLinkLauncher {
    private static final String TAG = "IntroLinkLauncher";

    public static void openTermsConditions(Activity activity) {
        open(activity, R.string.gallery_terms_conditions_url);
    }

    public static void openPrivacyPolicy(Activity activity) {
        open(activity, R.string.gallery_privacy_policy_url);
    }

    private static void open(Activity activity, int urlResId) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlResId))));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[open] no browser: " + e);
        }
    }
}
