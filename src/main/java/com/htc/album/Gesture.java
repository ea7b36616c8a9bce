/*
 * Keeps one finger's down point and last point, the distance between the first two fingers, and
 * whether the touch has become a drag or a pinch, and updates them as each event passes through
 * recognize(). Each branch builds a behavior object, stores it as the active one and tells the
 * listener, so callers can read either the return code or getActiveBehavior(). One Gesture must
 * see a whole touch stream in order, since ACTION_DOWN resets the flags that later events depend
 * on.
 */
package com.htc.album;

import android.view.MotionEvent;

/**
 * Reads the older full-screen viewer's touch stream as gestures. recognize() answers the gesture
 * of each event: 1 none, 2 click, 3 double click, 4 drag, 8 zoom in, 9 zoom out, 12 second finger
 * down, 13 second finger up (or the last finger up after a pinch); the listener hears the same.
 * Distances are the finger's way back (previous minus current), so a drag to the left is positive.
 */
public class Gesture {
    /**
     * Pixels a single finger may stray from its down point on both axes before movement counts as
     * a drag.
     */
    private static final int TOUCH_SLOP = 8;
    /**
     * Milliseconds between the event times of two ups within which the second counts as a double
     * tap.
     */
    private static final long DOUBLE_TAP_TIMEOUT = 300;

    public static class DefaultBehavior {
    }

    public static class ClickBehavior extends DefaultBehavior {
        float mX, mY;

        public float getX() { return mX; }
        public float getY() { return mY; }
    }

    public static class DoubleClickBehavior extends ClickBehavior {
    }

    public static class DragBehavior extends DefaultBehavior {
        float mDx, mDy;

        public float getDistanceX() { return mDx; }
        public float getDistanceY() { return mDy; }
    }

    public static class ZoomBehavior extends DefaultBehavior {
        float mCenterX, mCenterY, mWeight;

        public float getCenterX() { return mCenterX; }
        public float getCenterY() { return mCenterY; }
        /** How far the fingers moved apart or together, in pixels. */
        public float weight() { return mWeight; }
    }

    public interface GestureListener {
        boolean onDown(DefaultBehavior none);
        boolean onUp(DefaultBehavior none);
        boolean onClick(ClickBehavior click);
        boolean onDoubleTap(DoubleClickBehavior doubleTap);
        boolean onDrag(DragBehavior drag);
        boolean onSecondFingerDown(ZoomBehavior zoom);
        boolean onSecondFingerUp(ZoomBehavior zoom);
        boolean onBothFingerUp(ZoomBehavior zoom);
        boolean onZoomIn(ZoomBehavior zoom);
        boolean onZoomOut(ZoomBehavior zoom);
    }

    private GestureListener mListener;
    private DefaultBehavior mActive = new DefaultBehavior();
    private float mDownX, mDownY, mLastX, mLastY, mLastSpan;
    private boolean mDragging, mZoomed;
    /**
     * Time of the last single click's up; reset to 0 after a double tap, so a third quick tap
     * counts as a single click.
     */
    private long mLastClickTime;

    public void setListener(GestureListener listener) {
        mListener = listener;
    }

    public DefaultBehavior getActiveBehavior() {
        return mActive;
    }

    /** The way back from where the finger went down to where it is now. */
    public float getDragDistanceX() {
        return mDownX - mLastX;
    }

    public int recognize(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                // A new touch clears the drag and zoom flags left by the last one.
                mDragging = mZoomed = false;
                mActive = new DefaultBehavior();
                if (mListener != null) mListener.onDown(mActive);
                return 1;
            case MotionEvent.ACTION_POINTER_DOWN: {
                ZoomBehavior zoom = zoom(event);
                mLastSpan = span(event);
                mZoomed = true;
                mActive = zoom;
                if (mListener != null) mListener.onSecondFingerDown(zoom);
                return 12;
            }
            case MotionEvent.ACTION_MOVE: {
                // With two or more fingers a move is a zoom: a span going from 200 to 230 gives
                // weight 30 and code 8, zoom in.
                if (event.getPointerCount() > 1) {
                    ZoomBehavior zoom = zoom(event);
                    float span = span(event);
                    zoom.mWeight = Math.abs(span - mLastSpan);
                    boolean in = span > mLastSpan;
                    mLastSpan = span;
                    mActive = zoom;
                    if (mListener != null) {
                        if (in) mListener.onZoomIn(zoom);
                        else mListener.onZoomOut(zoom);
                    }
                    return in ? 8 : 9;
                }
                float x = event.getX(), y = event.getY();
                // Within the slop on both axes the move is ignored until a drag starts; once
                // dragging, every move counts, however small.
                if (!mDragging && Math.abs(x - mDownX) < TOUCH_SLOP && Math.abs(y - mDownY) < TOUCH_SLOP) return 1;
                mDragging = true;
                DragBehavior drag = new DragBehavior();
                // Delta since the last move, previous minus current: moving from x 100 to 90 gives
                // mDx 10.
                drag.mDx = mLastX - x;
                drag.mDy = mLastY - y;
                mLastX = x;
                mLastY = y;
                mActive = drag;
                if (mListener != null) mListener.onDrag(drag);
                return 4;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Keeps the position of the finger that stays down: if pointer 0 lifts, pointer 1
                // is read, otherwise pointer 0.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                ZoomBehavior zoom = zoom(event);
                mActive = zoom;
                if (mListener != null) mListener.onSecondFingerUp(zoom);
                return 13;
            }
            case MotionEvent.ACTION_UP: {
                mLastX = event.getX();
                mLastY = event.getY();
                int g = 1;
                // After any pinch in this touch, the final up reports 13 rather than a click, even
                // if the fingers never moved.
                if (mZoomed) {
                    ZoomBehavior zoom = zoom(event);
                    mActive = zoom;
                    if (mListener != null) mListener.onBothFingerUp(zoom);
                    g = 13;
                } else if (!mDragging) {
                    long now = event.getEventTime();
                    // Example: an up at 1000 ms after a click up at 800 ms gives 200, within 300,
                    // so a double tap.
                    boolean doubleTap = now - mLastClickTime <= DOUBLE_TAP_TIMEOUT;
                    ClickBehavior click = doubleTap ? new DoubleClickBehavior() : new ClickBehavior();
                    click.mX = mLastX;
                    click.mY = mLastY;
                    mLastClickTime = doubleTap ? 0 : now;
                    mActive = click;
                    if (mListener != null) {
                        if (doubleTap) mListener.onDoubleTap((DoubleClickBehavior) click);
                        else mListener.onClick(click);
                    }
                    g = doubleTap ? 3 : 2;
                }
                // onUp is heard on every final up, after any click, double tap or both-finger-up
                // call.
                if (mListener != null) mListener.onUp(new DefaultBehavior());
                return g;
            }
            default:
                return 1;
        }
    }

    private static ZoomBehavior zoom(MotionEvent event) {
        ZoomBehavior zoom = new ZoomBehavior();
        int n = event.getPointerCount();
        for (int i = 0; i < n; i++) {
            // The center is the mean of all pointers, summed as each coordinate divided by the
            // count.
            zoom.mCenterX += event.getX(i) / n;
            zoom.mCenterY += event.getY(i) / n;
        }
        return zoom;
    }

    private static float span(MotionEvent event) {
        // Only pointers 0 and 1 count; with fewer than two fingers the span is 0.
        if (event.getPointerCount() < 2) return 0;
        float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
