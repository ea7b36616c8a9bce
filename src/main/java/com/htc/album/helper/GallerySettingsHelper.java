package com.htc.album.helper;

import android.content.Context;

import com.htc.album.TabPluginDevice.timeline.ActivityEventSettings;

/**
 * The gallery's own settings. The event-location setting is the one the event settings screen
 * keeps, so the general settings, the timeline's tips and that screen agree.
 */
public class GallerySettingsHelper {

    /** 1: event locations are retrieved automatically; 0: not; -1: not chosen yet. */
    public static int getAutoRetrieveEnableState(Context context) {
        return ActivityEventSettings.getAutoRetrieveEnableState(context);
    }

    public static void setAutoRetrieveEnabled(Context context, boolean enabled) {
        ActivityEventSettings.setAutoRetrieveEnabled(context, enabled);
    }
}
