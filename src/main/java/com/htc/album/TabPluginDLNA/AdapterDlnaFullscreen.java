package com.htc.album.TabPluginDLNA;

import android.app.Activity;

/**
 * The media of a server's directory for the full screen view: the same pages, without the page
 * cells.
 */
public class AdapterDlnaFullscreen extends AdapterDlnaMediumItem {
    public AdapterDlnaFullscreen(Activity activity) {
        super(activity);
    }

    @Override
    public String getIdentity() {
        return "AdapterDlnaFullscreen";
    }
}
