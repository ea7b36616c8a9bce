package com.htc.album.TabPluginDevice.tags;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

/** One tag's items full screen: going back goes to the tag's grid. */
public class SceneTagPhotoFullscreen extends SceneLocalPhotoFullscreen {

    @Override
    public String sceneIdentity() {
        return "SceneTagPhotoFullscreen";
    }

    @Override
    protected String getThumbnailSceneId() {
        return "SceneTagPhotoThumbnail2D";
    }
}
