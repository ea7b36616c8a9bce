// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a shared photo or video.
package com.htc.opensense.social;

public class Medium extends Core {
    protected String mThumbnailUrl;

    public Medium(String id, String ownerId, String name) {
        super(id, ownerId, name);
    }

    public String getType() { return "medium"; }
    public String getThumbnailUrl() { return mThumbnailUrl; }
}
