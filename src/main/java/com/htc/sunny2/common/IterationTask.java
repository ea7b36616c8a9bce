package com.htc.sunny2.common;

import android.os.Bundle;

/**
 * A task an IterationTaskThread runs in steps: onSetup once, onIterate until it returns false
 * (so other tasks and a pause can come between steps), then onEnd; or onCancel when it is
 * cancelled. Its listener hears when it starts, ends or is cancelled.
 */
public abstract class IterationTask {
    protected static final boolean DEBUG = Constants.DEBUG;

    public interface TaskCallbackListener {
        void onTaskStart(IterationTask task);

        void onTaskEnd(Bundle extra, IterationTask task);

        void onTaskCancel(IterationTask task);
    }

    protected int mID = 0;
    private int mTaskIndex = -1;
    private TaskCallbackListener mListener = null;
    private volatile boolean mCancelled = false;

    public int getID() { return mID; }
    public void setTaskIndex(int index) { mTaskIndex = index; }
    public int getTaskIndex() { return mTaskIndex; }
    public void setCallbackListener(TaskCallbackListener listener) { mListener = listener; }
    public TaskCallbackListener getCallbackListener() { return mListener; }
    public void cancel() { mCancelled = true; }
    public boolean isCancelled() { return mCancelled; }

    public abstract void onSetup();

    /** One step of the work; true while more steps are needed. */
    public abstract boolean onIterate();

    public abstract void onCancel();

    public abstract void onEnd();

    /** What the listener gets with the end (null: nothing). */
    public Bundle getResultExtra() {
        return null;
    }

    public void release() {
        mListener = null;
        mTaskIndex = -1;
        mCancelled = false;
    }
}
