/*
 * Recognizes a single-finger tap. ACTION_DOWN records the point and asks the listener to begin. A
 * second pointer, or a move of at least the touch slop, marks the tap as failed. ACTION_UP reports
 * the click through onGestureProgress only when it has not failed, then ends the gesture.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.htc.photoenhancer.Gesture.Gesture.IClickGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

class ClickGestureDetector extends AbsGestureDetector<IClickGesture> 
	implements IClickGesture {

	private float mClickX = 0;
	private float mClickY = 0;
	private final int mMinimumSpanSqrt;
	private boolean mIsFailed;

	ClickGestureDetector(Context context, IGestureListener<IClickGesture> listener) {
		super(listener);
		int minimumSpan = ViewConfiguration.get(context).getScaledTouchSlop();
		// Squared once so moves compare against dx*dx+dy*dy without a square root; with a slop of
		// 8 px the limit is 64, so a move of (5,6) scores 61 and stays a tap, while (6,6) scores
		// 72 and fails it.
		mMinimumSpanSqrt = minimumSpan*minimumSpan; 
	}

	@Override
	public float getX() {
		return mClickX;
	}

	@Override
	public float getY() {
		return mClickY;
	}

	@Override
	public boolean isInProgress() {
		return super.isInProgress();
	}

	@Override
	protected void detectGesture(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			mIsFailed = true;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsFailed = false;
				mClickX = event.getX();
				mClickY = event.getY();
				updateTime();
				beginGesture(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch is never a click, but it still ends the gesture.
				mIsFailed = true;
				// fall through
			case MotionEvent.ACTION_UP:
				if (!mIsFailed)
					continueGesture(this);
				endGesture(this);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsFailed) {
					float x = event.getX() - mClickX;
					float y = event.getY() - mClickY;
					if ((x*x + y*y) >= mMinimumSpanSqrt)
						mIsFailed = true;
				}
				break;
			default:
				break;
			}
		}

	}
}
