package com.htc.album.modules.collection;

import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * A media item shown as the cover of a collection (an album's or an event's picture).
 */
public class CoverMedia extends GalleryMedia {
    public CoverMedia(MediaObject media) {
        super(media);
    }

    public CoverMedia(GalleryMedia media) {
        super(media);
    }
}
