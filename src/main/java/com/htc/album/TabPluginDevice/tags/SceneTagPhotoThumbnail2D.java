package com.htc.album.TabPluginDevice.tags;

import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;

/** The grid of one tag's items: its folder scene is the tags', its full screen the tag's. */
public class SceneTagPhotoThumbnail2D extends SceneLocalPhotoThumbnail2D {

    @Override
    public String sceneIdentity() {
        return "SceneTagPhotoThumbnail2D";
    }

    @Override
    protected String getFolderSceneId() {
        return "SceneLocalTagsFolder";
    }

    @Override
    protected String getFullscreenSceneId() {
        return "SceneTagPhotoFullscreen";
    }
}
