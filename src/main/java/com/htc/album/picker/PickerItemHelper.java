package com.htc.album.picker;

import android.app.Activity;
import android.view.Menu;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * Menu help of the screens that pick several items: "Select all" while fewer than the upper bound
 * are picked, else "Deselect all"; picking or dropping all of a collection.
 */
public class PickerItemHelper {

    public static void prepareSelectMenuItem(Menu menu, int upperBound, int pickCount) {
        if (menu == null || upperBound <= 0) return;
        menu.removeItem(CommonLocalMenuID.SELECT_ALL);
        menu.removeItem(CommonLocalMenuID.DESELECT_ALL);
        if (pickCount < upperBound) {
            menu.add(Menu.NONE, CommonLocalMenuID.SELECT_ALL, Menu.NONE, R.string.comm_select_all);
        } else {
            menu.add(Menu.NONE, CommonLocalMenuID.DESELECT_ALL, Menu.NONE, R.string.comm_deselect_all);
        }
    }

    /**
     * Picks every item of the adapter's collection (up to maxCount, -1: no cap) or drops the
     * collection's picks.
     */
    public static void selectAllCmp(MediaListAdapter adapter, Activity activity, PickerItemRecorder recorder, int maxCount, boolean selectAll) {
        if (adapter == null || recorder == null) return;
        GalleryCollection collection = adapter.getCollection();
        if (!selectAll) {
            recorder.clear(collection);
            return;
        }
        for (int i = 0; i < adapter.getCount() && (maxCount == -1 || recorder.size() < maxCount); i++) {
            GalleryMedia media = adapter.getItem(i);
            if (media != null && !media.isFake()) {
                recorder.add(collection, new PickerItemMedia(collection == null ? null : collection.getId(), media), true);
            }
        }
    }
}
