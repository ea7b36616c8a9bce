package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its bitmap through two matrices: the base matrix fits the bitmap to
 * the view, the supplementary matrix holds the user's zoom and pan on top of it.
 */
public abstract class ImageViewTouchBase extends ImageView {
    /** Fits the bitmap to the view. */
    protected Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the base matrix. */
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    protected Bitmap mBitmapDisplayed;
    protected boolean mBitmapIsThumbnail;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    int mThisWidth = -1, mThisHeight = -1;
    float mMaxZoom;
    private Runnable mOnLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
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

    /** Shows the current base and supplementary matrices. */
    protected void updateImageMatrix() {
        setImageMatrix(getImageViewMatrix());
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    protected float getScale(Matrix matrix) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public float getScale() {
        return getScale(mSuppMatrix);
    }

    /** The largest zoom: the bitmap at four times the size that fills the view. */
    protected float maxZoom() {
        if (mBitmapDisplayed == null) return 1f;
        float fw = (float) mBitmapDisplayed.getWidth() / mThisWidth;
        float fh = (float) mBitmapDisplayed.getHeight() / mThisHeight;
        return Math.max(1f, Math.max(fw, fh) * 4);
    }

    /** Moves the image so that it is centred, or has no gap at an edge, on the chosen axes. */
    public void center(boolean horizontal, boolean vertical, boolean animate) {
        if (mBitmapDisplayed == null) return;
        Matrix m = getImageViewMatrix();
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
        m.mapRect(rect);
        float deltaX = 0, deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        postTranslate(deltaX, deltaY);
        updateImageMatrix();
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

    protected void postTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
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
