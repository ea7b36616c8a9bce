// Stand-in for the HTC social network client library (com.htc.socialnetwork): a comment on an online photo.
package com.htc.socialnetwork;

public class Comment {
    public String id;
    public String fromId;
    public String text;
    public long time;

    public String getId() { return id; }
    public String getFromId() { return fromId; }
    public String getText() { return text; }
    public long getTime() { return time; }
}
