package com.htc.photoenhancer.utility;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bitmaps handed back after use, lent out again for renders of the same size so each frame
 * needs no new allocation.
 */
public class BitmapCache {
    private static final int MAX_CACHED = 4;
    private final ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    /** A mutable ARGB_8888 bitmap of the size: a cached one when there is one, else a new one. */
    public synchronized Bitmap getBitmap(int width, int height) {
        for (Iterator<Bitmap> it = mBitmaps.iterator(); it.hasNext();) {
            Bitmap b = it.next();
            if (b.isRecycled()) {
                it.remove();
            } else if (b.getWidth() == width && b.getHeight() == height) {
                it.remove();
                return b;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Takes back a bitmap its user no longer shows; the oldest is dropped when the cache is full. */
    public synchronized void cache(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || mBitmaps.contains(bitmap)) return;
        if (mBitmaps.size() >= MAX_CACHED) mBitmaps.remove(0);
        mBitmaps.add(bitmap);
    }
}
