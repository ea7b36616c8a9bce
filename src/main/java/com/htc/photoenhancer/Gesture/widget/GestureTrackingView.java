/*
 * Draws the user's finger stroke as a path and colours it by state: state 1 while tracking, state
 * 2 while processing. trackingUpdate appends points and switches to tracking, and setProcessing
 * switches the colour. cleanView clears the path for a new stroke.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.R;

public class GestureTrackingView extends View {
	
	// view states: 0 - default, 1 - tracking, 2 - processing, 3 - finish
	private int m_nViewState = -1;
	
	private float scaleY = 1.0f;
	private float scaleX;
	
	private Paint mPaint;
	//Bezier曲线画板路径
	private Path m_path;
	/**
	 * Float.MIN_VALUE in both coordinates marks that no point has been recorded, so the next
	 * update starts a new subpath.
	 */
	private float m_PosX = Float.MIN_VALUE;
	private float m_PosY = Float.MIN_VALUE;
	private String TAG=GestureTrackingView.class.getSimpleName();
	public GestureTrackingView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.enhancer_stroke_width));
        mPaint.setColor(Color.RED );
        this.m_nViewState = 0;
        this.m_path = new Path();
        scaleX=1.0f;
		scaleY=1.0f;
	}
	
	public void trackingUpdate(float x, float y) {
			this.changeState(1);
			if (((Float.MIN_VALUE == m_PosX) && (Float.MIN_VALUE == m_PosY))) {
				m_PosX = x;
				m_PosY = y;	
				m_path.moveTo(m_PosX,m_PosY);
			}			
			float preX = m_PosX;
	    	float preY = m_PosY ;
	    	// The control point equals the previous end point, so each segment is effectively a
	    	// straight line to the new point.
	    	m_path.quadTo(preX, preY, x, y);
	    	m_PosX = x;
			m_PosY = y;
        invalidate();		
	}
	
	public void cleanView() {
		m_PosX = Float.MIN_VALUE;
		m_PosY = Float.MIN_VALUE;
        m_path.reset();
        updateView();
    }
	@Override
	protected void onDraw(Canvas canvas) {
		Log.w(TAG, "Dana onDraw");	
		// After this chain the path is drawn once more in every state, including 0 and 3, with
		// whatever colour the paint holds. State 3 first scales the canvas about its center by
		// scaleX and scaleY, which stay at 1 here.
		if (1 == this.m_nViewState) {
			mPaint.setColor(getContext().getResources().getColor(R.color.enhancer_cutandpaste_stroke_drawing));
			canvas.drawPath(m_path, mPaint);
		}else if(2 == this.m_nViewState ){
			mPaint.setColor(CustSkinnable.getColor_Theme(getContext()));
			canvas.drawPath(m_path, mPaint);
		}else if(3 == this.m_nViewState ){
			canvas.scale(scaleX, scaleY, getWidth()/2 , getHeight()/2);
		}
		canvas.drawPath(m_path, mPaint);
		
 		super.onDraw(canvas);
	}
	public void updateView() {
		invalidate();
	}

	public void setProcessing() {
		changeState(2);
		updateView();
	}
	
	private void changeState(int nState) {
		m_nViewState = nState;
	}
	
	/**
	 * Renders the drawable at its intrinsic size onto a new bitmap, using ARGB_8888 unless the
	 * drawable reports itself opaque. Drawables without an intrinsic size report -1, which
	 * Bitmap.createBitmap rejects.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		 int width = drawable.getIntrinsicWidth();   // 取 drawable 的长宽
		      int height = drawable.getIntrinsicHeight();
		      Bitmap.Config config =
		          drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
		              : Bitmap.Config.RGB_565;   // 建立对应 bitmap
		      Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		      Canvas canvas = new Canvas(bitmap);         // 建立对应 bitmap 的画布
		      drawable.setBounds(0, 0, width, height);
		      drawable.draw(canvas);      // 把 drawable 内容画到画布中
		      return bitmap;
	}
	
    public Bitmap getBackgroundBitmap() {
		
		// Requires a background to be set on this view.
		return this.drawableToBitmap(this.getBackground());
	}
}
