package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

/**
 * A local album of the device tab: a folder (bucket), a smart album (all photos, camera shots ...)
 * or a user's virtual album. Folders on the device may be managed (moved, renamed, deleted); a
 * user album only holds references, so its items are removed rather than deleted.
 */
public class AlbumCollection extends GalleryCollection {

    /** An empty collection, to be filled from the collection cache. */
    public AlbumCollection(Context context) {
        super(context);
    }

    public AlbumCollection(Context context, Collection data) {
        super(context, data);
    }

    public AlbumCollection(Context context, int sourceType, String type, String id, String name) {
        super(context, sourceType, type, id, name);
    }

    public AlbumCollection(Context context, String type, String id, String name) {
        this(context, 0, type, id, name);
    }

    @Override
    public boolean isVirtual() {
        return "collection_album_user".equals(mType);
    }

    @Override
    public boolean supportRemove() {
        return isVirtual();
    }

    @Override
    public boolean isAlbumsFolder() {
        return "collection_regular_bucket".equals(mType);
    }

    @Override
    public boolean isCloud() {
        return mType != null && mType.startsWith("collection_online_");
    }

    @Override
    public boolean supportPhysicalManagement() {
        return !isVirtual() && !isCloud();
    }
}
