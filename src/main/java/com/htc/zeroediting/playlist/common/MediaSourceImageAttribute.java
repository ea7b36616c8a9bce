/*
 * Holds the size and importance score of one image used in a playlist. The constructor takes the
 * size from the feed item's cached value or, failing that, decodes only the file's bounds. It then
 * derives importance from the item's highlight rank, and afterwards the object is only read
 * through its getters.
 */
package com.htc.zeroediting.playlist.common;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.util.ViewUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaSourceImageAttribute {
    private static final String LOGTAG = "MediaSourceImageAttribute";
    protected static final Logger LOG = Logger.getLogger(MediaSourceImageAttribute.class.getName());
   

    private String mLink;
    private int mWidth, mHeight, mImportance;
    private double mHighlightRank;
    private int mFaceNum, mFaceSmileNum;
    private List<Rect> mFaceSmileRegions;
    private LocalImageVideoAssetsLoader.FeedItem mFeedItem;

    /**
     * parseImageAttribute must run before updateImportance, because importance is computed from
     * the rank that parsing sets; if parsing throws, the fields keep the zeros set here.
     */
    MediaSourceImageAttribute(String link, LocalImageVideoAssetsLoader.FeedItem feedItem) {
        mLink = link;
        mFeedItem = feedItem;
        mWidth = 0;
        mHeight = 0;
        mHighlightRank = 0;
        parseImageAttribute(link);
        updateImportance();
    }
    
    private void parseImageAttribute(String link) {
        try {
            Log.d(LOGTAG, "[MMSU] -------------------- parseImageAttribute ----------------------------------------");
            // A null feed item has no cached size, so the size is decoded from the file. The
            // rank then stays at 0, so importance is 0.
            Point size = mFeedItem != null ? mFeedItem.getSize() : new Point(0, 0);
            double spendTimeCounter = ViewUtils.getSeconds();
            // A cached size is used only when both sides are positive; otherwise the file is
            // decoded.
            if(size.x>0&&size.y>0) {
                mWidth = size.x;
                mHeight = size.y;
            }
            else {
                // decode only the bounds to learn the image size
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, no pixels are allocated and the call only fills
                // outWidth and outHeight, which become -1 if decoding fails.
                BitmapFactory.decodeFile(link, opts);
                mWidth = opts.outWidth;
                mHeight = opts.outHeight;
                // The decoded size is written back to the feed item, so the next attribute built
                // for the same item skips decoding.
                if(mFeedItem!=null)
                    mFeedItem.setSize(new Point(mWidth, mHeight));
            }
            LOG.log(Level.INFO, "Spend " + (ViewUtils.getSeconds() - spendTimeCounter)+ 
                    " to decode " + link + "'s size.");
            // the highlight rank drives the importance
            mHighlightRank = mFeedItem.getHighlightRank();
        } catch (Throwable t) {
            Log.d(LOGTAG, "[MMSU] Throwable t = " + t);
        }
    }

    private void updateImportance() {
        // Scales the rank by 100 and truncates it: a rank of 0.734 gives an importance of 73.
        mImportance = (int)(mHighlightRank*100);
    }

    public int getImportance() {
        return mImportance;
    }
    public int getFaceNum() {
        return mFaceNum;
    }
    public int getFaceSmileNum() {
        return mFaceSmileNum;
    }
    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }
}
