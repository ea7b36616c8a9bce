/*
 * Hosts its scenes through the media-output base activity, in a FragmentMainLocalFullScreen
 * whatever scene identity is asked for.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;

import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.album.TabPluginDevice.FragmentMainLocalFullScreen;

/**
 * One item taken at a place, full screen.
 */
public class ActivityMainLocationFullscreen extends ActivityMediaOutputBase {

    @Override
    public Fragment fragmentFactory(String sceneIdentity) {
        // The identity is ignored, so each call makes a new fragment of the same kind.
        return new FragmentMainLocalFullScreen();
    }
}
