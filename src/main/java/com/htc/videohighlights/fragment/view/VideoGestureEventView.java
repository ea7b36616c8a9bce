/*
 * Turns horizontal finger drags over a layout into seek events, while other touches still reach
 * the child views. While enabled, each touch is copied into a queue and consumed until its
 * direction is known. A horizontal move past 1% of the screen size starts a seek and drops the
 * queue. A vertical move replays the queue to the children and lets the rest of that gesture
 * through until ACTION_UP. A GestureEventListener gets start, drag, stop and disable events.
 */
package com.htc.videohighlights.fragment.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.LinkedList;

public class VideoGestureEventView extends LinearLayout {

    private final String LOG_TAG = VideoGestureEventView.class.getSimpleName();

    /**
     * Holds copies made with MotionEvent.obtain, so each one must be recycled once it is replayed
     * or dropped.
     */
    private final LinkedList<MotionEvent> mMotionEventQueue = new LinkedList<MotionEvent>();

    /**
     * This is false after a gesture is handed to the children, and events then skip the queue
     * until the next ACTION_UP sets it back.
     */
    private boolean mHandleTouchEvent = true;
    /**
     * A value of -1 marks that no start is recorded, and the move checks also treat a start at
     * coordinate 0 as unrecorded.
     */
    private int mStartY = -1, mStartX = -1, mPortraitW = -1, mLandscapeW = -1, mScreenSize = -1, mDragThreshould = -1;

    /**
     * One Bundle is reused for every drag and stop event, so a listener that keeps it sees later
     * values.
     */
    final Bundle RETURN_BUNDLE = new Bundle();
    private boolean mEnable = true;
    private GestureEventListener mGestureEventListener = null;
    private boolean mStartSeek = false;

    public interface GestureEventListener {
        int EVENT_ID_SEEK_START = 1001;
        int EVENT_ID_SEEK_DRAG = 1002;
        int EVENT_ID_SEEK_STOP = 1003;
        int EVENT_ID_DISABLE = 1004;

        String BUNDLE_KEY_PROGRESS = "key_progress";
        String BUNDLE_KEY_PERCENT_DRAG = "key_percent_drag";

        public void onEvent(int eventId, Bundle data);
    }

    public VideoGestureEventView(Context context) {
        super(context);
        init();
    }

    public VideoGestureEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoGestureEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean isEnable) {
        Log.d(LOG_TAG, "setEnable = " + isEnable);
        mEnable = isEnable;
        // Only disabling notifies the listener, with a null Bundle, and enabling sends nothing.
        if (mGestureEventListener != null && !isEnable) {
            mGestureEventListener.onEvent(GestureEventListener.EVENT_ID_DISABLE, null);
        }
    }

    private void init() {
        WindowManager wManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null) {
            Point p = new Point();
            display.getSize(p);
            // Both widths are stored so onConfigurationChanged can switch without measuring again.
            // For example, 1080x1920 in portrait gives a size of 1080 and a threshold of 10, since
            // 10.8 is truncated, and landscape gives 19.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mPortraitW = Math.min(p.x, p.y);
                mLandscapeW = Math.max(p.x, p.y);
                mScreenSize = mPortraitW;
            } else {
                mPortraitW = Math.min(p.x, p.y);
                mLandscapeW = Math.max(p.x, p.y);
                mScreenSize = mLandscapeW;
            }
            mDragThreshould = (int) ((double) mScreenSize * 0.01d);
            Log.d(LOG_TAG, "mScreenSize = " + mScreenSize + " mDragThreshould: " + mDragThreshould);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenSize = mPortraitW;
        } else {
            mScreenSize = mLandscapeW;
        }
        mDragThreshould = (int) ((double) mScreenSize * 0.01d);
        Log.d(LOG_TAG, "onConfigurationChanged, mScreenSize = " + mScreenSize + " mDragThreshould: " + mDragThreshould);
        super.onConfigurationChanged(newConfig);
    }

    public GestureEventListener getGestureEventListener() {
        return mGestureEventListener;
    }

    public void setGestureEventListener(GestureEventListener gestureEventListener) {
        this.mGestureEventListener = gestureEventListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;

        Log.d(LOG_TAG, "dispatchTouchEvent:" + event);
        if (!mEnable) {
            result = super.dispatchTouchEvent(event);
        } else if (!mHandleTouchEvent) {
            // ACTION_UP ends the gesture that was passed through and arms interception again for
            // the next one.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                mHandleTouchEvent = true;
            }
            result = super.dispatchTouchEvent(event);
        } else {
            // While the direction is undecided, every event is queued and consumed by returning
            // true, so the children see nothing yet.
            mMotionEventQueue.add(MotionEvent.obtain(event));
            int X = (int) event.getRawX();
            int Y = (int) event.getRawY();
            result = true;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(LOG_TAG, "ACTION_DOWN");
                    mStartY = Y;
                    mStartX = X;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    Log.d(LOG_TAG, "ACTION_UP");
                    // A tap with no move arrives here with its DOWN and UP still queued, and
                    // stopSeek replays both, so the children still get the tap.
                    stopSeek();
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(LOG_TAG, "ACTION_POINTER_DOWN");
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(LOG_TAG, "ACTION_POINTER_UP");
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mStartSeek) {
                        // Inside the threshold on both axes nothing is decided yet: with a
                        // threshold of 10, a move of 4 across and 3 down stays queued.
                        if (mStartX > 0 && mStartY > 0 && Math.abs(Y - mStartY) < mDragThreshould && Math.abs(X - mStartX) < mDragThreshould) {
                            Log.d(LOG_TAG, "Threshould test: " + Math.abs(Y - mStartY) + " " + Math.abs(Y - mStartY));
                            break;
                        } else if (!(mStartX > 0 && mStartY > 0 && Math.abs(Y - mStartY) < Math.abs(X - mStartX))) {
                            // Not a horizontal drag: hand the queued events back to the children
                            mHandleTouchEvent = false;
                            // A move of 5 across and 20 down fails the horizontal test, so the
                            // queued copies, this one included, are replayed to the children.
                            mStartY = -1;
                            mStartX = -1;
                            setStartSeek(false);
                            pollTouchEvent();
                            return false;
                        }
                        mHandleTouchEvent = true;
                        // This is reached once per gesture, because later moves skip the tests
                        // once mStartSeek is true.
                        setStartSeek(true);
                    }

                    if (mGestureEventListener != null) {
                        Log.d(LOG_TAG, "dispatchTouchEvent drag: " + (X - mStartX) + " percent: "
                                + ((double) (X - mStartX) / (double) mScreenSize));
                        // Progress is the raw horizontal offset in pixels and is negative when
                        // dragging left. The fraction divides it by the screen size, so 216 px on
                        // a 1080 screen gives 0.2.
                        RETURN_BUNDLE.putInt(GestureEventListener.BUNDLE_KEY_PROGRESS, (X - mStartX));
                        RETURN_BUNDLE.putDouble(GestureEventListener.BUNDLE_KEY_PERCENT_DRAG,
                                ((double) (X - mStartX) / (double) mScreenSize));
                        mGestureEventListener.onEvent(GestureEventListener.EVENT_ID_SEEK_DRAG, RETURN_BUNDLE);
                    }
                    // Events that became part of a seek are thrown away and never replayed to the
                    // children.
                    clearMotionEventQueue();
                    break;
            }
        }
        return result;
    }

    /**
     * Sends SEEK_STOP only if a seek is running, then replays whatever is still queued.
     */
    public void stopSeek() {
        setStartSeek(false);
        mStartY = -1;
        mStartX = -1;
        pollTouchEvent();
    }

    private void setStartSeek(boolean isStartSeek) {
        // START is sent on every call with true, but STOP only on a change away from seeking, so
        // repeated false calls send it once.
        if (isStartSeek) {
            Log.d(LOG_TAG, "setStartSeek: EVENT_ID_SEEK_START");
            if (mGestureEventListener != null) {
                mGestureEventListener.onEvent(GestureEventListener.EVENT_ID_SEEK_START, null);
            }
        } else {
            if (mStartSeek) {
                Log.d(LOG_TAG, "setStartSeek: EVENT_ID_SEEK_STOP");
                if (mGestureEventListener != null) {
                    mGestureEventListener.onEvent(GestureEventListener.EVENT_ID_SEEK_STOP, RETURN_BUNDLE);
                }
            }
        }
        mStartSeek = isStartSeek;
    }

    private void clearMotionEventQueue() {
        for (MotionEvent me = mMotionEventQueue.poll(); me != null; me = mMotionEventQueue.poll()) {
            me.recycle();
        }
    }

    private void pollTouchEvent() {
        MotionEvent e = null;

        while (true) {
            e = mMotionEventQueue.pollFirst();
            Log.d(LOG_TAG, "pollTouchEvent from queue " + e);
            if (e == null) {
                break;
            }
            // Calls the parent's dispatch directly, so replayed events skip this override and are
            // not queued again. They go out in the order they arrived.
            super.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
