package com.htc.media.aggregator.feed;

import java.util.Date;

/**
 * A link to one piece of a feed item's media (a thumbnail or a content): its URL (a file path for
 * local items) and the item that owns it.
 */
public abstract class MediaDataLink {
    private String mUrl;
    private Date mLastModifiedDate;
    private long mWidth;
    private long mHeight;

    public long getWidth() {
        return mWidth;
    }

    public void setWidth(long width) {
        mWidth = width;
    }

    public long getHeight() {
        return mHeight;
    }

    public void setHeight(long height) {
        mHeight = height;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date date) {
        mLastModifiedDate = date;
    }

    /** The item this link belongs to. */
    public abstract Item getOwner();

    public String getServiceName() {
        return getOwner().getServiceName();
    }

    public long getItemId() {
        return getOwner().getId();
    }
}
