package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;

/**
 * Keeps a scene's state (where it was) across a recreation of its activity: the state saved under
 * a key is handed back to the scene through the activity's intent and the fragment's arguments.
 */
public class OnSaveInstanceHelper {

    /** Puts the state saved under key back where the scene reads it (null pieces: nothing to do). */
    public static void restoreSceneState(Activity activity, Bundle arguments, String key, Bundle savedInstanceState) {
        Bundle state = (savedInstanceState == null || key == null) ? null : savedInstanceState.getBundle(key);
        if (state == null) return;
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null) intent.putExtras(state);
        if (arguments != null) arguments.putAll(state);
    }

    /** Where the grid was: its first shown position ("first_visible_position"); null without a grid. */
    public static Bundle getThumbnailInfo(HeaderGridView grid) {
        if (grid == null) return null;
        Bundle bundle = new Bundle();
        bundle.putInt("first_visible_position", grid.getFirstVisiblePosition());
        return bundle;
    }

    /** Keeps a pending copy or move: its kind, items and their positions. */
    public static void onSaveFileOperationData(Bundle outState, FileOperationManager manager) {
        if (outState == null || manager == null) return;
        outState.putString("fileop_type", manager.getOperationType().name());
        outState.putParcelableArrayList("fileop_uris", manager.getSourceUriList());
        outState.putIntegerArrayList("fileop_indexes", manager.getSourceIndexList());
    }

    public static void onRestoreFileOperationData(Bundle inState, FileOperationManager manager) {
        if (inState == null || manager == null || inState.getString("fileop_type") == null) return;
        manager.setOperationType(FileOperationManager.PROCESS_TYPE.valueOf(inState.getString("fileop_type")));
        manager.setSourceUriList(inState.<android.net.Uri>getParcelableArrayList("fileop_uris"));
        manager.setSourceIndexList(inState.getIntegerArrayList("fileop_indexes"));
    }

    /**
     * The item a full screen shows (its index, path and sort base), to find it again when the
     * activity is restored; null without a view, adapter or item.
     */
    public static Bundle getFullScreenInfo(FullFilmView view, MediaListAdapter adapter, ISceneDisplayControl control) {
        if (view == null || adapter == null) return null;
        int index = view.getSelectedItemPosition();
        GalleryMedia media = adapter.getItem(index);
        if (media == null) return null;
        Bundle bundle = new Bundle();
        bundle.putBoolean("restore_is_activity_restore", true);
        bundle.putInt("restore_leaving_fullscreen_photo_index", index);
        bundle.putString("restore_leaving_fullscreen_photo_path", media.getDataPath());
        bundle.putLong("restore_leaving_fullscreen_photo_sort_base", media.getSortBase());
        return bundle;
    }

    /** The full screen was restored: its restore extras go, so a later start does not restore again. */
    public static void removeRestoreFullScreenInfoFromIntent(Intent intent) {
        if (intent == null) return;
        intent.removeExtra("restore_is_activity_restore");
        intent.removeExtra("restore_leaving_fullscreen_photo_index");
        intent.removeExtra("restore_leaving_fullscreen_photo_path");
        intent.removeExtra("restore_leaving_fullscreen_photo_sort_base");
    }
}
