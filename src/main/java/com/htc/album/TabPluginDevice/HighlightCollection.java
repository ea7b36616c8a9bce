/*
 * An album collection made either from fixed "collection_highlight" values or from a media
 * manager's Collection; it answers false when asked whether it supports physical management.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.lib1.mediamanager.Collection;

/**
 * The video highlights album: made highlights, not a folder.
 */
public class HighlightCollection extends AlbumCollection {

    public HighlightCollection(Context context) {
        super(context, 0, "collection_highlight", "collection_highlight", "collection_highlight");
    }

    public HighlightCollection(Context context, Collection data) {
        super(context, data);
    }

    @Override
    public boolean supportPhysicalManagement() {
        // Always false, for both ways of constructing it.
        return false;
    }
}
