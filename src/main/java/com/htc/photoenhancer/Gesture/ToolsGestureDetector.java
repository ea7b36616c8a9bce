/*
 * Base for single-touch tool detectors. It reads each event's position, keeps the down position
 * and the previous move position, and passes down, move and up to the subclass hooks. Subclasses
 * use mStartX/mStartY for total displacement and mLastX/mLastY for per-event deltas.
 */
package com.htc.photoenhancer.Gesture;

import android.view.MotionEvent;

import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

abstract class ToolsGestureDetector<GestureInterface> extends AbsGestureDetector<GestureInterface> {
    protected float mLastX = 0, mLastY = 0;
    protected float mStartX = 0, mStartY = 0;

    ToolsGestureDetector(IGestureListener<GestureInterface> listener) {
        super(listener);
    }

    @Override
    protected final void detectGesture(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Only down, up (also sent on cancel) and move reach the subclass; any other action value reaches no callback.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            actionDown(x, y);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            actionUp(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            actionMove(x, y);
            break;
        }
    }

    private void actionDown(float x, float y) {
        // Start and last are set before the hook runs, so onActionDown and the first move both see
        // this down position.
        mLastX = mStartX = x;
        mLastY = mStartY = y;
        onActionDown(x, y);
    }

    private void actionMove(float x, float y) {
        // The hook runs before last is updated, so it can still compute this event's delta.
        onActionMove(x, y);
        mLastX = x;
        mLastY = y;
    }

    private void actionUp(float x, float y) {
        onActionUp(x, y);
    }

    protected abstract void onActionDown(float x, float y);

    protected abstract void onActionMove(float x, float y);

    protected abstract void onActionUp(float x, float y);
}
