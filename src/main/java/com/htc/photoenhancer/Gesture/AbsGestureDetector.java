package com.htc.photoenhancer.Gesture;

import android.view.MotionEvent;

import com.htc.photoenhancer.Gesture.GestureHelper.IGestureDetector;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

/**
 * Keeps the in-progress state and forwards begin, progress and end to the listener, but only in
 * that order.
 */
abstract class AbsGestureDetector<GestureInterface> implements IGestureDetector {
	private IGestureListener<GestureInterface> mListener;

	private boolean mInProgress = false;
	private long mCurrTime = 0;
	private long mPrevTime = 0;

	AbsGestureDetector(IGestureListener<GestureInterface> listener) {
		mListener = listener;
	}	

	@Override
	public final void onTouchEvent(MotionEvent event) {
		// The event time is stored before detection, so updateTime() in a subclass records the
		// event currently being handled.
		mCurrTime = event.getEventTime();
		detectGesture(event);
	}

	/**
	 * Subclasses call this when they accept an event as the new reference point.
	 */
	protected void updateTime() {
		mPrevTime = mCurrTime;
	}

	/**
	 * 
	 * @return true means the gesture is still in progress.
	 */
	protected boolean isInProgress() {
		return mInProgress;
	}

	/**
	 * Use in subclasses to notify the gesture is start.
	 * @param gesture
	 * 
	 * @return true if gesture can be started.
	 */
	protected boolean beginGesture(GestureInterface gesture) {
		if (mInProgress == false) {
			// The listener may decline. In that case nothing is in progress, and later continue or
			// end calls are ignored.
			mInProgress = mListener.onGestureBegin(gesture);
			return mInProgress;
		}
		return false;
	}

	/**
	 * Use in subclass to notify the gesture is finish.
	 * @param gesture
	 * @return true if gesture can end.
	 */
	protected boolean endGesture(GestureInterface gesture) {
		if (mInProgress) {
			mListener.onGestureEnd(gesture);
			mInProgress = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Use in subclass to notify the gesture is continue progress.
	 * @param gesture
	 * @return true if gesture can continue.
	 */
	protected boolean continueGesture(GestureInterface gesture) {
		// Progress before a successful begin is dropped and reported as false.
		return (mInProgress) ? mListener.onGestureProgress(gesture) : false;
	}

	/**
	 * Override in subclass. In this method, subclass find out the type of gesture.
	 * Then use {@link #beginGesture(Object)}, {@link #continueGesture(Object)} and
	 * {@link #endGesture(Object)} to notify outer.
	 * 
	 * @param event
	 */
	protected abstract void detectGesture(MotionEvent event);

}
