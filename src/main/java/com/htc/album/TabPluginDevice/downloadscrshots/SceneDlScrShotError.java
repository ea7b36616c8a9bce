package com.htc.album.TabPluginDevice.downloadscrshots;

import com.htc.album.TabPluginDevice.SceneLocalError;

/** The error scene of the downloads and screenshots (storage not ready, nothing to show). */
public class SceneDlScrShotError extends SceneLocalError {

    @Override
    public String sceneIdentity() {
        return "SceneDlScrShotError";
    }
}
