package com.htc.album.TabPluginDevice;

import android.content.Context;

/**
 * The frames of one Zoe (a short clip with its photos), named by the Zoe's data path.
 */
public class ZoeCollection extends AlbumCollection {
    private final String mZoeData;
    /** A Zoe of the second kind (its video made by the camera). */
    private boolean mIsZoeV2 = false;
    private boolean mZoePhotoOnly = false;
    private boolean mZoeVideoOnly = false;

    public ZoeCollection(Context context, String zoeData) {
        super(context, 0, "com.htc.HTCAlbum.ZOE", "com.htc.HTCAlbum.ZOE", "");
        mZoeData = zoeData;
    }

    public String getZoeData() {
        return mZoeData;
    }

    @Override
    public boolean supportPhysicalManagement() {
        return false;
    }

    public boolean getIsZoeV2() {
        return mIsZoeV2;
    }

    public void setIsZoeV2(boolean isZoeV2) {
        mIsZoeV2 = isZoeV2;
    }

    /** Only the Zoe's photos are shown. */
    public void setZoePhotoOnly(boolean photoOnly) {
        mZoePhotoOnly = photoOnly;
    }

    /** Only the Zoe's video is shown. */
    public void setZoeVideoOnly(boolean videoOnly) {
        mZoeVideoOnly = videoOnly;
    }
}
