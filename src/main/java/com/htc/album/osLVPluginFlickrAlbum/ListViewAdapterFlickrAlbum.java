/*
 * Adapter for the Flickr album plug-in; it passes both contexts straight to
 * ListViewAdapterSNAlbums and adds nothing else.
 */
package com.htc.album.osLVPluginFlickrAlbum;

import android.content.Context;

import com.htc.album.osLVPluginOnlineAlbum.ListViewAdapterSNAlbums;

public class ListViewAdapterFlickrAlbum extends ListViewAdapterSNAlbums {

    public ListViewAdapterFlickrAlbum(Context hostContext, Context pluginContext) {
        super(hostContext, pluginContext);
    }
}
