package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.TabPluginDLNA.DMCBaseScene;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

/**
 * Base of the play-to-TV scenes of the device's media: the adapter lists the caller's collection
 * ("collection_info", else the one saved for the DMC screen); the renderer gets the items' ids as
 * its play list and starts at the caller's item ("itemIndex", else "photoId"/"itemID", else
 * "itemfullpath").
 */
public abstract class LocalDMCScene<ADAPTER extends MediaListAdapter> extends DMCBaseScene<ADAPTER> {

    public LocalDMCScene(Context context) {
        super(context);
    }

    protected abstract ADAPTER createAdapter(GalleryCollection collection, Bundle sceneData);

    @Override
    protected ADAPTER createAdapter(Bundle bundle) {
        Activity activity = mSceneControl.activityReference();
        GalleryCollection collection = bundle == null ? null : (GalleryCollection) bundle.getParcelable("collection_info");
        if (collection == null) collection = CollectionMaker.makeCollectionByIntent(activity, mSceneControl.activityIntent());
        if (collection == null) return null;
        return createAdapter(collection, bundle);
    }

    /** The film waits for the items: it is set when the adapter has them. */
    @Override
    public void onBindAdapter() {
        if (mAdapter != null && mAdapter.getCount() > 0) super.onBindAdapter();
    }

    @Override
    protected int getStartIndex() {
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        if (intent == null || mAdapter == null) return 0;
        int index = intent.getIntExtra("itemIndex", -1);
        if (index >= 0 && index < mAdapter.getCount()) return index;
        long id = intent.hasExtra("photoId") ? intent.getIntExtra("photoId", -1) : intent.getLongExtra("itemID", -1);
        String path = intent.getStringExtra("itemfullpath");
        for (int i = 0; i < mAdapter.getCount(); i++) {
            GalleryMedia media = mAdapter.getItem(i);
            if (media == null) continue;
            if ((id > 0 && media.Id() == id) || (path != null && path.equals(media.getDataPath()))) return i;
        }
        return 0;
    }

    /** The renderer's play list: the ids of the collection's items. */
    @Override
    protected void setDataSource(int startIndex) {
        if (mDLNAManager == null || mAdapter == null) return;
        int[] ids = new int[mAdapter.getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = (int) mAdapter.getItemId(i);
        mDLNAManager.setDataSource(ids, startIndex);
    }

    @Override
    public boolean onMessage(Message msg) {
        if (msg.what == SceneAdapter.MSG_ADAPTER_DATA_READY && msg.obj == mAdapter) {
            super.onBindAdapter();
            requestPlay();
            return true;
        }
        return super.onMessage(msg);
    }
}
