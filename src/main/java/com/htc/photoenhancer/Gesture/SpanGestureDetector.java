package com.htc.photoenhancer.Gesture;

import android.view.MotionEvent;

import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

/**
 * Tracks a one-pointer drag: DOWN anchors the start point, and the gesture begins once a MOVE
 * lands at least the minimum span away. While in progress, each MOVE reports the offset from the
 * last accepted point and adds it to the totals. A refused step is rolled back and the anchor
 * stays put, so the next offset grows. A second pointer, UP or CANCEL ends the gesture, and a new
 * DOWN is then needed.
 */
abstract class SpanGestureDetector<GestureInterface> 
	extends AbsGestureDetector<GestureInterface> {

	private boolean mStreamFinish = true;
	protected float mCurrX;
	protected float mCurrY;
	protected float mSpanX;
	protected float mSpanY;
	protected float mTotalSpanX = 0;
	protected float mTotalSpanY = 0;
	private float mLastX;
	private float mLastY;
	private final int mMinimumSpanSqrt;
	
	SpanGestureDetector(final int minimumSpan, IGestureListener<GestureInterface> listener) {
		super(listener);
		mMinimumSpanSqrt = minimumSpan*minimumSpan;
	}
	
	protected abstract GestureInterface getInterface();

	@Override
	protected final void detectGesture(MotionEvent event) {
		int action = event.getAction();
		int pointCount = event.getPointerCount();
		mCurrX = event.getX();
		mCurrY = event.getY(); 
		if (pointCount > 1) {
			endGesture(getInterface());
			mStreamFinish = true;
			return;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: 
			if (!isInProgress() && mStreamFinish) {
				mStreamFinish = false;
				mLastX = mCurrX;
				mLastY = mCurrY;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP: 
		case MotionEvent.ACTION_CANCEL:
			endGesture(getInterface());
			mStreamFinish = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mStreamFinish) {
				float  x = mCurrX - mLastX;
				float  y = mCurrY - mLastY;
				if (!isInProgress()) {
					// With a span of 8 the limit is 64: a move of (3,4) scores 25 and waits, while
					// (6,8) scores 100 and begins. The anchor is not moved here, so the first
					// progress offset is again measured from the down point.
					if (x*x + y*y >= mMinimumSpanSqrt) {
						mSpanX = x;
						mTotalSpanX = mSpanX;
						mSpanY = y;
						mTotalSpanY = mSpanY;
						updateTime();
						beginGesture(getInterface()); 		
					}
				} else {
					mSpanX = x;
					mSpanY = y;
					mTotalSpanX += x;
					mTotalSpanY += y;
					if (continueGesture(getInterface())) {
						mLastX = mCurrX;
						mLastY = mCurrY;
						updateTime();
					} else {
						mTotalSpanX -= x;
						mTotalSpanY -= y;
					}
				}
			}
			break;
		}
	}
}
