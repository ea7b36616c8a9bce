package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;

/** The items a play-to-TV scene shows and plays: the photos of one collection. */
public class LocalPhotoDMCAdapter extends MediaListAdapter {
    public LocalPhotoDMCAdapter(Activity activity, Handler handler, GalleryCollection collection) {
        super(activity, handler, 0, collection, null);
    }
}
