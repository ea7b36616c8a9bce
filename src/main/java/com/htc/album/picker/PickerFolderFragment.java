package com.htc.album.picker;

/** The picker's list of the device's albums; a tap opens the album's item picker. */
public class PickerFolderFragment extends PickerFolderBaseFragment {
    public PickerFolderFragment() {
        mJumpToScene = "PickerFolderScene";
    }
}
