package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.view.ViewConfiguration;

import com.htc.photoenhancer.Gesture.Gesture.IMoveGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

/**
 * Single-finger drag detector that reuses the span logic with the scaled touch slop as its start
 * distance and passes itself to the listener. getX/getY give the current pointer position, and the
 * offsets give the step since the last position the listener accepted, not the total drag.
 */
class MoveGestureDetector extends SpanGestureDetector<IMoveGesture> 
	implements IMoveGesture {
	
	MoveGestureDetector(Context context, IGestureListener<IMoveGesture> listener) {
		super(ViewConfiguration.get(context).getScaledTouchSlop(), listener);
	}
	
	@Override
	public boolean isInProgress() {
		return super.isInProgress();
	}

	@Override
	public float getX() {
		return mCurrX;
	}

	@Override
	public float getY() {
		return mCurrY;
	}

	@Override
	public float getOffsetX() {
		return mSpanX;
	}

	@Override
	public float getOffsetY() {
		return mSpanY;
	}

	@Override
	protected IMoveGesture getInterface() {
		return this;
	}
}
