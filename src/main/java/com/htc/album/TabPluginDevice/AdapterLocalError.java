package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.modules.collection.CollectionManager;

/**
 * The adapter of the error scene: it has no items; it watches the device's media so that the
 * scene can leave as soon as the storage comes back. (Service and media types and the collection
 * manager are those of the scene it stands in for; an error has no collections to load.)
 */
public class AdapterLocalError extends ObserverAdapter {
    public AdapterLocalError(Activity activity, Handler messageQueue, int serviceType, int mediaType, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, messageQueue, 0, extras);
    }

    /** Loads (nothing to load: the scene shows the error and waits for a change). */
    public void onLoadData() {
        load();
    }

    @Override
    protected void onLoad(Bundle dataBundle) {
        onLoadFinished(RETRIEVER_MODE.LATEST, null);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
