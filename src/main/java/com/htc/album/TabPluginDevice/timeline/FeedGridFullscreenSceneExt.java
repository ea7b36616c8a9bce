package com.htc.album.TabPluginDevice.timeline;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

/**
 * The camera's view of the photo it just took: the device's media by time (the timeline collection
 * the camera's intent names) full screen, at the camera's last file.
 */
public class FeedGridFullscreenSceneExt extends SceneLocalPhotoFullscreen {

    @Override
    public String sceneIdentity() {
        return "FeedGridFullscreenSceneExt";
    }
}
