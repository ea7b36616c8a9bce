package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;

/** The items a play-to-TV scene shows and plays: the shots of one burst. */
public class LocalBurstShotDMCAdapter extends MediaListAdapter {
    public LocalBurstShotDMCAdapter(Activity activity, Handler handler, GalleryCollection collection) {
        super(activity, handler, 0, collection, null);
    }
}
