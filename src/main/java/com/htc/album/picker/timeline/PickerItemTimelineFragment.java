package com.htc.album.picker.timeline;

import android.os.Bundle;

import com.htc.album.picker.PickerFolderBaseFragment;
import com.htc.album.picker.PickerUtil;

/** The picker's timeline: the events' items, to pick one or several (by the caller's action). */
public class PickerItemTimelineFragment extends PickerFolderBaseFragment {
    @Override
    protected void onCustomizeBundleData(Bundle b) {
        mJumpToScene = PickerUtil.isMultiPicker(getPickerMode()) ? "PickerFeedMultiItemScene" : "PickerFeedSingleItemScene";
    }
}
