package com.htc.album;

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
 * the view, the supplementary matrix holds the user's zoom and pan on top of it. The photo
 * editor's and the older viewer's ImageViewTouchBase build on it.
 */
public abstract class TwoMatrixImageView extends ImageView {
    /** Fits the bitmap to the view. */
    protected Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the base matrix. */
    protected Matrix mSuppMatrix = new Matrix();
    protected final Matrix mDisplayMatrix = new Matrix();
    protected final float[] mMatrixValues = new float[9];

    protected Bitmap mBitmapDisplayed;
    protected boolean mBitmapIsThumbnail;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public TwoMatrixImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public TwoMatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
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

    protected void postTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
    }
}
