package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.modules.collection.CollectionManager;

/**
 * A list of the device's collections of one media manager source (getGroupSourceType: 0 the
 * albums, as AdapterLocalFolder2D lists them; 2 the tags), as the tags and picker scenes name it.
 */
public class AdapterLocalFolder extends AdapterLocalFolder2D {

    public AdapterLocalFolder(Activity context, Handler messageQueue, int nAdaptorID, int nTypeFlag, Bundle extras,
            CollectionManager<? extends AlbumCollection> iCollectionManager) {
        super(context, messageQueue, nAdaptorID, nTypeFlag, extras, iCollectionManager);
    }

    /** Whether the list shown is the latest one (not a cached one). */
    public boolean isAdapterLatestMode() {
        return getLastLoadState() == RETRIEVER_MODE.LATEST;
    }
}
