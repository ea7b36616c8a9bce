// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a shared album.
package com.htc.opensense.social;

public class Album extends Core {
    protected String mCoverThumbnailUrl;
    protected int mCount;

    public Album(String id, String ownerId, String name) {
        super(id, ownerId, name);
    }

    public String getType() { return "album"; }
    public String getCoverThumbnailUrl() { return mCoverThumbnailUrl; }
    public int getCount() { return mCount; }
}
