// Stand-in for the HTC social network client library (com.htc.socialnetwork): a photo of an online album.
package com.htc.socialnetwork;

public class Photo {
    public String pid;
    public String thumbUrl;
    public String url;
    public String link;
    public String title;
    public String description;
    public long time;
    public long lastUpdateTime;

    public String getPid() { return pid; }
    public String getThumbUrl() { return thumbUrl; }
    public String getUrl() { return url; }
    public String getLink() { return link; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public long getTime() { return time; }
    public long getLastUpdateTime() { return lastUpdateTime; }
}
