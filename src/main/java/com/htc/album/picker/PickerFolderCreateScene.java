package com.htc.album.picker;

/** The folder picker of a copy or move: a tap hands the album's folder back to the caller. */
public class PickerFolderCreateScene extends PickerFolderScene {
    @Override
    public String sceneIdentity() {
        return "PickerFolderCreateScene";
    }
}
