package com.htc.album.TabPluginDLNA;

/**
 * The fragment of the play-to-TV screen for a media server's photos: it shows MediaServerDMCScene.
 */
public class MediaServerDMCFragment extends DLNABaseFragment {
    @Override
    protected String onJumpToScene() {
        return "MediaServerDMCScene";
    }
}
