package com.htc.album.TabPluginDLNA;

import com.htc.album.TabPluginDevice.ActivityMainLocalTabHost;

/**
 * Base of the gallery screens that show media which can be output to a DLNA renderer (a TV):
 * the local thumbnail and fullscreen screens and the media server browser.
 */
public abstract class ActivityMediaOutputBase extends ActivityMainLocalTabHost {
    /** Back goes to the DLNA fragment's scene first. */
    @Override
    public void onBackPressed() {
        android.app.Fragment fragment = currentFragment();
        if (fragment instanceof DLNABaseFragment && ((DLNABaseFragment) fragment).onBackPressedOverride()) return;
        super.onBackPressed();
    }
}
