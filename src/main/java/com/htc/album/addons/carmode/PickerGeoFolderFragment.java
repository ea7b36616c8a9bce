package com.htc.album.addons.carmode;

import com.htc.album.TabPluginDevice.FragmentMainLocalBase;

/**
 * The car-mode picker's first screen: the events, with the places they were taken at.
 */
public class PickerGeoFolderFragment extends FragmentMainLocalBase {

    @Override
    protected String onJumpToScene() {
        return "PickerGeoEventScene";
    }
}
