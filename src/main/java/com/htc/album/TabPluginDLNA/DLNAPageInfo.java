package com.htc.album.TabPluginDLNA;

import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;

/**
 * The "load more" cell at the top (direction -1: the previous page) or the end (1: the next
 * page) of a directory's page. It is intermediate while that page is being loaded.
 */
public class DLNAPageInfo implements IMediaData {
    private final int mDirection;
    private boolean mIntermediate = false;
    private final GalleryMedia mGalleryMedia = new GalleryMedia();

    public DLNAPageInfo(int direction) {
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    public boolean getIntermediate() {
        return mIntermediate;
    }

    public void setIntermediate(boolean intermediate) {
        mIntermediate = intermediate;
    }

    /** No image: the cell shows its text. */
    public GalleryMedia getGalleryMedia() {
        return mGalleryMedia;
    }

    @Override
    public String getDisplayImageFilePath() {
        return null;
    }

    @Override
    public long getDateTaken() {
        return 0;
    }

    @Override
    public long getSize() {
        return 0;
    }
}
