// Stand-in for the HTC social network client library (com.htc.socialnetwork): an online photo album.
package com.htc.socialnetwork;

public class Album {
    public String id;
    public String name;
    public String coverPhoto;
    public String coverUrl;
    public long createTime;
    public long updateTime;
    public int photoAmount;
    public int visibleType;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCoverPhoto() { return coverPhoto; }
    public String getCoverUrl() { return coverUrl; }
    public long getCreateTime() { return createTime; }
    public long getUpdateTime() { return updateTime; }
    public int getPhotoAmount() { return photoAmount; }
    public int getVisibleType() { return visibleType; }
}
