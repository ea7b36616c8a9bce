package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The item prototype of a FullFilmView: draws one item's bitmap fitted into the view (whole
 * image, centred, aspect kept), scaled further by the zoom about the view's centre.
 */
public class GalleryFullScreenViewItem {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mEmptyPaint = new Paint();
    private boolean mFromSceneLocalPhotoZoeFrames = false;

    public GalleryFullScreenViewItem(Context context, Context sunnyContext) {
        mEmptyPaint.setColor(Color.DKGRAY);
    }

    /** The frames of a Zoe are shown one by one from the frames scene. */
    public void setFromSceneLocalPhotoZoeFrames(boolean fromZoeFrames) {
        mFromSceneLocalPhotoZoeFrames = fromZoeFrames;
    }

    public boolean isFromSceneLocalPhotoZoeFrames() {
        return mFromSceneLocalPhotoZoeFrames;
    }

    /** Where the bitmap of the given size stands in a view of width x height at the given zoom, panned by (panX, panY). */
    public RectF getImageBounds(int bitmapWidth, int bitmapHeight, int width, int height, float zoom, float panX, float panY) {
        float fit = Math.min(width / (float) bitmapWidth, height / (float) bitmapHeight) * zoom;
        float w = bitmapWidth * fit, h = bitmapHeight * fit;
        float left = (width - w) / 2f + panX, top = (height - h) / 2f + panY;
        return new RectF(left, top, left + w, top + h);
    }

    /** Draws the item at horizontal offset dx; an item with no bitmap yet shows a plain grey frame. */
    public void draw(Canvas canvas, Bitmap bitmap, float dx, int width, int height, float zoom, float panX, float panY) {
        if (bitmap == null || bitmap.isRecycled()) {
            float inset = Math.min(width, height) / 4f;
            canvas.drawRect(dx + inset, inset, dx + width - inset, height - inset, mEmptyPaint);
            return;
        }
        RectF bounds = getImageBounds(bitmap.getWidth(), bitmap.getHeight(), width, height, zoom, panX, panY);
        bounds.offset(dx, 0);
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(bitmap, m, mPaint);
    }
}
