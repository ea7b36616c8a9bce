// Stand-in for the HTC social network client library (com.htc.socialnetwork): a photo of an online album.
package com.htc.socialnetwork;

import java.net.URL;

public class Photo {
    public String pid;
    public URL thumbUrl;
    public URL url;
    public URL link;
    public String title;
    public String description;
    public long time;
    public long lastUpdateTime;

    public String getPid() { return pid; }
    public URL getThumbUrl() { return thumbUrl; }
    public URL getUrl() { return url; }
    public URL getLink() { return link; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public long getTime() { return time; }
    public long getLastUpdateTime() { return lastUpdateTime; }
}
