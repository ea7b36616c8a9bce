package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;

import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalThumbnail;

/**
 * The places of one city (the location tab's second tier), as a grid.
 */
public class ActivityMainLocationTier extends ActivityMainLocalThumbnail {

    @Override
    public Fragment fragmentFactory(String sceneIdentity) {
        return new FragmentMainLocalThumbnail();
    }
}
