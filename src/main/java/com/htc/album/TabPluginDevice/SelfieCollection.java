package com.htc.album.TabPluginDevice;

import android.content.Context;

/**
 * The camera's selfies, shown from the last one taken.
 */
public class SelfieCollection extends AlbumCollection {
    private String mCoverPath;

    public SelfieCollection(Context context, String coverPath) {
        super(context, 0, "com.htc.HTCAlbum.SELFIE", "com.htc.HTCAlbum.SELFIE", "");
        mCoverPath = coverPath;
    }

    public void setCoverPath(String path) {
        mCoverPath = path;
    }

    public String getCoverPath() {
        return mCoverPath;
    }
}
