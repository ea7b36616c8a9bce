package com.htc.album.modules.player.gifpreview;

import com.htc.album.modules.player.IPlayer;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;

/**
 * A player that previews a collection by showing its media one after the other, as a GIF would.
 */
public class GifPreviewPlayer implements IPlayer {
    private final ArrayList<MediaObject> mFrames = new ArrayList<MediaObject>();

    /** The media the preview shows, in order. */
    public void bindExpandList(ArrayList<MediaObject> mediaList) {
        mFrames.clear();
        if (mediaList != null) mFrames.addAll(mediaList);
    }
}
