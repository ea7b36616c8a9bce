package com.htc.album.TabPluginDevice.tags;

import android.content.Intent;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.SceneLocalError;

/** The tags' error scene (storage not ready, no tags): once storage is ready it opens the tags. */
public class SceneTagError extends SceneLocalError {

    @Override
    public String sceneIdentity() {
        return "SceneTagError";
    }

    @Override
    protected void startOpeningScene(Intent pIntent) {
        if (null == mSceneControl) return;
        Bundle arg = new Bundle();
        arg.putBoolean("disable_load_cache", true);
        mSceneControl.gotoScene(arg, "SceneLocalTagsFolder", true);
    }
}
