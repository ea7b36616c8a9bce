package com.htc.photoenhancer.Gesture;

import android.view.MotionEvent;

import com.htc.photoenhancer.Gesture.Gesture.IRotateGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

/**
 * Measures rotation of the line through exactly two pointers: each event's slope is compared with
 * the slope the listener last accepted, and the angle between them is the reported step. DOWN, UP
 * and CANCEL end any gesture, and UP and CANCEL also clear both slopes. A change in pointers
 * resets the reference slope, so the step restarts at zero. When minimum-angle checking is on, the
 * gesture begins only once the step from that reference reaches the threshold.
 */
class RotateGestureDetector extends AbsGestureDetector<IRotateGesture> 
	implements IRotateGesture {

	private double mCurrAngle = Double.NaN;
	private double mTotalAngle = Double.NaN;
	private float mPrevSlope = Float.NaN;
	private float mCurrSlope = Float.NaN;
	private boolean mMinAngleChecking = false;
	private float mFocusX;
	private float mFocusY;

	protected RotateGestureDetector(
			IGestureListener<IRotateGesture> listener) {
		super(listener);
	}

	@Override
	public boolean isInProgress() {
		return super.isInProgress();
	}

	@Override
	public float getFocusX() {
		return mFocusX;
	}

	@Override
	public float getFocusY() {
		return mFocusY;
	}

	@Override
	public double getRotateAngle() {
		return mCurrAngle;
	}

	@Override
	public double getRotateAngleInDegree() {
		return Math.toDegrees(mCurrAngle);
	}

	protected void enableMinimunAngleChecking(boolean enabled) {
		mMinAngleChecking = enabled;
	}

	@Override
	protected void detectGesture(MotionEvent event) {
		int action = event.getActionMasked();
		boolean endStream = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
		if (action == MotionEvent.ACTION_DOWN || endStream) {
			endGesture(this);
			if (endStream) {
				clearHistory();
				return;
			}
		}
		
		boolean configChanged = ( 
				action == MotionEvent.ACTION_DOWN 
				|| action == MotionEvent.ACTION_POINTER_DOWN 
				|| action == MotionEvent.ACTION_POINTER_UP);
		
		boolean upState = (action == MotionEvent.ACTION_POINTER_UP);
		// On ACTION_POINTER_UP the lifting pointer is still in the event, so it is skipped; three
		// fingers with one lifting count as two and keep the rotation going.
		int skipIndex = upState ? event.getActionIndex() : -1;
		
		float focusX = 0;
		float focusY = 0;
		final int pointerCount = event.getPointerCount();   
		int effectivePointerCount = upState ? pointerCount-1 : pointerCount;
		
		if (effectivePointerCount != 2)
			return;
		
		// NaN when the two points share an x, since the slope is undefined there; such events are
		// ignored.
		float slope = getSlope(event, skipIndex);
		if (Float.isNaN(slope))
			return;
		
        for (int i = 0; i < pointerCount; i++) {
        	if (skipIndex == i)
         		continue; 
            focusX += event.getX(i);
            focusY += event.getY(i);
        }
        
        focusX = focusX/effectivePointerCount;
        focusY = focusY/effectivePointerCount;

        mFocusX = focusX;
        mFocusY = focusY;
        mCurrSlope = slope;
        
        if (configChanged) {
        	mCurrSlope = slope;
        	mPrevSlope = slope;
        }
        
        // Steps stay within (-π/2, π/2) because only line slopes are compared; e.g. slopes 0 then
        // 1 give atan(1) = 0.785 rad, which is 45 degrees.
        double angle = calRotateAngle(mPrevSlope, mCurrSlope);

        // about 10 degrees in radians
        if (!isInProgress() &&
        		(!mMinAngleChecking || Math.abs(angle) >= 0.17453292) ) {
        	updateTime();
        	mCurrAngle = angle;
        	mTotalAngle = angle;
        	beginGesture(this);
        }
        // A MOVE that has just begun the gesture also reports its first step here, measured from
        // the reference line.
        if (action == MotionEvent.ACTION_MOVE) {
        	mCurrAngle = angle;
        	mTotalAngle += angle;
        	// The reference slope moves forward only when the listener accepts; on refusal the
        	// total is rolled back and the next step is measured from the older line.
        	if (continueGesture(this)) {
            	mPrevSlope = mCurrSlope;
            	updateTime();
        	} else {
        		mTotalAngle -= angle;
        	}
        }
	}
	
	private void clearHistory() {
		mPrevSlope = Float.NaN;
		mCurrSlope = Float.NaN;
	}

	private float getSlope(MotionEvent event, int skipIndex) {
		final int size = event.getPointerCount();
		float[] data = new float[4];
		int n = 0;
		for (int i = 0; i < size && n < 4; i++) {
			if (i != skipIndex) {
				data[n++] = event.getX(i);
				data[n++] = event.getY(i);
			}
		}
		
		return (n < 4 || data[2] == data[0])
				? Float.NaN 
				: (data[3]-data[1])/(data[2]-data[0]);
	}

	/**
	 * Angle between two lines from tan θ = (m2 − m1)/(1 + m1·m2); perpendicular lines, whose
	 * denominator is zero, yield 0.
	 */
	private double calRotateAngle(float slope1, float slope2) {
		float mult = slope1 * slope2;
		return (mult == -1) 
				? 0 
				: Math.atan((slope2 - slope1)/(1 + mult));
	}
}
