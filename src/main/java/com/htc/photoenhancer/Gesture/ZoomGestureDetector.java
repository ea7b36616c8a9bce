/*
 * Wraps the platform ScaleGestureDetector. Touch events are forwarded to it, and its begin, scale
 * and end callbacks are relayed to the listener with this object as the gesture. The getters read
 * focus and scale from the delegate.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;

import com.htc.photoenhancer.Gesture.Gesture.IZoomGesture;
import com.htc.photoenhancer.Gesture.GestureHelper.IGestureDetector;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

class ZoomGestureDetector implements IZoomGesture, IGestureDetector {
    /**
     * Reset to 1 at each scale begin and multiplied by every step's factor; for example, steps of
     * 1.1 and 1.2 give 1.32.
     */
    private float mTotalZoomFactor = 1.f;
    private ScaleGestureDetector mDelegate;

    protected ZoomGestureDetector(Context context, final IGestureListener<IZoomGesture> listener) {
        mDelegate = new ScaleGestureDetector(context, new OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mTotalZoomFactor = 1.f;
                // Returning the listener's answer lets it refuse the gesture; the platform
                // detector then sends no scale events for it.
                return listener.onGestureBegin(ZoomGestureDetector.this);
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mTotalZoomFactor *= detector.getScaleFactor();
                return listener.onGestureProgress(ZoomGestureDetector.this);
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                listener.onGestureEnd(ZoomGestureDetector.this);
            }
        });
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (mDelegate != null) {
            mDelegate.onTouchEvent(event);
        }
    }

    @Override
    public float getFocusX() {
        return mDelegate.getFocusX();
    }

    @Override
    public float getFocusY() {
        return mDelegate.getFocusY();
    }

    @Override
    public float getZoomFactor() {
        // Reads the delegate's factor for the current step, not a running total.
        return mDelegate.getScaleFactor();
    }
}
