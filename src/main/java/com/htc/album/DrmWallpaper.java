/*
 * Wallpaper variant whose outgoing intent also carries a "pick-drm" flag set to true.
 */
package com.htc.album;

import android.content.Intent;

public class DrmWallpaper extends Wallpaper{
    public DrmWallpaper() {
    }
    
    protected void formatIntent(Intent intent) {
        super.formatIntent(intent);
        intent.putExtra("pick-drm", true);
    }
}
