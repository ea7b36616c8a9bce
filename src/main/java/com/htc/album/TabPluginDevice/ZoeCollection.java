package com.htc.album.TabPluginDevice;

import android.content.Context;

/**
 * The frames of one Zoe (a short clip with its photos), named by the Zoe's data path.
 */
public class ZoeCollection extends AlbumCollection {
    private final String mZoeData;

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
}
