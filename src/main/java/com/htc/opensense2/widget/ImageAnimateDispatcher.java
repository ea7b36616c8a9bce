package com.htc.opensense2.widget;

/**
 * Tells an IImageAnimateListener of a full-screen image's animations: the caller sets what
 * happened (begin, end, a screen rotation, the image now shown), then doDispatch tells it once.
 * An end on another image than the begin's is told as switched.
 */
public class ImageAnimateDispatcher {
    private static final int NONE = 0;
    private static final int BEGIN = 1;
    private static final int END = 2;

    private IImageAnimateListener mListener = null;
    private int mPending = NONE;
    private int mIndex = -1;
    private int mBeginIndex = -1;

    public void setListener(IImageAnimateListener listener) {
        mListener = listener;
    }

    /** The image shown now. */
    public void setIndex(int index) {
        mIndex = index;
    }

    public void setAnimateBegin() {
        mPending = BEGIN;
    }

    public void setAnimateEnd() {
        mPending = END;
    }

    /** The screen starts to rotate: the image is laid out again, as in a new animation. */
    public void setScreenRotateBegin() {
        mPending = BEGIN;
    }

    /** Tells the listener what was set since the last dispatch. */
    public void doDispatch() {
        int pending = mPending;
        mPending = NONE;
        IImageAnimateListener listener = mListener;
        if (listener == null) return;
        if (pending == BEGIN) {
            mBeginIndex = mIndex;
            listener.onAnimateBegin();
        } else if (pending == END) {
            if (mBeginIndex != mIndex) {
                listener.onAnimateEndSwitched();
            } else {
                listener.onAnimateEnd();
            }
            mBeginIndex = mIndex;
        }
    }
}
