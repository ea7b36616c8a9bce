package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.helper.CollectionHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * Base of the scenes that show one collection's media one at a time (full screen): the scene's
 * messages, bars and play-to-TV hooks of the device tab's scenes. Its adapter is the collection's
 * item list (doCreateAdapter), made when the scene is entered with the collection and bound once
 * its first load is done; it watches the device's media, and each later load is shown again
 * (notifyDataSetChanged) at the index the scene keeps its item at.
 */
public abstract class CollectionBaseScene<VIEW> extends SceneLocalBase2D<VIEW, SceneAdapter> {

    /** Makes the adapter of the handed-over collection (collection_info, else the one the intent names) and loads it. */
    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        super.onNewAdapter(sceneBundle);
        if (mSceneControl == null) return;
        GalleryCollection collection = CollectionHelper.getCollection(mSceneControl.activityReference(), sceneBundle);
        if (collection == null) return;
        MediaListAdapter adapter = doCreateAdapter(collection);
        if (adapter == null) return;
        mAdapter = adapter;
        adapter.setRefreshAdapterListener(getRefreshAdapterListener());
        adapter.enableObserverNotify();
        adapter.load();
    }

    /**
     * The adapter's first data is there: the control binds it to the scene (which then finds its
     * start item in it); a later load is a change of the data set.
     */
    @Override
    public boolean onMessage(Message msg) {
        if (msg.what == SceneAdapter.MSG_ADAPTER_DATA_READY && msg.obj == mAdapter) {
            if (!requestReloadAdapter() && mSceneControl != null) mSceneControl.setNewAdapter(this, mAdapter);
            else notifyDataSetChanged();
            return true;
        }
        return super.onMessage(msg);
    }

    /** The view takes the changed list again, at the index the scene backed up for its item (else at its own). */
    @Override
    public void notifyDataSetChanged() {
        if (mMainView instanceof FullFilmView) ((FullFilmView) mMainView).setMediaListIHT(mAdapter);
    }

    /** The item list of this collection (null: no activity to load it in). */
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return null;
        MediaListAdapter adapter = new MediaListAdapter(activity, getHandler(), 0, collection, mSceneBundle);
        adapter.setCollectionManager(getFragmentCollectionManager());
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAdapterDataSetChange();
    }

    /** Shows the items the adapter held back while the scene was away. */
    protected void checkAdapterDataSetChange() {
        if (mAdapter instanceof MediaListAdapter) ((MediaListAdapter) mAdapter).checkCommitChange();
    }

    /** Whether the scene's adapter is made and bound to it. */
    protected boolean isSecureBindAdapter() {
        return mAdapter != null && requestReloadAdapter();
    }

    /**
     * The index of the item with this path and sort base, looked for from position outward
     * (-1: not there).
     */
    protected int getMatchedAdapterItemIndex(String path, long sortBase, int position) {
        if (!(mAdapter instanceof MediaListAdapter) || path == null) return -1;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        int count = adapter.getCount();
        position = Math.max(0, Math.min(position, count - 1));
        for (int d = 0; d < count; d++) {
            for (int i : new int[] {position - d, position + d}) {
                GalleryMedia media = (i >= 0 && i < count) ? adapter.getItem(i) : null;
                if (media != null && path.equals(media.getDataPath()) && media.getSortBase() == sortBase) return i;
                if (d == 0) break;
            }
        }
        return -1;
    }

    /** The item shown now is the last viewed one: the activity's intent keeps its index for the grid. */
    protected void onLastViewItemUpdate() {
        if (mMainView instanceof FullFilmView && mSceneControl != null) {
            onLastViewItemSyncIntent(((FullFilmView) mMainView).getSelectedItemPosition(), mSceneControl.activityIntent());
        }
    }
}
