package com.htc.album.TabPluginDevice.timeline;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

/**
 * The photo viewer on a timeline span (the collection_info the timeline's tap hands over), at the
 * tapped photo.
 */
public class TimelineFullscreenScene extends SceneLocalPhotoFullscreen {

    @Override
    public String sceneIdentity() {
        return "TimelineFullscreenScene";
    }
}
