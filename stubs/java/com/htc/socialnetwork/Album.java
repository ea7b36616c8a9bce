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
    public String[] photos;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCoverPhoto() { return coverPhoto; }
    public String getCoverUrl() { return coverUrl; }
    public long getCreateTime() { return createTime; }
    public long getUpdateTime() { return updateTime; }
    public int getPhotoAmount() { return photoAmount; }
    public int getVisibleType() { return visibleType; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setCoverPhoto(String coverPhoto) { this.coverPhoto = coverPhoto; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public void setPhotoAmount(int photoAmount) { this.photoAmount = photoAmount; }
    public void setPhotos(String[] photos) { this.photos = photos; }
}
