package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

/** The frames of one Zoe, shown by the Zoe frames scene from its cover. */
public class AdapterZoePhoto extends MediaListAdapter {
    public AdapterZoePhoto(Activity activity, Handler handler, GalleryCollection collection) {
        super(activity, handler, 0, collection, null);
    }

    /** The position of the Zoe's own photo (its collection's data path; 0: not among the frames). */
    public int getCoverIndex() {
        GalleryCollection collection = getCollection();
        String cover = collection instanceof ZoeCollection ? ((ZoeCollection) collection).getZoeData() : null;
        for (int i = 0; cover != null && i < getCount(); i++) {
            GalleryMedia media = getItem(i);
            if (media != null && cover.equals(media.getDataPath())) return i;
        }
        return 0;
    }
}
