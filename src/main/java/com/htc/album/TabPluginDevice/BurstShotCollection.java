package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.opensense2.album.util.GalleryMedia;

/**
 * The shots of one burst, kept in one folder (bucket) and shown under their cover shot.
 */
public class BurstShotCollection extends AlbumCollection {
    private String mCoverPath;
    private long mNextCoverId = -1;

    public BurstShotCollection(Context context, String bucketId, String coverPath) {
        this(context, "com.htc.HTCAlbum.BURST_SHOTS", bucketId, coverPath);
    }

    /** A kind of shot series (type) of this id. */
    protected BurstShotCollection(Context context, String type, String id, String coverPath) {
        super(context, 0, type, id, "");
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

    /** The cover shot (null: none known). */
    public GalleryMedia getCoverImage() {
        if (mCoverPath == null) return null;
        GalleryMedia media = new GalleryMedia();
        media.setDataPath(mCoverPath);
        return media;
    }

    /** The id of the shot that is the cover after a delete (-1: none is left). */
    public long getNextCoverId() {
        return mNextCoverId;
    }

    public void setNextCoverId(long id) {
        mNextCoverId = id;
    }
}
