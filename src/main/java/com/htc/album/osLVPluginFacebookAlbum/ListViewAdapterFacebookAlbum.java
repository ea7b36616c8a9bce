/*
 * Adapter for the Facebook album plug-in; it passes both contexts straight to
 * ListViewAdapterSNAlbums and adds nothing else.
 */
package com.htc.album.osLVPluginFacebookAlbum;

import android.content.Context;

import com.htc.album.osLVPluginOnlineAlbum.ListViewAdapterSNAlbums;

public class ListViewAdapterFacebookAlbum extends ListViewAdapterSNAlbums {

    public ListViewAdapterFacebookAlbum(Context hostContext, Context pluginContext) {
        super(hostContext, pluginContext);
    }
}
