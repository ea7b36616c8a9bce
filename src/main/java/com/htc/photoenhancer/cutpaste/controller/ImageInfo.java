/*
 * Holds one pasted image: its source bitmap, a transform matrix, a focus flag, its layer number
 * and a region of interest, the specific rect. A scaled display bitmap is cached for the last
 * width and height ratios requested, and a pluggable IScalable decides whether a zoom step may go
 * ahead. DefaultScalable blocks shrinking once two border points are within 100 units, and blocks
 * one-finger zoom near the midpoint.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.htc.photoenhancer.utility.ImageUtil;

public class ImageInfo{
	private Bitmap mBitmap;
	private Matrix mMatrix;
	private String mFilepath;
	private float mExtraDisplayRatio;
	private boolean mHasFocus;
	private boolean mIsFixed;
	private int mViewLayer; 
	private Rect mSpecificRect;
	private boolean mRatioChanged;

	/**
	 * Ratios that produced mDisplayBitmap; -1 means nothing is cached, so the first request always
	 * builds one.
	 */
	private float mWRatio;
	private float mHRatio;
	private Bitmap mDisplayBitmap;
	private IScalable mScalable;
	
	public ImageInfo(int viewLayer, Bitmap bitmap, String filepath,
			boolean isFixed, float extraDisplayRatio, Rect specificRect,boolean isRatioChanged, IScalable scalable) {
		mMatrix = new Matrix();
		mHasFocus = false;
		mWRatio = -1.0f;
		mHRatio = -1.0f;
		mDisplayBitmap = null;
		mRatioChanged = false;
		// Only a placeholder: setScalable in the next step stores the argument.
		mScalable = null;
		
		init(viewLayer, bitmap, filepath, isFixed, extraDisplayRatio, specificRect,isRatioChanged);
		setScalable(scalable);
	}
	
	private void init(int viewLayer, Bitmap bitmap, String filepath,
			boolean isFixed, float extraDisplayRatio, Rect specificRect,boolean isRatioChanged) {
		mViewLayer = viewLayer;
		mBitmap = bitmap;
		// A null or zero-sized rect falls back to the full bitmap bounds, so in that case the
		// bitmap must be non-null.
		mSpecificRect = (specificRect == null || specificRect.width() == 0 || specificRect.height() == 0 // Use the full bitmap if specificRect is not available.
				? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
				: specificRect);
		mFilepath = filepath;
		mIsFixed = isFixed;
		mExtraDisplayRatio = extraDisplayRatio;
		mRatioChanged=isRatioChanged;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n==========ImageInfo==========");
		sb.append("\nFilepath: ").append(mFilepath);
		sb.append("\nMatrix: ").append(mMatrix.toString());
		sb.append("\nmHasFocus: ").append(mHasFocus);
		sb.append("\nisFixed: ").append(mIsFixed);
		sb.append("\nxtraDisplayRatio: ").append(mExtraDisplayRatio);
		sb.append("\n=============================");
		return sb.toString();
	}
	
	/**
	 * Copies the values into the owned matrix, and null is ignored. getMatrix hands out that same
	 * live instance.
	 */
	public void setMatrix(Matrix matrix) {
		if (matrix != null) {
			mMatrix.set(matrix);
		}
	}
	
	public void setViewLayer(int viewLayer) {
		mViewLayer = viewLayer;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public Matrix getMatrix() {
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

	/**
	 * Rebuilds only when either ratio changes. The sizes are truncated: a 400x300 bitmap at 0.5
	 * and 0.5 gives 200x150, and asking again with the same ratios returns the cached bitmap.
	 */
	public Bitmap getDisplayBitmap(float wRatio, float hRatio) {	
		if (wRatio != mWRatio || hRatio != mHRatio) {
			mWRatio = wRatio;
			mHRatio = hRatio;
			int width = (int)(mBitmap.getWidth() * mWRatio);
			int height = (int)(mBitmap.getHeight() * mHRatio);
			mDisplayBitmap = ImageUtil.createBitmap(mBitmap, width, height);
		}
		return mDisplayBitmap;
	}
	
	public Bitmap getDisplayBitmap() {
		return mDisplayBitmap;
	}
	
	/**
	 * Resetting the ratios makes the next getDisplayBitmap(w, h) rebuild even with the same
	 * ratios.
	 */
	public void clear(){
		if(mDisplayBitmap!=null&&!mDisplayBitmap.isRecycled()){
			mDisplayBitmap.recycle();
		}
		mDisplayBitmap=null;
		mWRatio = -1.0f;
		mHRatio = -1.0f;
	}
	
	/**
	 * Left and top are floored and right and bottom ceiled, so the scaled rect fully covers the
	 * region. For example, (10,10,101,51) at 0.5 becomes (5,5,51,26).
	 */
	public Rect getDisplaySpecificRect(float wRatio, float hRatio) {
		int left = (int) Math.floor(mSpecificRect.left * wRatio);
		int top = (int) Math.floor(mSpecificRect.top * hRatio);
		int right = (int) Math.ceil(mSpecificRect.right * wRatio);
		int bottom = (int) Math.ceil(mSpecificRect.bottom * hRatio);
		return new Rect(left, top, right, bottom);
	}
	
	public Rect getSpecificRect() {
		return mSpecificRect;
	}
	
	public boolean getRatioChanged() {
		return mRatioChanged;
	}
	
	public void setScalable(IScalable scalable) {
		mScalable = scalable;
	}
	
	public IScalable getScalable() {
		return mScalable;
	}
	
	public interface IScalable {
		public boolean checkZoom(float dScale, float[] specificBorderPoints, int displayWidth, int displayHeight);
		public boolean checkOneFingerZoom(float dScale, float[] specificBorderPoints, int displayWidth, int displayHeight, PointF mid, float eventX, float eventY);
	}
	
	public static class DefaultScalable implements IScalable {

		@Override
		public boolean checkZoom(float dScale, float[] specificBorderPoints,
				int displayWidth, int displayHeight) {
			// Points 0,1 and 6,7 are taken as the x,y of two border corners. Example: (0,0) and
			// (60,0) are 60 apart, so a scale of 0.9 is refused, while any scale of 1 or more is
			// allowed.
			if (Math.sqrt(
					Math.pow(specificBorderPoints[0] - specificBorderPoints[6], 2) +
					Math.pow(specificBorderPoints[1] - specificBorderPoints[7], 2)) < 100
					&& dScale < 1.0f) {
				return false;
			}
			return true;
		}

		@Override
		public boolean checkOneFingerZoom(float dScale,
				float[] specificBorderPoints, int displayWidth,
				int displayHeight, PointF mid, float eventX, float eventY) {
			// The scale is not checked: any drag that ends within 100 units of the midpoint is
			// refused.
			if (Math.sqrt(
					Math.pow(mid.x - eventX, 2) +
					Math.pow(mid.y - eventY, 2)) < 100) {
				return false;
			}
			return true;
		}
		
	}
}
