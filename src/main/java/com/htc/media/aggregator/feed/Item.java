/*
 * Holds one feed item: plain fields with getters and setters, plus a Media object created with the
 * item and never replaced. Media keeps the item's thumbnail and content lists. Thumbnail, Content
 * and ByteThumbnail are inner classes whose getOwner reaches the enclosing item, which is how
 * MediaDataLink looks up the service name and item id. Items sort by publish date, newest first.
 */
package com.htc.media.aggregator.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One item of a media feed: its id in its service, title, link (the file path for local items),
 * publish date and HTC flags, and its media (thumbnails and contents). Items sort newest first.
 */
public class Item implements Comparable<Item> {
    private long mId;
    private String mDescription;
    private String mContent;
    private String mImageUrl;
    private double mRank;
    private String mServiceName;
    private String mTitle;
    private String mLink;
    private Date mPubdate;
    private int mOrientation;
    private int mFavorite;
    private int mHtcType;
    /**
     * Final, so each item keeps one Media for its whole life, and callers add thumbnails and
     * contents to it in place.
     */
    private final Media mMedia = new Media();

    /** A thumbnail of the item. */
    public class Thumbnail extends MediaDataLink {
        /**
         * Inner class, so a thumbnail must be created through an item, as item.new Thumbnail(),
         * and it is bound to that item.
         */
        @Override
        public Item getOwner() {
            return Item.this;
        }
    }

    /** The item's media: its thumbnails and its contents (the full-size picture or video). */
    public class Media {
        /**
         * The lists keep insertion order and allow duplicates.
         */
        private final ArrayList<Thumbnail> mThumbnails = new ArrayList<Thumbnail>();
        private final ArrayList<Content> mContents = new ArrayList<Content>();

        /** A thumbnail that comes as encoded image bytes rather than a link. */
        public class ByteThumbnail extends Thumbnail {
            private byte[] mByteData;

            public byte[] getByteData() {
                return mByteData;
            }

            public void setByteData(byte[] data) {
                mByteData = data;
            }

            /** The bytes decoded, or null when they are no image. */
            public Bitmap getBitmap() {
                // The bytes are decoded again on every call, because nothing is cached.
                return mByteData == null ? null : BitmapFactory.decodeByteArray(mByteData, 0, mByteData.length);
            }
        }

        public class Content extends MediaDataLink {
            private String mType;
            private double mDuration;
            private String mId;

            @Override
            public Item getOwner() {
                return Item.this;
            }

            /** The MIME type. */
            public String getType() {
                return mType;
            }

            public void setType(String type) {
                mType = type;
            }

            /** In seconds. */
            public double getDuration() {
                return mDuration;
            }

            public void setDuration(double duration) {
                mDuration = duration;
            }

            public String getId() {
                return mId;
            }

            public void setId(String id) {
                mId = id;
            }
        }

        /**
         * Adding does not check the owner, so a thumbnail from another item could be stored here
         * and would still report that other item.
         */
        public void addThumbnail(Thumbnail thumbnail) {
            mThumbnails.add(thumbnail);
        }

        /**
         * This is the list itself, not a copy, so changes made by a caller show up in the item.
         */
        public List<Thumbnail> getThumbnails() {
            return mThumbnails;
        }

        public void addContent(Content content) {
            mContents.add(content);
        }

        /**
         * This is also the live list.
         */
        public List<Content> getContents() {
            return mContents;
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** The content's path or text. */
    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /** The highlight rank of the item's content. */
    public double getRank() {
        return mRank;
    }

    public void setRank(double rank) {
        mRank = rank;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public Date getPubdate() {
        return mPubdate;
    }

    public void setPubdate(Date pubdate) {
        mPubdate = pubdate;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientatino(int orientation) {
        mOrientation = orientation;
    }

    public int getFavorite() {
        return mFavorite;
    }

    public void setFavorite(int favorite) {
        mFavorite = favorite;
    }

    public int getHtcType() {
        return mHtcType;
    }

    public void setHtcType(int htcType) {
        mHtcType = htcType;
    }

    public Media getMedia() {
        return mMedia;
    }

    /** Newest first; items without a date last. */
    @Override
    public int compareTo(Item another) {
        Date a = mPubdate;
        Date b = another.mPubdate;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return b.compareTo(a);
    }

    @Override
    public String toString() {
        return "{ id=" + mId + " title=" + mTitle + " link=" + mLink + " pubdate=" + mPubdate + " }";
    }
}
