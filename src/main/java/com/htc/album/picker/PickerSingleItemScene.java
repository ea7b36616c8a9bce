package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;

/**
 * The picker of one item of a collection: a tap hands the item (its uri and type as the
 * result's data) back to the caller and closes the picker.
 */
public class PickerSingleItemScene extends PickerItemBaseScene {

    @Override
    public String sceneIdentity() {
        return "PickerSingleItemScene";
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        return IndicatorImage.INDICATOR_MODE.NORMAL;
    }

    @Override
    protected void onItemSelected(View view, int index) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        GalleryMedia media = mAdapter == null ? null : ((MediaListAdapter) mAdapter).getItem(index);
        if (activity == null || activity.isFinishing() || media == null || media.isFake()) return;
        Intent result = new Intent();
        result.setDataAndType(media.getUri(), media.getMimeType());
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
