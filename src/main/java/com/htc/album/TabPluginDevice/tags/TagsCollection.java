package com.htc.album.TabPluginDevice.tags;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;

/**
 * The items of one tag (a user's tag or one a service gave); a tag only refers to its items.
 */
public class TagsCollection extends AlbumCollection {

    /** An empty collection, to be filled from the collection cache. */
    public TagsCollection(Context context) {
        super(context);
    }

    public TagsCollection(Context context, Collection data) {
        super(context, data);
    }

    public TagsCollection(Context context, int sourceType, String type, String id, String name) {
        super(context, sourceType, type, id, name);
    }

    @Override
    public boolean isTag() {
        return true;
    }

    @Override
    public boolean isUserTag() {
        return "collection_cloudtag_user".equals(mType);
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }
}
