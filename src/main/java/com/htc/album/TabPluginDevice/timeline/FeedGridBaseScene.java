package com.htc.album.TabPluginDevice.timeline;

import android.os.Bundle;
import android.view.View;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

/**
 * The timeline's feed and grid levels keep the item in focus when one level changes to the other:
 * the time of the first item on screen (below the sticky menu) goes into the next scene's bundle,
 * and that scene shows the first item of that time or older (the items are newest first).
 */
public class FeedGridBaseScene {
    private static final String KEY_TIME = "timeline_collection_time";

    /** Writes the focused item's time into bundle (cloneNew: into a copy of it) for nextScene; returns the bundle written. */
    public static Bundle saveVisibleFocusItem(Bundle bundle, String nextScene, HeaderGridView view, MediaListAdapter adapter,
            IStickyMenuCallback stickyMenu, int numColumns, boolean cloneNew) {
        bundle = (bundle == null) ? new Bundle() : (cloneNew ? new Bundle(bundle) : bundle);
        if (view == null || adapter == null) return bundle;
        int index = view.getFirstVisiblePosition();
        View first = view.getChildAt(0);
        // a first row hidden under the sticky menu is not the one in focus
        if (stickyMenu != null && stickyMenu.getVisibility() == View.VISIBLE && first != null
                && first.getBottom() <= stickyMenu.getMenuHeight()) {
            index += Math.max(1, view.getNumColumns());
        }
        GalleryMedia media = adapter.getItem(index);
        if (media != null) bundle.putLong(KEY_TIME, media.getSortBase());
        return bundle;
    }

    /** Shows the first item of the saved time or older; the time is used once. */
    public static void restoreVisibleFocusItem(Bundle bundle, HeaderGridView view, MediaListAdapter adapter) {
        if (bundle == null || view == null || adapter == null || !bundle.containsKey(KEY_TIME)) return;
        long time = bundle.getLong(KEY_TIME);
        for (int i = 0; i < adapter.getCount(); i++) {
            GalleryMedia media = adapter.getItem(i);
            if (media != null && media.getSortBase() <= time) {
                bundle.remove(KEY_TIME);
                view.setSelection(i);
                return;
            }
        }
    }
}
