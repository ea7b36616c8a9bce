/*
 * Holds one pasted image's state: its source bitmap, the region of it in use, a transform matrix,
 * a focus flag, a layer index and a scaling strategy, plus a cached copy of the bitmap scaled for
 * display. getDisplayBitmap rebuilds that copy only when the requested width or height ratio
 * differs from the last one. clear recycles the copy and resets the ratios so the next request
 * rebuilds it. getDisplaySpecificRect maps the region into the same scaled coordinates.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.htc.photoenhancer.utility.ImageUtil;

/**
 * This class will store the information of an image.
 */
public class ImageInfo2 {
    /* 
     * The LayerIndex will represent the layer of this image.
     */
    private int mViewLayer;
    private Bitmap mBitmap; /* Original Bitmap */
    private Matrix mMatrix = new Matrix();
    private String mFilepath; /* File path of the image */
    private boolean mHasFocus = false;
    /**
     * Ratios of the current display copy; -1 means no copy has been built since construction or
     * the last clear.
     */
    private float mWRatio = -1.0f;
    private float mHRatio = -1.0f;
    private Bitmap mDisplayBitmap = null; /* The original bitmap scaled by the display ratios */
    // Keep the ratio which has been changed by scaling.
    private float mExtraDisplayRatio;
    private boolean mIsFixed;
    private Rect mSpecificRect; /* Region of the bitmap; the whole bitmap when none is given */
    private boolean mRatioChanged = false;
    private ImageScalable mScalable = null;

    public ImageInfo2(int viewLayer, Bitmap bit, String filepath, boolean isFixed,
            float extraDisplayRatio, Rect specificRect, boolean ratioChanged, ImageScalable _scalable) {
        init(viewLayer, bit, filepath, isFixed, extraDisplayRatio, specificRect, ratioChanged);
        setScalable(_scalable);
    }

    private void init(int viewLayer, Bitmap bit, String filepath, boolean isfixed,
            float extraDisplayRatio, Rect specificRect, boolean ratioChanged) {

        mViewLayer = viewLayer;
        mBitmap = bit;
        // A null region, or one with zero width or height, falls back to the full bitmap bounds,
        // so bit must not be null. For example, an empty region on a 200x100 bitmap becomes
        // (0,0,200,100).
        if (specificRect == null || specificRect.width()==0 ||specificRect.height()==0 )
            mSpecificRect = new Rect(0, 0, bit.getWidth(), bit.getHeight());
        else
            mSpecificRect = specificRect;

        mFilepath = filepath;
        mIsFixed = isfixed;
        mExtraDisplayRatio = extraDisplayRatio;
        mRatioChanged = ratioChanged;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("\n==========ImageInfo==========");
        builder.append("\nFilepath: ").append(mFilepath);
        builder.append("\nMatrix: ").append(mMatrix.toString());
        builder.append("\nmHasFocus: ").append(mHasFocus);
        builder.append("\nisFixed: ").append(mIsFixed);
        builder.append("\nxtraDisplayRatio: ").append(mExtraDisplayRatio);
        builder.append("\n=============================");

        return builder.toString();
    }

    public void setMatrix(Matrix matrix) {
        if (matrix != null) {
            // Copies the values into the owned matrix rather than keeping the caller's object;
            // null leaves the current transform unchanged.
            mMatrix.set(matrix);
        }
    }

    public void setViewLayer(int layer) {
        mViewLayer = layer;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Matrix getMatrix() {
        // Returns the owned instance, so changes made by the caller alter this image's transform.
        return mMatrix;
    }

    public String getFilepath() {
        return mFilepath;
    }

    public float getExtraDisplayRatio() {
        return mExtraDisplayRatio;
    }

    public boolean hasFocus() {
        return mHasFocus;
    }

    public void requestFocus() {
        mHasFocus = true;
    }

    public void clearFocus() {
        mHasFocus = false;
    }

    public boolean isFixed() {
        return mIsFixed;
    }

    public Bitmap getDisplayBitmap(float wRatio, float hRatio) {
        if ((wRatio != mWRatio) || (hRatio != mHRatio)) {
            mWRatio = wRatio;
            mHRatio = hRatio;

            // For example, a 400x300 bitmap at ratios 0.5 and 0.5 gives 200x150; the cast
            // truncates, so 0.333 on a width of 400 gives 133.
            int scaleWidth = (int) (mBitmap.getWidth() * mWRatio);
            int scaleHeight = (int) (mBitmap.getHeight() * mHRatio);
            mDisplayBitmap = ImageUtil.createBitmap(mBitmap, scaleWidth, scaleHeight);
        }
        return mDisplayBitmap;
    }

    /**
     * Returns the last built copy without rebuilding; null before the first build or after clear.
     */
    public Bitmap getDisplayBitmap() {
        return mDisplayBitmap;
    }

    public void clear() {
        // Only the scaled copy is recycled; the source bitmap is not touched here.
        if ((mDisplayBitmap != null) && !mDisplayBitmap.isRecycled()) {
            mDisplayBitmap.recycle();
        }
        mDisplayBitmap = null;
        mWRatio = -1.0f;
        mHRatio = -1.0f;
    }

    public Rect getDisplaySpecificRect(float wRatio, float hRatio) {
        // Round outward so the scaled rect never loses a partially covered pixel.
        int left = (int)Math.floor(mSpecificRect.left*wRatio);
        int top = (int)Math.floor(mSpecificRect.top*hRatio);
        int right = (int)Math.ceil(mSpecificRect.right*wRatio);
        int bottom = (int)Math.ceil(mSpecificRect.bottom*hRatio);

        // For example, region (3,3,7,7) at ratio 0.5 gives (1.5,1.5,3.5,3.5) before rounding and
        // becomes (1,1,4,4).
        return new Rect(left,top,right,bottom);

    }

    public Rect getSpecificRect() {
        return mSpecificRect;
    }

    public boolean getRatioChanged() {
        return mRatioChanged;
    }

    public void setScalable(ImageScalable _scalable) {
        mScalable = _scalable;
    }

    public ImageScalable getScalable() {
        return mScalable;
    }

}
