// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a shared album (no service here fills its cover or count).
package com.htc.opensense.social;

public class Album extends Core {
    public Album(String id, String ownerId, String name) {
        super(id, ownerId, name);
    }

    public String getType() { return "album"; }
    public String getCoverThumbnailUrl() { return null; }
    public int getCount() { return 0; }
}
