package com.htc.album.TabPluginDevice.shoebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * Sharing a collection as a "memory" through the shoebox (Zoe) app: the share intent carries the
 * collection and, if one, the item it starts from; the app's introduction is offered once, before
 * the first such share.
 */
public class ShoeboxHelper {
    private static final String TAG = "ShoeboxHelper";
    private static final String PREFS = "shoebox_share";
    private static final String KEY_INTRO_SHOWN = "share_introduction_shown";

    /** Puts the collection (id, type, name), the cover id and the item, if any, into the intent. */
    public static void fillShareToMemoryIntent(Intent intent, GalleryMedia media, GalleryCollection collection, int coverId) {
        if (intent == null || collection == null) {
            Log.w(TAG, "[fillShareToMemoryIntent] no intent or collection");
            return;
        }
        intent.putExtra("collection_id", collection.getId());
        intent.putExtra("collection_type", collection.getType());
        intent.putExtra("collection_name", collection.getDisplayName());
        intent.putExtra("cover_id", coverId);
        if (media != null) {
            intent.putExtra("media_uri", media.getUri());
            intent.putExtra("media_mime_type", media.getMimeType());
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the introduction has yet to be shown. */
    public static boolean isShowShareIntroduction(Activity activity) {
        return activity != null && !prefs(activity).getBoolean(KEY_INTRO_SHOWN, false);
    }

    /** Whether an installed app shows the introduction the intent asks for. */
    public static boolean checkShareIntroductionExist(Activity activity, Intent intent) {
        return activity != null && intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /** Starts the introduction (its result comes back under requestCode); it is then not offered again. */
    public static boolean showShareIntroduction(Activity activity, Intent intent, int requestCode) {
        if (activity == null || intent == null) return false;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.w(TAG, "[showShareIntroduction] " + e);
            return false;
        }
        prefs(activity).edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
        return true;
    }
}
