package com.htc.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The older full-screen viewer's image view: a bitmap fitted into the view (the base matrix) and
 * zoomed and panned over it (the supplementary matrix). It keeps the thumbnail and the full bitmap
 * of its image and shows one of them.
 */
public abstract class ImageViewTouchBase extends TwoMatrixImageView {
    protected Bitmap mThumbBitmap;
    protected Bitmap mFullBitmap;
    protected int mBitmapOriW;
    protected int mBitmapOriH;
    protected float mBaseMinZoom = 1f;
    protected float mLastZoomCenterX;
    protected float mLastZoomCenterY;
    protected boolean mIsZooming;
    protected boolean mHQLoaded;
    protected boolean mUseBestFit;
    protected int mViewMode;
    protected String name;

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBitmapDisplayed != null) {
            setBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            updateImageMatrix();
        }
    }

    /** Mode 1 is the online albums' viewer, 0 the local one. */
    public void changeMode(int mode) {
        mViewMode = mode;
    }

    public void setUseBestFit(boolean useBestFit) {
        mUseBestFit = useBestFit;
    }

    public void setImageBitmap(Bitmap bitmap, boolean resetSupp, boolean isThumbnail) {
        setImageBitmapResetBase(bitmap, resetSupp, isThumbnail);
    }

    /** Shows the bitmap fitted anew; resetSupp also drops the zoom and pan. */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean isThumbnail) {
        mBitmapDisplayed = bitmap;
        mBitmapIsThumbnail = isThumbnail;
        if (isThumbnail) {
            mThumbBitmap = bitmap;
        } else {
            mFullBitmap = bitmap;
        }
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            setBaseMatrix(bitmap, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        if (resetSupp) mSuppMatrix.reset();
        updateImageMatrix();
    }

    /** Shows the thumbnail (0) or the full bitmap (1) where it is there. */
    public void switchBitmap(int which) {
        Bitmap b = which == 0 ? mThumbBitmap : mFullBitmap;
        if (b != null && !b.isRecycled() && b != mBitmapDisplayed) {
            setImageBitmapResetBase(b, false, which == 0);
        }
    }

    public void recycleBitmaps() {
        super.setImageBitmap(null);
        if (mFullBitmap != null && mFullBitmap != mThumbBitmap && !mFullBitmap.isRecycled()) mFullBitmap.recycle();
        if (mThumbBitmap != null && !mThumbBitmap.isRecycled()) mThumbBitmap.recycle();
        mFullBitmap = null;
        mThumbBitmap = null;
        mBitmapDisplayed = null;
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        recycleBitmaps();
    }

    /** Takes over the other view's bitmaps and matrices; the other view is left empty. */
    public void copyFrom(ImageViewTouchBase src) {
        mThumbBitmap = src.mThumbBitmap;
        mFullBitmap = src.mFullBitmap;
        mBitmapIsThumbnail = src.mBitmapIsThumbnail;
        mBitmapDisplayed = src.mBitmapDisplayed;
        mBaseMatrix.set(src.mBaseMatrix);
        mSuppMatrix.set(src.mSuppMatrix);
        super.setImageBitmap(mBitmapDisplayed);
        updateImageMatrix();
        src.mThumbBitmap = null;
        src.mFullBitmap = null;
        src.mBitmapDisplayed = null;
        src.setImageDrawable(null);
    }

    /** Fits the bitmap into the view, centred, no larger than its own size unless best fit is on. */
    protected void setBaseMatrix(Bitmap bitmap, Matrix matrix) {
        matrix.reset();
        if (bitmap == null) return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || w <= 0 || h <= 0) return;
        calculateZoomRatio(viewWidth, viewHeight, w, h);
        float scale = Math.min(viewWidth / w, viewHeight / h);
        if (!mUseBestFit) scale = Math.min(scale, 1f);
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /** The smallest zoom is the one that fits the whole image. */
    protected void calculateZoomRatio(float viewWidth, float viewHeight, float w, float h) {
        mBaseMinZoom = Math.min(1f, Math.min(viewWidth / w, viewHeight / h));
    }

    protected float getValue(Matrix matrix, int which) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[which];
    }

    protected float getSkewX(Matrix matrix) {
        return getValue(matrix, Matrix.MSKEW_X);
    }

    protected float getSkewY(Matrix matrix) {
        return getValue(matrix, Matrix.MSKEW_Y);
    }

    protected float getTranslateX(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_X);
    }

    protected float getTranslateY(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_Y);
    }

    /** Zooming in stops where the image is four times the view or its own size twice over. */
    public float getMaxZoom() {
        if (mBitmapDisplayed == null) return 1f;
        float fw = (float) mBitmapDisplayed.getWidth() / Math.max(1, getWidth());
        float fh = (float) mBitmapDisplayed.getHeight() / Math.max(1, getHeight());
        return Math.max(2f, Math.max(fw, fh) * 4f);
    }

    public float getDoubleTapZoom() {
        return Math.min(getMaxZoom(), 2f);
    }

    /** 1: zoomed past the largest zoom, 2: below the fitted size, 0: in between. */
    public int getZoomStatus() {
        float scale = getScale();
        if (scale > getMaxZoom()) return 1;
        if (scale < 1f) return 2;
        return 0;
    }

    protected void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        updateImageMatrix();
    }

    protected void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        center(true, true, false);
    }

    protected void zoomIn() {
        zoomIn(1.25f);
    }

    protected void zoomIn(float rate) {
        if (getScale() >= getMaxZoom()) return;
        zoomTo(Math.min(getMaxZoom(), getScale() * rate));
    }

    protected void zoomOut() {
        zoomTo(Math.max(mBaseMinZoom, getScale() / 1.25f));
    }

    protected void zoomInAt(float scale, float centerX, float centerY) {
        mLastZoomCenterX = centerX;
        mLastZoomCenterY = centerY;
        zoomTo(Math.min(scale, getMaxZoom()), centerX, centerY);
    }

    /** Zooms to scale around the point over durationMs, then tells where the image ended. */
    protected void smartZoom(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float oldScale = getScale();
        final long start = System.currentTimeMillis();
        mIsZooming = true;
        mHandler.post(new Runnable() {
            public void run() {
                float t = Math.min(durationMs, System.currentTimeMillis() - start);
                zoomTo(oldScale + (scale - oldScale) * (durationMs <= 0 ? 1f : t / durationMs), centerX, centerY);
                if (t < durationMs) {
                    mHandler.post(this);
                } else {
                    mIsZooming = false;
                    afterZoomAnimation(getTranslateX(mSuppMatrix), getTranslateY(mSuppMatrix));
                }
            }
        });
    }

    /** A trackball roll pans the image the other way, as a finger drag would. */
    public boolean handleTrackballEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE) return false;
        panBy(-event.getX() * getWidth() / 10f, -event.getY() * getHeight() / 10f);
        center(true, true, false);
        return true;
    }

    /** Zooms to scale over durationMs and brings the point to the middle of the view. */
    protected void zoomToCenterByTime(float scale, int x, int y, float durationMs) {
        panBy(getWidth() / 2f - x, getHeight() / 2f - y);
        smartZoom(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    protected void zoomOutByTime(float scale, float centerX, float centerY, float durationMs) {
        smartZoom(Math.max(scale, mBaseMinZoom), centerX, centerY, durationMs);
    }

    protected void afterZoomAnimation(float offsetX, float offsetY) {
    }
}
