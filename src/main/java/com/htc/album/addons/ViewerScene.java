package com.htc.album.addons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

/**
 * The image viewer's scene: the photo viewer on the one item another app hands over (the caller's
 * data uri and type, as a SingleCollection).
 */
public class ViewerScene extends SceneLocalPhotoFullscreen {
    @Override
    public String sceneIdentity() {
        return "ViewerScene";
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        Bundle bundle = sceneBundle == null ? new Bundle() : sceneBundle;
        if (activity != null && intent != null && intent.getData() != null && bundle.getParcelable("collection_info") == null) {
            bundle.putParcelable("collection_info", new SingleCollection(activity, intent.getData(), intent.getType()));
        }
        super.onNewAdapter(bundle);
    }
}
