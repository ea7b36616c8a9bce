package com.htc.album.picker;

import android.net.Uri;

import com.htc.opensense2.album.util.GalleryMedia;

/**
 * A picked item with the collection it was picked in; two are the same pick when they have the
 * same collection and the same uri.
 */
public class PickerItemMedia extends GalleryMedia {
    private String mCollectionId = null;

    public PickerItemMedia() {
        super();
    }

    public PickerItemMedia(String collectionId, GalleryMedia media) {
        super(media);
        mCollectionId = collectionId;
    }

    public void update(String collectionId, GalleryMedia media) {
        mCollectionId = collectionId;
        update(media);
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PickerItemMedia)) return false;
        PickerItemMedia other = (PickerItemMedia) o;
        Uri uri = getUri();
        return java.util.Objects.equals(mCollectionId, other.mCollectionId) && uri != null && uri.equals(other.getUri());
    }

    @Override
    public int hashCode() {
        Uri uri = getUri();
        return java.util.Objects.hash(mCollectionId, uri);
    }
}
