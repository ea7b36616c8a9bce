package com.htc.album.picker;

/** The album picker of ACTION_PICK_VIRTUAL_ALBUM: a tap hands the album back to the caller. */
public class PickerVirtualAlbumScene extends PickerFolderCreateScene {
    @Override
    public String sceneIdentity() {
        return "PickerVirtualAlbumScene";
    }
}
