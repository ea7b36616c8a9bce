package com.htc.album.addons.carmode;

import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.picker.PickerUtil;

/**
 * The car-mode picker's second screen: the items of the event picked on the first, to pick one
 * or several (by the caller's action).
 */
public class PickerGeoPhotoFragment extends FragmentMainLocalBase {

    @Override
    protected String onJumpToScene() {
        return PickerUtil.isMultiPicker(PickerUtil.getPickerMode(getActivity())) ? "PickerMultiItemScene" : "PickerSingleItemScene";
    }
}
