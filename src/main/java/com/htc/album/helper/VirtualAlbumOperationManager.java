package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * Starts an operation on a virtual album (tags, albums) from a collection or one of its items:
 * 10003 tags the collection's items, 10005 one item (both on the tag screen); 10001 (add to an
 * album) has no screen here yet.
 */
public class VirtualAlbumOperationManager {
    private static final String TAG = "VirtualAlbumOperationManager";
    public static final String KEY_PROCESS_TYPE = "key_virtual_process_type";
    public static final String KEY_SOURCE_COLLECTION = "key_source_collection";

    public static void startVirtualOperation(Activity activity, int processType, AlbumCollection collection, GalleryMedia media, Bundle bundle) {
        if (activity == null) {
            Log.w(TAG, "[startVirtualOperation] activity is null");
            return;
        }
        if (processType != 10003 && processType != 10005) {
            Log.w(TAG, "[startVirtualOperation] no screen for operation " + processType);
            return;
        }
        Intent intent = new Intent(activity, AddTagsActivity.class);
        if (bundle != null) intent.putExtras(bundle);
        intent.putExtra(KEY_PROCESS_TYPE, processType);
        intent.putExtra(KEY_SOURCE_COLLECTION, collection);
        if (media != null) intent.putExtra("key_selected_media", media);
        try {
            activity.startActivityForResult(intent, processType);
        } catch (Exception e) {
            Log.w(TAG, "[startVirtualOperation] " + e);
        }
    }
}
