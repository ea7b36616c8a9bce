package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;

import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalThumbnail;

/**
 * The items taken at one place (a location tab's city or place), as a grid.
 */
public class ActivityMainLocationThumbnail extends ActivityMainLocalThumbnail {

    @Override
    public Fragment fragmentFactory(String sceneIdentity) {
        return new FragmentMainLocalThumbnail();
    }
}
