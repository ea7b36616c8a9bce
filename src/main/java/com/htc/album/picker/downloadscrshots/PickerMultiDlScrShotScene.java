/*
 * Picker scene for selecting several items from a smart collection made with the key
 * "collection_album_download_and_screenshots". It changes three things from its parent: the
 * collection it loads, the grid animation setting after binding, and the secondary title, which is
 * the collection's display name.
 */
package com.htc.album.picker.downloadscrshots;

import android.app.Activity;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.picker.PickerMultiItemScene;

public class PickerMultiDlScrShotScene extends PickerMultiItemScene {

    @Override
    public String sceneIdentity() {
        return "PickerMultiDlScrShotScene";
    }

    @Override
    protected GalleryCollection onCreateCollection() {
        return CollectionMaker.makeSmartCollection(mSceneControl.activityReference(), "collection_album_download_and_screenshots");
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        // mMainView can be null here, so the animation setting is skipped in that case; it is
        // applied only after the parent has bound the adapter.
        if (mMainView != null) {
            mMainView.enableGridViewAnimation(4, false);
        }
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        // Every early return yields this empty string: no scene control, no adapter, no or
        // finishing activity, or no collection yet.
        String title_id = "";
        if (mSceneControl == null || mAdapter == null) {
            return title_id;
        }
        // The cast requires the parent's adapter to be a MediaListAdapter; any other type throws
        // ClassCastException.
        GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing() || collection == null)
            return title_id;

        title_id = collection.getDisplayName();
        return title_id;

    }
}
