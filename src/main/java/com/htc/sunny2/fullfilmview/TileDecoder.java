package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.htc.album.AlbumUtility.Log;

import java.io.IOException;

/**
 * Decodes regions of the shown image at full resolution while it is zoomed. A scene makes it
 * invalid (and frees the decoder) when it leaves or runs short of memory.
 */
public class TileDecoder {
    private static final String TAG = "TileDecoder";
    private BitmapRegionDecoder mDecoder = null;
    private String mPath = null;
    private boolean mValid = true;

    public synchronized void setValid(boolean valid) {
        mValid = valid;
    }

    public synchronized void freeBitmapRegionDecoder() {
        if (mDecoder != null) mDecoder.recycle();
        mDecoder = null;
        mPath = null;
    }

    /** The region of the file at path, in the file's pixels, decoded at 1/sampleSize; null when invalid or unreadable. */
    public synchronized Bitmap decodeRegion(String path, Rect region, int sampleSize) {
        if (!mValid || path == null) return null;
        try {
            if (!path.equals(mPath)) {
                freeBitmapRegionDecoder();
                mDecoder = BitmapRegionDecoder.newInstance(path, false);
                mPath = path;
            }
            if (mDecoder == null) return null;
            Rect r = new Rect(region);
            if (!r.intersect(0, 0, mDecoder.getWidth(), mDecoder.getHeight())) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sampleSize);
            return mDecoder.decodeRegion(r, options);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "[decodeRegion] " + path + ": " + e);
            return null;
        }
    }
}
