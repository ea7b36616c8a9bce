package com.htc.album.Customizable;

import android.content.Context;

/**
 * The ways the device tab can show its media: by folder (album) or on a timeline of events.
 */
public class CustAlbumCollection {
    public enum ALBUM_COLLECTION { FOLDERS, TIMELINE }

    /** The device tab opens on its folders (the local album's first scene). */
    public static ALBUM_COLLECTION getDefaultAlbumCollection(Context context) {
        return ALBUM_COLLECTION.FOLDERS;
    }
}
