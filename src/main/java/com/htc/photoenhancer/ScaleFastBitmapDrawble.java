/*
 * Draws the whole bitmap stretched over the drawable's bounds with the drawable's paint, and
 * reports the bitmap's own pixel size as its intrinsic size.
 */
package com.htc.photoenhancer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap drawable that scales without filtering, so a preview redraws fast while it changes. */
public class ScaleFastBitmapDrawble extends BitmapDrawable {
    private final Rect mSrc = new Rect();

    public ScaleFastBitmapDrawble(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        setFilterBitmap(false);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap b = getBitmap();
        // A recycled bitmap throws when drawn on a canvas, so the frame is skipped instead.
        if (b == null || b.isRecycled()) return;
        // The source is the full bitmap, so it is stretched to any bounds: a 100 x 50 bitmap in
        // 200 x 200 bounds loses its aspect ratio.
        mSrc.set(0, 0, b.getWidth(), b.getHeight());
        canvas.drawBitmap(b, mSrc, getBounds(), getPaint());
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = getBitmap();
        // -1 is the Drawable convention for having no intrinsic size.
        return b == null ? -1 : b.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = getBitmap();
        return b == null ? -1 : b.getHeight();
    }
}
