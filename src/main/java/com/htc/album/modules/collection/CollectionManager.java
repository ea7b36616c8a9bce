package com.htc.album.modules.collection;

import android.os.Bundle;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

/**
 * The collections of one source (albums, timeline ...) that a fragment's scenes share: it marks
 * them out of date when the media changed, and asks the media manager to name them anew.
 */
public class CollectionManager<T extends AlbumCollection> {
    private final MediaManager mMediaManager;
    private final int mSourceType;
    private boolean mDirty = true;

    public CollectionManager(MediaManager mediaManager, int sourceType) {
        mMediaManager = mediaManager;
        mSourceType = sourceType;
        if (mediaManager != null) mediaManager.connect();
    }

    /** The collections no longer match the media: the next scene that shows them reloads them. */
    public void setDirty() {
        mDirty = true;
    }

    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Asks the media manager to name the collections of this level anew (extras: e.g. whether it
     * may use the network for place names); false when it cannot.
     */
    public boolean requestUpdateCollectionName(int level, Bundle extras) {
        return mMediaManager != null && mMediaManager.requestUpdateCollectionName(mSourceType, level, extras);
    }

    /** The collection as the media manager exports it, with its where clauses (null while its service is not connected). */
    public Bundle exportCollectionToBundle(Collection collection) {
        return mMediaManager == null ? null : mMediaManager.exportCollectionToBundle(collection);
    }
}
