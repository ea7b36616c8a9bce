/*
 * Builds its folder adapter from the launching intent's extras and hands the results of pickers it
 * started to PickerFolderHelper.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.AdapterLocalFolder2D;
import com.htc.album.TabPluginDevice.SceneLocalFolder2D;

/**
 * The picker's list of the device's albums, of the media types the caller asks for; a tap is the
 * picker's (PickerFolderHelper.onItemSelected).
 */
public class PickerFolderScene extends SceneLocalFolder2D {

    @Override
    public String sceneIdentity() {
        return "PickerFolderScene";
    }

    @Override
    protected void onAlbumSelected(int index) {
        PickerFolderHelper.onItemSelected(mSceneControl, mAdapter, index);
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        // Without an activity no new adapter is set, so the scene keeps whatever adapter it had.
        if (activity == null) return;
        Intent intent = activity.getIntent();
        Bundle bundle = sceneBundle == null ? new Bundle() : sceneBundle;
        // putAll overwrites, so an intent extra replaces a scene-bundle value with the same key.
        PickerFolderHelper.restorePickerBundleParam(intent, bundle);
        // The extra wins; otherwise the types come from the action and mime type, e.g. ACTION_PICK
        // with "image/jpeg" gives mode 0x101 and media types 0x10f.
        int mediaTypes = bundle.getInt("key_int_supported_media_types", PickerUtil.getMediaType(PickerUtil.getPickerMode(activity)));
        AdapterLocalFolder2D adapter = new PickerFolderAdapter(activity, getHandler(), 0, mediaTypes, bundle,
                getFragmentCollectionManager());
        setNewFolderAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is passed on to the caller; any other result leaves this picker open.
        PickerFolderHelper.onActivityResult(mSceneControl == null ? null : mSceneControl.activityReference(), requestCode, resultCode, data);
    }
}
