/*
 * Overlays a frame drawn from a caller-supplied line array in the theme colour, with round markers
 * at four of its points.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.htc.photoenhancer.CustSkinnable;

public class TopLayerForImageBorderView extends View {
	private float[] mPointsOfBorderlines = null;
	private Paint mPaint;
	private float mFrameStrokeWidth = 6.0f;
	private float mCircleStrokeWidth = 12.0f;
	private float mCircleRasius = 6.0f;
	public TopLayerForImageBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mFrameStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setColor(CustSkinnable.getColor_Theme(context));
	}
	
	/**
	 * The array is kept by reference, not copied, and getBorderPoints returns that same array.
	 */
	public void onDrawBorder(float[] pointsOfBorderlines) {
		this.mPointsOfBorderlines = pointsOfBorderlines;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawLines reads four floats per segment, so segments 1 and 3 occupy indices 4–7 and
		// 12–15. The circles mark both ends of those two segments, so the array needs at least 16
		// values.
		if (this.mPointsOfBorderlines != null) {
			// The stroke width is switched per shape, so it is reset to the frame width at the
			// start of each draw.
			mPaint.setStrokeWidth(this.mFrameStrokeWidth);
			canvas.drawLines(this.mPointsOfBorderlines, mPaint);
			mPaint.setStrokeWidth(this.mCircleStrokeWidth);
			canvas.drawCircle(this.mPointsOfBorderlines[4], this.mPointsOfBorderlines[5], this.mCircleRasius, mPaint);
			canvas.drawCircle(this.mPointsOfBorderlines[6], this.mPointsOfBorderlines[7], this.mCircleRasius, mPaint);
			canvas.drawCircle(this.mPointsOfBorderlines[12], this.mPointsOfBorderlines[13], this.mCircleRasius, mPaint);
			canvas.drawCircle(this.mPointsOfBorderlines[14], this.mPointsOfBorderlines[15], this.mCircleRasius, mPaint);
		}
	}	

	public float[] getBorderPoints() {
		return this.mPointsOfBorderlines;
	}

}
