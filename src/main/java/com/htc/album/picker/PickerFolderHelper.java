package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Adapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

import java.io.File;

/**
 * What the picker's folder and tag lists share: a tap on a collection either hands the folder back
 * (folder-create picker: its location) or opens the item picker of that collection; results of the
 * pickers it started go back to the caller.
 */
public class PickerFolderHelper {
    private static final String TAG = "PickerFolderHelper";

    /** The picker's folder-list cache name for these media types. */
    public static String getCacheUID(int mediaTypes) {
        return "picker_folder_" + mediaTypes;
    }

    /** Copies the caller's picker extras into the scene's bundle. */
    public static void restorePickerBundleParam(Intent intent, Bundle bundle) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && bundle != null) bundle.putAll(extras);
    }

    /** The folder a collection's items are in (its cover's folder), or null. */
    public static String getFolderLocation(GalleryCollection collection) {
        MediaObject cover = collection == null || collection.getData() == null ? null : collection.getData().getCoverMedia();
        String path = cover == null ? null : cover.getDataPath();
        return path == null ? null : new File(path).getParent();
    }

    /** The collection at index was tapped; false when there is none to act on. */
    public static boolean onItemSelected(ISceneDisplayControl sceneControl, Adapter adapter, int index) {
        Object item = adapter == null || index < 0 || index >= adapter.getCount() ? null : adapter.getItem(index);
        return item instanceof GalleryCollection && onItemSelected(sceneControl, (GalleryCollection) item, new Bundle());
    }

    /** A collection was tapped (bundle: the scene's data for the item picker); false when not acted on. */
    public static boolean onItemSelected(ISceneDisplayControl sceneControl, GalleryCollection collection, Bundle bundle) {
        Activity activity = sceneControl == null ? null : sceneControl.activityReference();
        if (activity == null || activity.isFinishing() || collection == null) return false;
        int mode = PickerUtil.getPickerMode(activity);
        if ((mode & PickerUtil.PICKER_MODE_CREATE) != 0) {
            String location = getFolderLocation(collection);
            if (location == null) {
                Log.w(TAG, "[onItemSelected] no folder for " + collection);
                return false;
            }
            Intent result = new Intent();
            result.putExtra("file_operation_target_folder_location", location);
            result.putExtra("collection_info", collection);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return true;
        }
        if ((mode & PickerUtil.PICKER_MODE_COLLECTION) != 0) {
            Intent result = new Intent();
            result.putExtra("collection_info", collection);
            result.putExtra("key_bundle_collection", collection.getExportedBundle()); // as the timeline's share reads it
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return true;
        }
        if (bundle == null) bundle = new Bundle();
        restorePickerBundleParam(activity.getIntent(), bundle); // the caller's limits (min_pick, max_pick ...)
        bundle.putParcelable("collection_info", collection);
        if ("com.htc.album.ACTION_PICK_DELETE".equals(activity.getIntent().getAction())) return sceneControl.gotoScene(bundle, "PickerDeleteScene", false);
        return sceneControl.gotoScene(bundle, PickerUtil.isMultiPicker(mode) ? "PickerMultiItemScene" : "PickerSingleItemScene", false);
    }

    /** A picker this one started returned: a pick goes back to the caller, which closes this one. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || resultCode != Activity.RESULT_OK) return;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
