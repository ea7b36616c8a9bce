/*
 * Media-list screen that turns on action bar overlay, keeps the status bar non-translucent, and
 * applies a theme without fake screen or window background.
 */
package com.htc.album.TabPluginDLNA;

import com.htc.album.R;

public class ActivityMainDLNAFullscreen extends ActivityMainMediaList {
    private final String LOG_TAG = "ActivityMainDLNAFullscreen";

    @Override
    public boolean onEnableActionBarOverlay() {
        return true;
    }
    
    @Override
    public boolean enableStatusBarTranslucent() {
        return false;
    }

    @Override
    protected int getCustomizeThemeID() {
        return R.style.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
    }
}
