/*
 * Static helpers that read a feed item: getName picks a display name, and the is* checks test bits
 * of getPriorityType, each returning false for a null item.
 */
package com.htc.zeroediting.playlist.common;

import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;

public class MediaSourceUtil {

    private static final String LOGTAG = "MediaSourceUtil";
    
    /**
     * With no name, takes the text after the last '/' of the link, e.g. "dir/clip.mp4" gives
     * "clip.mp4"; a link without '/' comes back whole because lastIndexOf returns -1, and any
     * exception yields the raw link.
     */
    public static String getName(LocalImageVideoAssetsLoader.FeedItem fi) {
        String name;

        try {
            if (fi.getName() != null) {
                name = fi.getName();
            } else {
                name = fi.getLink().substring(fi.getLink().lastIndexOf("/") + 1,fi.getLink().length());
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "getName Exception !!");
            name = fi.getLink();
        }
        return name;
    }
    
    public static boolean isZoeCoverImage(LocalImageVideoAssetsLoader.FeedItem item) {
        if (item != null) {
            if ((item.getPriorityType() & 0x80) == 0x80) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isManualHightLight(LocalImageVideoAssetsLoader.FeedItem item) {
        if (item != null) {
            if ((item.getPriorityType() & 0x1000) == 0x1000) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isZoeMedia(LocalImageVideoAssetsLoader.FeedItem item) {
        if (item != null) {
            if ((item.getPriorityType() & 0x10) == 0x10) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Needs all three bits of 0x51 set: 0x53 passes because 0x53 & 0x51 is 0x51, while 0x50 fails;
     * any item passing here also passes isZoeMedia.
     */
    public static boolean isNewZoeVideo(LocalImageVideoAssetsLoader.FeedItem item) {
        if (item != null) {
            if ((item.getPriorityType() & 0x51)
                    == 0x51) {
                return true;
            }
        }
        return false;
    }
}
