/*
 * Holds at most one Zoe extractor: setDataSource releases any earlier one before opening the new
 * path, getCoverIndex reads the int under "ZCVR", and release frees it.
 */
package com.htc.album.helper;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.media.zoe.HtcZoeExtractor;

/**
 * Reads a Zoe file's metadata: its cover index (the "ZCVR" entry), -1 when it has none.
 */
public class ZoeInfoRetriever {
    private static final String TAG = "ZoeInfoRetriever";
    private HtcZoeExtractor mExtractor = null;

    public void setDataSource(String path) {
        release();
        if (path == null) return;
        mExtractor = new HtcZoeExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (Exception e) {
            Log.w(TAG, "[setDataSource] " + e);
            // A failed open frees the extractor, so getCoverIndex returns -1 rather than reading a
            // source that was never set.
            release();
        }
    }

    public int getCoverIndex() {
        return mExtractor == null ? -1 : mExtractor.extractHtcMetadataAsInt("ZCVR");
    }

    public void release() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
