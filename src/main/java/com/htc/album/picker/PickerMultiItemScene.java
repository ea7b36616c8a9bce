package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.htc.album.R;
import com.htc.opensense2.widget.IndicatorImage;

import java.util.ArrayList;

/**
 * The picker of several items of a collection: Done hands the picked items back to the caller
 * (Intent.EXTRA_STREAM: their uris; "picker_index_list": their positions in this collection;
 * "key_selected_media_parcel": the picks) and closes the picker.
 */
public class PickerMultiItemScene extends PickerMultiItemBaseScene {

    @Override
    public String sceneIdentity() {
        return "PickerMultiItemScene";
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        return IndicatorImage.INDICATOR_MODE.DELETE_PICKER;
    }

    @Override
    protected String getConfirmText() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        return activity == null ? "" : activity.getString(R.string.footer_bar_done);
    }

    @Override
    protected void onConfirm() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) return;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (PickerItemMedia pick : getPickList(false)) {
            if (pick.getUri() != null) uris.add(pick.getUri());
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        result.putIntegerArrayListExtra("picker_index_list", getPickIndexList(true));
        result.putExtra("key_selected_media_parcel", mPickerItemRecorder);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
