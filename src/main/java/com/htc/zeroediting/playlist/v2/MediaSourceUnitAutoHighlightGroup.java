/*
 * Group tagged with its class name that keeps only units whose feed item has a highlight rank
 * above zero.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;

public class MediaSourceUnitAutoHighlightGroup
        extends MediaSourceUnitGroup {

    private final static String LOGTAG = "MediaSourceUnitAutoHighlightGroup";

    public MediaSourceUnitAutoHighlightGroup() {
        mTag = MediaSourceUnitAutoHighlightGroup.class.getName();
    }

    /**
     * Each accepted unit goes into both the working and the original list, so a later reset
     * restores the same selection; nothing is cleared first, so a second call adds duplicates, and
     * null entries or units without a feed item are skipped.
     */
    public void initGroup(ArrayList<MediaSourceUnit> msuList) {

        for (int cnt = 0; cnt < msuList.size(); cnt++) {
            MediaSourceUnit msu = msuList.get(cnt);
            if (msu != null && this.getAutoHighlight(msu)) {
                addMediaSourceUnit(msu);
                addMediaSourceUnitOriginal(msu);
            }
        }
    }

    private boolean getAutoHighlight(MediaSourceUnit msuMSU) {
        boolean ret = false;

        LocalImageVideoAssetsLoader.FeedItem fi = msuMSU.getFeedItem();
        if (fi != null && fi.getHighlightRank() > 0) {
            ret = true;
        }

        return ret;
    }
}
