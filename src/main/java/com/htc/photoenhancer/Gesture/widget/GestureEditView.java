/*
 * Shows a bitmap through its own transform matrix and lets callers zoom and pan it, keeping the
 * view edges covered where it can. The matrix starts as identity, which onDraw treats as not yet
 * placed and replaces with a centering translation; reset restores identity to trigger that again.
 * setZoom and setMoving try each change on mTempMatrix and classify the result with
 * insideBoundary. Depending on the result they then commit the change, commit part of it or adjust
 * it. mScaleRatio, mScaledX and mScaledY mirror the committed matrix for callers.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.htc.photoenhancer.PEUtils;

public class GestureEditView extends ImageView{
	
	private Bitmap mBitmap;
	/**
	 * Cumulative zoom relative to the placed image, kept between 1 and 8 by setZoom.
	 */
	private float mScaleRatio;
	/**
	 * Horizontal and vertical translation of mMatrix, refreshed by setScaledPositionInfo after
	 * each committed change.
	 */
	private float mScaledX;
	private float mScaledY;
	
	/**
	 * mMatrix is the committed transform used for drawing; mTempMatrix holds candidate transforms
	 * for boundary checks.
	 */
	private Matrix mMatrix;
	private Matrix mTempMatrix;
	private Paint mPaint;
	/**
	 * Set by moveImageToCenter; it selects which switch in setZoom handles the boundary codes.
	 */
	private boolean isScreenHeightRatioLarger;
	private String TAG = GestureEditView.class.getSimpleName();
	private Context mContext;
	
	
	public GestureEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleRatio = 1.0f;
		mScaledX = 0;
		mScaledY = 0;
		mMatrix = new Matrix();
		mTempMatrix = new Matrix();
		mPaint = new Paint();
		mContext = context;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// An identity matrix marks an image that has not been placed, so centering runs on the
		// first draw after creation or reset.
		if (mMatrix.isIdentity())
			moveImageToCenter();
		if(mBitmap != null && mMatrix != null && mPaint != null)
			canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}

	public void updateView() {
		invalidate();
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Swapping the bitmap here keeps the current zoom and pan; only setBitmap with isReset
		// true recenters.
		setBitmap(bm, false);
	}
	
	public void setBitmap(Bitmap bm, boolean isReset) {
		Bitmap mBitmapTmp = mBitmap;
		mBitmap = bm;
		if (isReset)		
			reset();
		updateView();
	}
	
	private void moveImageToCenter() {
		
		if(mBitmap == null) return;
		
		if (mMatrix.isIdentity()) {
			// Centering uses the physical screen size from PEUtils rather than this view's size.
			// It applies no scaling, so the bitmap is drawn at its pixel size.
			Point pointOfRealScreenSize = PEUtils.getRealScreenSize(mContext);
			float pointOfRealScreenSizeWidth = pointOfRealScreenSize.x;
			float pointOfRealScreenSizeHight = pointOfRealScreenSize.y;
			
			float screenRatio = pointOfRealScreenSizeHight / pointOfRealScreenSizeWidth;
			float bitmapRatio = (float)mBitmap.getHeight() / mBitmap.getWidth();
			// Compares height-to-width ratios to choose the axis to center. Example: a 1080x1920
			// screen (1.78) and a 1000x1000 bitmap (1.0) take the first branch and translate down
			// by (1920-1000)/2 = 460.
			if (screenRatio > bitmapRatio) {
				isScreenHeightRatioLarger = true;
				mMatrix.postTranslate(0, (pointOfRealScreenSizeHight - mBitmap.getHeight()) / 2);
			} else {
				isScreenHeightRatioLarger = false;
				mMatrix.postTranslate((pointOfRealScreenSizeWidth - mBitmap.getWidth()) / 2,0);
			}
			setScaledPositionInfo(mMatrix);
		}
		
	}
	
	private void setScaledPositionInfo(Matrix matrix){
		float[] values = new float[9];
		matrix.getValues(values);
		mScaledX = values[Matrix.MTRANS_X];
		mScaledY = values[Matrix.MTRANS_Y];
	}
	
	public void setZoom(float centerX, float centerY, float scale) {
		// prevRatio and prevValues let the end of the method undo the ratio change when the matrix
		// scale does not change.
		float prevRatio = mScaleRatio;
		float[] prevValues = new float[9];
		mMatrix.getValues(prevValues);
		// A step that would push the cumulative ratio past 8 is ignored entirely rather than
		// clamped.
		if (scale * mScaleRatio > 8) {
			return;
		}
		
		// Zooming out below 1 is clamped. With mScaleRatio 2 and scale 0.4 the product is 0.8, so
		// scale becomes 0.5 and the ratio lands on exactly 1.
		if (scale * mScaleRatio < 1.0f) {
			if (mScaleRatio <= 1.0f) 
				return;
			else {
				scale = 1.0f / mScaleRatio;
				mScaleRatio = 1.0f;
			}
		} else
			mScaleRatio *= scale;	
		// The candidate is the full pinch about the touch center; it is committed only if
		// insideBoundary reports no gaps.
		mTempMatrix.set(mMatrix);
		mTempMatrix.postScale(scale, scale, centerX, centerY);
			
		// Codes come from insideBoundary: 1 and 2 are gaps at left or right, 4 and 5 at top or
		// bottom, 6 at top and bottom, 7 to 10 two-edge corners, 13 and 14 three edges, 15 all
		// four. A single-edge gap rescales about that view edge instead of the touch center.
		// Corner cases first snap the image to that corner, then scale about it so it stays
		// pinned. Codes with no case, such as 3, 11 and 12 here, leave the matrix untouched.
		if(this.isScreenHeightRatioLarger){
			switch (insideBoundary(mTempMatrix)) {
			case 0:
				mMatrix.set(mTempMatrix);
				break;
			case 1:
				mMatrix.postScale(scale, scale,0 , centerY);
				break;
			case 2:
				mMatrix.postScale(scale, scale,getWidth() , centerY);
				break;
			case 4:
				mMatrix.postScale(scale, scale,centerX , 0);
				break;
			case 5: 
				mMatrix.postScale(scale, scale,centerX , getHeight());
				break;
			case 6:
				// The image is centered vertically before scaling about the vertical middle, so
				// both gaps stay equal.
				this.mMatrix.postTranslate(0,this.getDifWhenShiftImageToVeticalCenter(mMatrix));		
				mMatrix.postScale(scale, scale,centerX, getHeight()/2);
				break;
			case 7:
				alignLeft(mMatrix);
				alignTop(mMatrix);
				mMatrix.postScale(scale, scale,0,0 );
				break;
			case 8:
				alignLeft(mMatrix);
				alignBottom(mMatrix);
				mMatrix.postScale(scale, scale,0,getHeight());
				break;
			case 9:
				alignRight(mMatrix);
				alignTop(mMatrix);
				mMatrix.postScale(scale, scale, getWidth(),0);
				break;
			case 10:
				alignRight(mMatrix);
				alignBottom(mMatrix);
				mMatrix.postScale(scale, scale,getWidth(), getHeight());
				break;
			case 13:
				this.mMatrix.postTranslate(0,this.getDifWhenShiftImageToVeticalCenter(mMatrix));
				alignLeft(mMatrix);
				mMatrix.postScale(scale, scale,0,getHeight()/2 );
				break;
			case 14:
				this.mMatrix.postTranslate(0,this.getDifWhenShiftImageToVeticalCenter(mMatrix));
				alignRight(mMatrix);
				mMatrix.postScale(scale, scale,getWidth(),getHeight()/2);
				break;
			case 15:
				// Code 15 only recenters without scaling, so the check after the switch restores
				// the previous ratio.
				this.mMatrix.postTranslate(0,this.getDifWhenShiftImageToVeticalCenter(mMatrix));					
				break;
			default:
				break;
			}			
		
		}else{
			// Mirror of the branch above for horizontally centered images: codes 3, 11, 12 and 15
			// recenter horizontally, and 6, 13 and 14 have no case.
			switch (insideBoundary(mTempMatrix)) {
			case 0:
				mMatrix.set(mTempMatrix);
				break;
			case 1:
				mMatrix.postScale(scale, scale,0 , centerY);
				break;
			case 2:
				mMatrix.postScale(scale, scale,getWidth() , centerY);
				break;
			case 3:
				this.mMatrix.postTranslate(this.getDifWhenShiftImageToHorizontalCenter(mMatrix),0 );		
				mMatrix.postScale(scale, scale,getWidth()/2, centerY);
				break;
			case 4:
				mMatrix.postScale(scale, scale,centerX , 0);
				break;
			case 5: 
				mMatrix.postScale(scale, scale,centerX , getHeight());
				break;
			case 7:
				alignLeft(mMatrix);
				alignTop(mMatrix);
				mMatrix.postScale(scale, scale,0,0 );
				break;
			case 8:
				alignLeft(mMatrix);
				alignBottom(mMatrix);
				mMatrix.postScale(scale, scale,0,getHeight());
				break;
			case 9:
				alignRight(mMatrix);
				alignTop(mMatrix);
				mMatrix.postScale(scale, scale, getWidth(),0);
				break;
			case 10:
				alignRight(mMatrix);
				alignBottom(mMatrix);
				mMatrix.postScale(scale, scale,getWidth(), getHeight());
				break;	
			case 11:
				this.mMatrix.postTranslate(this.getDifWhenShiftImageToHorizontalCenter(mMatrix),0 );
				alignTop(mMatrix);
				mMatrix.postScale(scale, scale,getWidth()/2 ,0);
				break;
			case 12:
				this.mMatrix.postTranslate(this.getDifWhenShiftImageToHorizontalCenter(mMatrix),0 );
				alignBottom(mMatrix);
				mMatrix.postScale(scale, scale,getWidth()/2,getHeight());
				break;
			case 15:
				this.mMatrix.postTranslate(this.getDifWhenShiftImageToHorizontalCenter(mMatrix),0 );					
				break;
			default:
				break;
			
			}
			
		}
			
		float[] newValues = new float[9];
		mMatrix.getValues(newValues);
		// Exact float comparison of the x scale. When no branch scaled the matrix, mScaleRatio
		// reverts, so it only tracks zoom that was actually applied.
		if (newValues[Matrix.MSCALE_X] == prevValues[Matrix.MSCALE_X])
			mScaleRatio = prevRatio;
		if(mMatrix != null && mTempMatrix != null){
			setScaledPositionInfo(mMatrix);
			updateView();
		}		
	}

	public void setMoving(float dx, float dy) {
	
		// Positive dx and dy move the image left and up, since the candidate is translated by
		// their negatives.
		this.mTempMatrix.set(mMatrix);
		this.mTempMatrix.postTranslate(-dx, -dy);	
		
		// Gaps restrict the pan. On a one-sided horizontal gap (1 or 2) the horizontal part is
		// dropped only when it would widen the gap, and on gaps at both sides (3) it is always
		// dropped. Codes 4, 5 and 6 do the same for dy. Codes 7 to 15 match no case, so such a pan
		// is discarded.
		switch (insideBoundary(mTempMatrix)) {
		case -1:
			break;
		case 0:				
			mMatrix.set(mTempMatrix);
			setScaledPositionInfo(mMatrix);
			break;
		case 1:
			if (dx < 0)
				//leave right border
				this.mMatrix.postTranslate(0, -dy);
			else
				this.mMatrix.set(mTempMatrix);
			setScaledPositionInfo(mMatrix);
			break;
		case 2:
			//leave left border
			if (dx > 0)
				this.mMatrix.postTranslate(0, -dy);
			else
				this.mMatrix.set(mTempMatrix);
			setScaledPositionInfo(mMatrix);
			break;
		case 3:
			this.mMatrix.postTranslate(0, -dy);
			setScaledPositionInfo(mMatrix);
			break;
		case 4:	
			if (dy < 0)
				//leave bottom border
				this.mMatrix.postTranslate(-dx,0);
			else
				this.mMatrix.set(mTempMatrix);
			setScaledPositionInfo(mMatrix);
			break;
		case 5:
			//leave top border
			if (dy > 0)
				this.mMatrix.postTranslate(-dx, 0);
			else
				this.mMatrix.set(mTempMatrix);
			setScaledPositionInfo(mMatrix);
			break;
		case 6:
			this.mMatrix.postTranslate(-dx, 0);
			setScaledPositionInfo(mMatrix);
			break;
	}
	if(mMatrix != null && mTempMatrix != null)
		updateView();
	}
	
	/**
	 * The argument is only checked for null; the translation is always applied to mMatrix, moving
	 * the image so its left edge sits at x = 0. The other align methods work the same way.
	 */
	public void alignLeft(Matrix matrix) {
		if(matrix == null) return;
		float[] values = new float[9];
		
		mMatrix.getValues(values);
		float dstLeftX = values[Matrix.MTRANS_X];
		float deltaL = 0 - dstLeftX;
		
		mMatrix.postTranslate(deltaL, 0);
		
	}
	
	/**
	 * Moves the image so its scaled right edge meets the view's right edge. Example: scale 2,
	 * bitmap width 500 and translation -100 put the right edge at 900, so in a 1080-wide view the
	 * shift is 180.
	 */
	public void alignRight(Matrix matrix) {
		if(matrix == null) return;
		float[] values = new float[9];
		mMatrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float srcWidth = (float) mBitmap.getWidth();
		float dstLeftX = values[Matrix.MTRANS_X];
		float dstRightX = dstLeftX + scaleX * srcWidth;
		float deltaR = this.getWidth() - dstRightX;
		
		mMatrix.postTranslate(deltaR, 0);
		
	}

	/**
	 * Moves the top edge to y = 0; like alignRight and alignBottom it needs mBitmap set.
	 */
	public void alignTop(Matrix matrix) {
		if(matrix == null) return;
		float[] values = new float[9];
		mMatrix.getValues(values);
		float scaleY = values[Matrix.MSCALE_Y];
		float srcHeight = (float) mBitmap.getHeight();
		float dstHeight = scaleY * srcHeight;
		float dstLeftY = values[Matrix.MTRANS_Y];
		float deltaT = 0- dstLeftY;	
		
		mMatrix.postTranslate(0, deltaT);		
		
	}

	public void alignBottom(Matrix matrix) {
		if(matrix == null) return;
		float[] values = new float[9];
		mMatrix.getValues(values);
		float scaleY = values[Matrix.MSCALE_Y];
		float srcHeight = (float) mBitmap.getHeight();
		float dstLeftY = values[Matrix.MTRANS_Y];
		float dstRightY = dstLeftY + scaleY * srcHeight;
		float deltaB = this.getHeight()- dstRightY;	
		
		mMatrix.postTranslate(0 , deltaB);	
	}
	
	/**
	 * Returns the vertical shift that centers the scaled image in the view, without changing the
	 * matrix. Example: view height 1920, scale 1, bitmap height 1000 and translation 100 give
	 * (1920-1000)/2 - 100 = 360.
	 */
	public float getDifWhenShiftImageToVeticalCenter(Matrix matrix){
		if(matrix == null) 
		{
			return 0;
		}
			
		else
		{
			float[] values = new float[9];
			
			matrix.getValues(values);
			float scaleY = values[Matrix.MSCALE_Y];
			float srcHeight = (float) mBitmap.getHeight();
			float dstLeftY = values[Matrix.MTRANS_Y];
			float deltaC = (this.getHeight() - scaleY * srcHeight) / 2.0f - dstLeftY;
			
			return deltaC;		
		}
	}
	
	/**
	 * Horizontal counterpart of the method above, centering across the view's width.
	 */
	public float getDifWhenShiftImageToHorizontalCenter(Matrix matrix){
		if(matrix == null) 
		{
			return 0;
		}
			
		else
		{
			float[] values = new float[9];
			
			matrix.getValues(values);
			float scaleX = values[Matrix.MSCALE_X];
			float srcWidth  = (float) mBitmap.getWidth();
			float dstLeftX = values[Matrix.MTRANS_X];
			float deltyC = (this.getWidth() - scaleX * srcWidth) / 2.0f - dstLeftX;
			
			return deltyC;		
		}
	}

	/**
	 * 
	 * @return -1 - error occurred
	 * 			0 - no border find outside ImageView
	 * 			1 - left border finded outside ImageView
	 * 			2 - right border finded outside ImageView
	 * 			3 - left and right border finded outside ImageView
	 * 			4 - bottom border finded outside ImageView
	 * 			5 - top border finded outside ImageView
	 * 			6 - bottom and  top border finded outside ImageView
	 * 			7 - left and top border finded outside ImageView
	 * 			8 - left and bottom border finded outside ImageView
	 * 			9 - right and top border finded outside ImageView
	 * 			10 - right and bottom border finded outside ImageView
	 * 			11 - right ,left and top border finded outside ImageView
	 * 			12 - right ,left and bottom border finded outside ImageView
	 * 			13 - top ,left and bottom border finded outside ImageView
	 * 			14 - top ,right and bottom border finded outside ImageView
	 * 			15 - four border finded outside ImageView
	 */
	public int insideBoundary(Matrix matrix){
		// Reads only scale and translation, so it assumes no rotation or skew, and it needs
		// mBitmap set. A positive left or top, or a right or bottom short of the view size, means
		// a gap between image and view edge on that side.
		if(matrix == null) return -1;
		float[] values = new float[9];
		matrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		float srcWidth = (float) mBitmap.getWidth();
		float srcHeight = (float) mBitmap.getHeight();
		float dstLeftX = values[Matrix.MTRANS_X];
		float dstLeftY = values[Matrix.MTRANS_Y];
		
		float dstWidth = scaleX * srcWidth;
		float dstHeight = scaleY * srcHeight;
		float dstRightX = dstLeftX + dstWidth;
		float dstRightY = dstLeftY + dstHeight;
		
		boolean inside_x = false;
		boolean inside_y = false;
		
		// inside_x and inside_y record whether any gap exists on that axis. Going by the
		// conditions, 1 is a gap at left, 2 at right, 4 at top and 5 at bottom.
		if(dstLeftX > 0 || dstRightX < this.getWidth()) 
			inside_x = true;
		if(dstLeftY > 0 || dstRightY < this.getHeight() )
			inside_y = true;
		if(!inside_x && !inside_y)
			return 0;//no border find outside ImageView
		
		else if(inside_x && !inside_y)
			if(dstLeftX > 0 && dstRightX < this.getWidth() )
				return 3;//left and right border finded outside ImageView
			else if(dstLeftX > 0)
				return 1;//left border finded outside ImageView
			else
				return 2;//right border finded outside ImageView
		
		
		else if(!inside_x && inside_y)
			if(dstLeftY > 0 && dstRightY < this.getHeight() )
				return 6;// bottom and  top border finded outside ImageView
			else if(dstLeftY > 0)
				return 4;//bottom border finded outside ImageView
			else
				return 5;//top border finded outside ImageView
		
		else if(inside_x && inside_y){			
			// Three- and four-edge combinations are tested before two-edge ones, so codes 7 to 10
			// only appear when exactly one gap exists on each axis.
			if(dstLeftX > 0 && dstRightX < this.getWidth()  && dstLeftY > 0 && dstRightY < this.getHeight() )
				return 15;// four border finded outside ImageView
			else if(dstLeftX > 0 && dstRightX < this.getWidth()  && dstLeftY > 0)
				return 11;// right ,left and top border finded outside ImageView
			else if(dstLeftX > 0 && dstRightX < this.getWidth()  && dstRightY < this.getHeight())
				return 12;// right ,left and bottom border finded outside ImageView
			else if(dstLeftX > 0 && dstLeftY > 0 && dstRightY < this.getHeight())
				return 13;// top ,left and bottom border finded outside ImageView
			else if(dstRightX < this.getWidth()  && dstLeftY > 0 && dstRightY < this.getHeight())
				return 14;// top ,right and bottom border finded outside ImageView
			else if(dstLeftX > 0 && dstLeftY > 0)
				return 7;//left and top border finded outside ImageView
			else if(dstLeftX > 0 && dstRightY < this.getHeight())
				return 8;//left and bottom border finded outside ImageView
			else if(dstRightX < this.getWidth()  && dstLeftY > 0)
				return 9;//right and top border finded outside ImageView
			else if(dstRightX < this.getWidth()  && dstRightY < this.getHeight())
				return 10;//right and bottom border finded outside ImageView
		}
		
		return -1;//error occurred

	}
	
	public float getScaledRadio() {
		return mScaleRatio;
	}
	
	public float getScaledX() {
		return mScaledX;
	}
	
	public float getScaledY() {
		return mScaledY;
	}
	
	
	/**
	 * Fresh identity matrices make the next onDraw recenter the image; mScaledX and mScaledY keep
	 * their old values until then.
	 */
	public void reset() {
		mScaleRatio = 1.0f;
		mMatrix = new Matrix();
		mTempMatrix = new Matrix();
		updateView();
	}
	
}
