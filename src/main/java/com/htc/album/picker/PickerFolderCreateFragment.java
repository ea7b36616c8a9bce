package com.htc.album.picker;

import android.os.Bundle;

/**
 * The folder picker of a copy or move (ACTION_PICK_FOLDER_CREATE), or the virtual-album picker
 * (ACTION_PICK_VIRTUAL_ALBUM): the picked folder goes back to the caller.
 */
public class PickerFolderCreateFragment extends PickerFolderBaseFragment {
    @Override
    protected void onCustomizeBundleData(Bundle b) {
        boolean virtual = "com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(getActivity().getIntent().getAction());
        mJumpToScene = virtual ? "PickerVirtualAlbumScene" : "PickerFolderCreateScene";
    }
}
