package com.htc.album.addons.zeroediting;

import android.app.Activity;
import android.content.Intent;

import com.htc.album.modules.collection.GalleryCollection;

/**
 * The gallery's way into the video highlights editor: opens it on a collection, handed over as
 * the collection's exported bundle (read by the editor's FragmentInput).
 */
public class ZeroEditingPreviewPlayerHelper {
    static final String EDITOR_CLASS_NAME = "com.htc.videohighlights.VideoHighlightActivity6";
    static final String KEY_BUNDLE_COLLECTION = "key_bundle_collection";

    public static void launchVideoHighlightActivity(Activity activity, int orientation, GalleryCollection collection) {
        if (activity == null || collection == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, EDITOR_CLASS_NAME);
        intent.putExtra(KEY_BUNDLE_COLLECTION, collection.getExportedBundle());
        activity.startActivity(intent);
    }
}
