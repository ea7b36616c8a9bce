package com.htc.album.TabPluginDevice;

import android.content.Context;

/**
 * The camera's selfies, shown from the last one taken.
 */
public class SelfieCollection extends BurstShotCollection {

    public SelfieCollection(Context context, String coverPath) {
        super(context, "com.htc.HTCAlbum.SELFIE", "com.htc.HTCAlbum.SELFIE", coverPath);
    }
}
