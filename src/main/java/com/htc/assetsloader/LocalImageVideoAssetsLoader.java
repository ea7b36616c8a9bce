/*
 * Holds metadata for one local media feed entry, such as name, link, MIME type, publication date,
 * thumbnail, pixel size, duration and several integer type, order and priority fields, mostly set
 * and read through plain accessors. An item can also hold child items, added one at a time into a
 * list that is created on first use and handed out read-only. Items sort newest first by
 * publication date. A priority value is derived from stored flags plus one bit chosen by the data
 * type. A synchronized, string-keyed map of items is held at class level.
 */
package com.htc.assetsloader;

import android.content.Context;
import android.graphics.Point;

import com.htc.media.aggregator.feed.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalImageVideoAssetsLoader {

    public static class FeedItem implements Comparable<FeedItem> {
        private double highlightRank = 0f;
        private int prorityType = 0;
        /**
         * Stays null until checkContentList runs on the first read or add, so an item with no
         * children allocates no list.
         */
        private ArrayList<FeedItem> mContentsArrayList = null;
        /**
         * Defaults to -1, which matches neither case in getPriorityType, so an item whose type was
         * never set reports only its stored priority flags.
         */
        private int mDataType = -1;
        private double mDuration = 0.0;
        /**
         * Never replaced: setSize copies coordinates into this Point, and getSize returns this
         * same object, so changes made through the returned Point change the item's size.
         */
        private final Point mSize = new Point();
        private int mOrientation = 0;
        private int mOrder = 0;
        private int mCollaborationId = 0;
        private int mDuoEffectType = 0;
        private int mDualLensDepthMap = 0;

        private final int mIndex;
        private String mName;
        private String mLink;
        private String mMimeType;
        private Date mPubDate;
        private Item.Thumbnail mThumbnail;

        public FeedItem(Context ctx, int index) {
            mIndex = index;
            mName = null;
            mLink = null;
            mPubDate = null;
            mThumbnail = null;
        }

        private void checkContentList() {
            if (mContentsArrayList == null) {
                mContentsArrayList = new ArrayList<FeedItem>();
            }
        }

        public final int getIndex() {
            return mIndex;
        }

        public void setName(String name) {
            mName = name;
        }

        public final String getName() {
            return mName;
        }

        public void setLink(String link) {
            mLink = link;
        }

        public final String getLink() {
            return mLink;
        }

        public void setPubDate(Date pubDate) {
            mPubDate = pubDate;
        }

        public final Date getPubDate() {
            return mPubDate;
        }

        public void setThumbnail(Item.Thumbnail thumbnail) {
            mThumbnail = thumbnail;
        }

        public final List<FeedItem> getContentsArrayList() {
            checkContentList();
            // The wrapper is read-only but live, so children added later through add appear in a
            // list obtained earlier.
            return Collections.unmodifiableList(mContentsArrayList);
        }

        public void add(FeedItem item) {
            checkContentList();
            mContentsArrayList.add(item);
        }

        public void setDataType(int type) {
            mDataType = type;
        }

        public final int getDataType() {
            return mDataType;
        }

        public void setDuoEffectType(int type) {
            mDuoEffectType = type;
        }

        public final int getDuoEffectType() {
            return mDuoEffectType;
        }

        public void setDualLensDepthMap(int depthMap) {
            mDualLensDepthMap = depthMap;
        }

        public final int getDualLensDepthMap() {
            return mDualLensDepthMap;
        }

        @Override
        public int compareTo(FeedItem another) {
            // Compares the other item's date to this one, which reverses natural date order so a
            // sort puts the latest date first; both items need a non-null pub date, since a null
            // on either side throws NullPointerException.
            return another.getPubDate().compareTo(getPubDate());
        }

        public double getDuration() {
            return mDuration;
        }

        public void setDuration(double mDuration) {
            this.mDuration = mDuration;
        }

        public Point getSize() {
            return mSize;
        }

        public void setSize(Point point) {
            mSize.set(point.x, point.y);
        }

        public String getMimeType() {
            return mMimeType;
        }

        public void setMimeType(String mimeType) {
            this.mMimeType = mimeType;
        }

        public double getHighlightRank() {
            return highlightRank;
        }

        public void setHighlightRank(double highlightRank) {
            this.highlightRank = highlightRank;
        }

        public int getPriorityType() {
            // The data-type bit goes only into the returned value and the stored flags stay
            // unchanged; for example, stored flags 4 with data type 0 give 4 | 2 = 6, data type 1
            // gives 4 | 1 = 5, and any other type gives 4.
            if (this.mDataType == 0) {
                return (this.prorityType | 2);
            } else if (this.mDataType == 1) {
                return (this.prorityType | 1);
            } else {
                return this.prorityType;
            }
        }

        /**
         * Adds priority flags to the item; flags are combined with the | operator.
         */
        public void addPriorityType(int type) {
            // Bits can only be added here; no method in this class clears one once it is set.
            prorityType |= type;
        }

        public void setOrientation(int orientation) { mOrientation = orientation;}
        public int getOrientation() {
            return mOrientation;
        }

        public void setOrder(int order) {
            mOrder = order;
        }

        public int getOrder() {
            return mOrder;
        }
        public void setCollaborationId(int id) { mCollaborationId = id;}
        public int getCollaborationId() { return mCollaborationId;}
    }
    /**
     * The synchronized wrapper serializes single get and put calls across threads, but iterating
     * over it still needs the caller to hold the map's lock.
     */
    private static final Map<String, FeedItem> BUCKET_CACHE_MAP = Collections.synchronizedMap(new HashMap<String, FeedItem>());

}
