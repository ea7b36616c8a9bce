package com.htc.album.TabPluginDevice.timeline;

import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;

/** The grid of one timeline event's items (opened from the events and years tabs). */
public class TimelineThumbnail2D extends SceneLocalPhotoThumbnail2D {

    @Override
    public String sceneIdentity() {
        return "TimelineThumbnail2D";
    }
}
