package com.htc.album.picker;

import com.htc.album.TabPluginDevice.SceneLocalError;

/** The picker's error scene (storage not ready, nothing to pick), for the media types it picks. */
public class PickerErrorScene extends SceneLocalError {
    private final int mMediaType;

    public PickerErrorScene(int mediaType) {
        mMediaType = mediaType;
    }

    @Override
    public String sceneIdentity() {
        return "PickerErrorScene";
    }

    @Override
    protected int getAdapterMediaType() {
        return mMediaType;
    }
}
