package com.htc.opensense2.album.util;

import com.htc.album.modules.collection.CoverMedia;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;

/**
 * The media a collection shows without being opened (its cover list, as the media manager gives
 * it), as a list of covers.
 */
public class CoverMediaList implements ImageManager.IImageList {
    private final ArrayList<CoverMedia> mList = new ArrayList<CoverMedia>();

    public CoverMediaList(ArrayList<MediaObject> mediaList) {
        if (mediaList != null) {
            for (MediaObject media : mediaList) {
                if (media != null) mList.add(new CoverMedia(media));
            }
        }
    }

    public int getCount() {
        return mList.size();
    }

    public CoverMedia getMediaAt(int index) {
        return (index < 0 || index >= mList.size()) ? null : mList.get(index);
    }
}
