/*
 * Reads a video's width, height and highlight rank from its feed item once, at construction, and
 * turns the rank into an integer importance score. It also holds a list of region points, read and
 * trimmed by index. Parsing installs that list new and empty, so right after construction
 * getROIRegionsSize reports 0.
 */
package com.htc.zeroediting.playlist.common;

import android.graphics.Point;
import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaSourceVideoAttribute {

    private static final String LOGTAG = "MediaSourceVideoAttribute";

    private String mLink;
    private int mWidth = 0;
    private int mHeight = 0;
    private double mHighlightRank;
    private LocalImageVideoAssetsLoader.FeedItem mFeedItem;
    private List<MediaSourceRegion> mROIRegions;
    private int mNextROIRegionIndex;
    private int mImportance;

    /**
     * parseVideoAttribute must run before updateImportance because the score is derived from the
     * rank it loads; a null feed item makes parsing throw NullPointerException.
     */
    MediaSourceVideoAttribute(String link, LocalImageVideoAssetsLoader.FeedItem fItem) {
        this.mLink = link;
        this.mFeedItem = fItem;
        this.mWidth = 0;
        this.mHeight = 0;
        this.mHighlightRank = 0;
        parseVideoAttribute();
        updateImportance();
    }

    /**
     * Inner, non-static class, so each region is created through an enclosing attribute instance;
     * the one-argument constructor gives importance 0.
     */
    public class MediaSourceRegion {
        private Point mRegion;
        private int mImportance;

        MediaSourceRegion(Point ptPoint) {
            this(ptPoint, 0);
        }

        MediaSourceRegion(Point ptPoint, int nImportance) {
            mRegion = ptPoint;
            mImportance = nImportance;
        }

        public void setRegion(Point ptPoint) {
            mRegion = ptPoint;
        }

        public Point getRegion() {
            return mRegion;
        }

        public int getImportance() {
            return mImportance;
        }
    }

    private void printROIRegion() {
        Log.d(LOGTAG, "[MMSU] -------------------- printROIRegion ----------------------------------------");
        if (mROIRegions != null){
            Log.d(LOGTAG, "[MMSU] mROIRegions.size() = " + mROIRegions.size());
            if (mROIRegions.size() > 0){
                for (int cnt = 0; cnt < mROIRegions.size(); cnt ++){
                    Log.d(LOGTAG, "[MMSU] mROIRegions[" + cnt + "] = (" + mROIRegions.get(cnt).getRegion().x  + ", " + mROIRegions.get(cnt).getRegion().y + ")");
                }
            }
        }
    }
    
    private void parseVideoAttribute() {
        Log.d(LOGTAG, "[MMSU] -------------------- parseVideoAttribute ----------------------------------------");
        List<MediaSourceRegion> ptROIRegions = new ArrayList<MediaSourceRegion>();
        
        this.mWidth = mFeedItem.getSize().x;
        this.mHeight = mFeedItem.getSize().y;
        this.mHighlightRank = mFeedItem.getHighlightRank();

        Log.d(LOGTAG, "[MMSU] mWidth = " + mWidth);
        Log.d(LOGTAG, "[MMSU] mHeight = " + mHeight);
        Log.d(LOGTAG, "[MMSU] mHighlightRank = " + mHighlightRank);

        this.mROIRegions = ptROIRegions;
    }

    private void updateImportance() {
        // Scales the rank by 100 and truncates toward zero: a rank of 0.756 gives 75, and any rank
        // from 0 up to but not including 0.01 gives 0.
        this.mImportance = (int)(this.mHighlightRank * 100); 
    }

    public int getImportance() {
        return this.mImportance;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getROIRegionsSize() {
        int ret = 0;
        if (mROIRegions != null)
            ret = mROIRegions.size();

        return ret;
    }

    /**
     * mNextROIRegionIndex is never assigned, so it stays 0 and this returns the first region; on
     * an empty list ArrayList.get throws IndexOutOfBoundsException.
     */
    public Point getNextROIRegion() {
        Point retPtr = null;
        if (mROIRegions != null)
            retPtr = mROIRegions.get(mNextROIRegionIndex).getRegion();

        return retPtr;
    }

    public Point getROIRegion(int nIndex) {
        Point retPtr = null;
        if (mROIRegions != null)
            retPtr = mROIRegions.get(nIndex).getRegion();

        return retPtr;
    }

    /**
     * Removing shifts later regions down one index, so an index read before a removal may
     * afterwards point at a different region.
     */
    public void removeROIRegion(int nIndex) {
        if (mROIRegions != null)
            mROIRegions.remove(nIndex);
    }

}
