/*
 * Records a single-finger stroke as a list of points. Down clears the list and starts it, and each
 * move and the final up or cancel appends the position. The listener receives begin, progress and
 * end in step with these.
 */
package com.htc.photoenhancer.Gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.htc.photoenhancer.Gesture.Gesture.ITrackGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

import java.util.ArrayList;
import java.util.List;

class TrackGestureDetector extends AbsGestureDetector<ITrackGesture> implements ITrackGesture {
	private List<PointF> mPoints = new ArrayList<PointF>();

	TrackGestureDetector(IGestureListener<ITrackGesture> listener) {
		super(listener);
	}

	@Override
	public boolean isInProgress() {
		return super.isInProgress();
	}

	@Override
	public List<PointF> getTrackPoints() {
		// Returns the live list itself, which the next down clears.
		return mPoints;
	}

	@Override
	protected void detectGesture(MotionEvent event) {
		// Events with two or more pointers are ignored entirely, so a second finger adds no
		// points.
		if (event.getPointerCount() <= 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPoints.clear();
				mPoints.add(new PointF(event.getX(), event.getY()));
				beginGesture(this);
				break;
			case MotionEvent.ACTION_MOVE:
				mPoints.add(new PointF(event.getX(), event.getY()));
				continueGesture(this);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                mPoints.add(new PointF(event.getX(), event.getY()));
                endGesture(this);
				break;
			}
		}
	}
}
