/*
 * Runs each media item through a fixed chain of filters and reports the first result that is not
 * IS_SUPPORT. The chain checks the trimmed-video MIME type first and the resolution second. It is
 * built once during static initialization and is shared by all callers.
 */
package com.htc.zeroediting.mediafilter;

import android.util.Log;

import com.htc.media.aggregator.feed.Item;

import java.util.ArrayList;
import java.util.List;

public class MediaFilter {
    final private static String TAG = MediaFilter.class.getSimpleName();
    private static List<BaseFilter> sFilterList = new ArrayList<BaseFilter>();
    static {
        sFilterList.add(new SupportTrimVideoFilter());
        sFilterList.add(new ResolutionFilter());
    }
    /**
     * Check if the item is support by VE.
     * @param item the alubm or media item
     * @return SupportCode
     */
    public static SupportCode getSupportCode(Item item) {      
        // Order matters: a video with an unlisted type returns UNKNOWN_MIME_TYPE before its
        // resolution is ever checked, and a null item stops at the first filter.
        for(BaseFilter filter: sFilterList) {
            SupportCode code = filter.getSupportCode(item);
            if(code != SupportCode.IS_SUPPORT) {
                Log.d(TAG, "Item is not supportted by " + filter.getClass().getSimpleName() + "  code: "
                        + code);
                return code;
            }
        }
        return SupportCode.IS_SUPPORT;  
    }
}
