package com.htc.album.TabPluginDevice;

import android.content.Context;

/**
 * The shots of one burst, kept in one folder (bucket) and shown under their cover shot.
 */
public class BurstShotCollection extends AlbumCollection {
    private String mCoverPath;
    private long mNextCoverId = -1;

    public BurstShotCollection(Context context, String bucketId, String coverPath) {
        super(context, 0, "com.htc.HTCAlbum.BURST_SHOTS", bucketId, "");
        mCoverPath = coverPath;
    }

    public BurstShotCollection(Context context, int bucketId, String coverPath) {
        this(context, String.valueOf(bucketId), coverPath);
    }

    public void setCoverPath(String path) {
        mCoverPath = path;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    /** The id of the shot that is the cover after a delete (-1: none is left). */
    public long getNextCoverId() {
        return mNextCoverId;
    }

    public void setNextCoverId(long id) {
        mNextCoverId = id;
    }
}
