package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

/** The photo editor's zoomable image view: fitted to the view, zoomed up to four times the fill size. */
public abstract class ImageViewTouchBase extends com.htc.album.TwoMatrixImageView {
    int mThisWidth = -1, mThisHeight = -1;
    float mMaxZoom;
    private Runnable mOnLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        }
        if (mBitmapDisplayed != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            updateImageMatrix();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    public void setImageBitmap(Bitmap bitmap, boolean isThumbnail) {
        super.setImageBitmap(bitmap);
        mBitmapDisplayed = bitmap;
        mBitmapIsThumbnail = isThumbnail;
    }

    /** Shows bitmap fitted to the view; resetSupp drops the user's zoom and pan. Waits for the first layout. */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, final boolean isThumbnail) {
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp, isThumbnail);
                }
            };
            return;
        }
        if (bitmap != null) {
            getProperBaseMatrix(bitmap, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        setImageBitmap(bitmap, isThumbnail);
        if (resetSupp) mSuppMatrix.reset();
        updateImageMatrix();
        mMaxZoom = maxZoom();
    }

    /** Whether a bitmap smaller than the view is scaled up to fit it; otherwise it is shown at most at 1:1. */
    protected boolean usePerfectFitBitmap() {
        return true;
    }

    private void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth(), viewHeight = getHeight();
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        matrix.reset();
        float scale = Math.min(viewWidth / w, viewHeight / h);
        if (!usePerfectFitBitmap()) scale = Math.min(scale, 1f);
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /** The largest zoom: the bitmap at four times the size that fills the view. */
    protected float maxZoom() {
        if (mBitmapDisplayed == null) return 1f;
        float fw = (float) mBitmapDisplayed.getWidth() / mThisWidth;
        float fh = (float) mBitmapDisplayed.getHeight() / mThisHeight;
        return Math.max(1f, Math.max(fw, fh) * 4);
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        if (scale > mMaxZoom) scale = mMaxZoom;
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        updateImageMatrix();
        center(true, true, false);
    }

    /** Zooms to scale in steps over durationMs, then calls doneZoomTo. */
    protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float incrementPerMs = (scale - getScale()) / durationMs;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            public void run() {
                float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
                zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
                if (currentMs < durationMs) {
                    mHandler.post(this);
                } else {
                    doneZoomTo();
                }
            }
        });
    }

    /** Called when an animated zoom ends. */
    protected void doneZoomTo() {
    }

    protected void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        updateImageMatrix();
    }

    /** Maps the point xy (in place) through the matrix. */
    protected void translatePoint(Matrix matrix, float[] xy) {
        matrix.mapPoints(xy);
    }

    /** Drops and recycles the bitmap shown. */
    public void forceRecycleBitmaps() {
        Bitmap b = mBitmapDisplayed;
        super.setImageBitmap(null);
        mBitmapDisplayed = null;
        if (b != null && !b.isRecycled()) b.recycle();
    }
}
