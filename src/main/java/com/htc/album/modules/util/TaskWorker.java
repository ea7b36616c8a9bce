package com.htc.album.modules.util;

/**
 * One piece of background work on a task (e.g. loading a thumbnail): run() does the work, then
 * the post-processing, and tells the listener the result (0 succeeded, 1 cancelled, 2 failed).
 */
public abstract class TaskWorker<T> implements Runnable {

    public interface TaskListener<T> {
        void onTaskEnd(TaskWorker<T> worker, int result);
    }

    protected T mTask = null;
    protected int mResult = -1;
    private TaskListener<T> mListener = null;
    private volatile boolean mCancelled = false;

    protected TaskWorker() {
    }

    public TaskWorker(TaskListener<T> listener) {
        mListener = listener;
    }

    /** The work itself; its result code. */
    protected abstract int runTaskInBackground();

    /** Runs after the work, still off the UI thread (e.g. writes the result to a cache). */
    protected void onPostProcessInBackground() {
    }

    /** Names the work, so that a second request for it can be told apart or dropped. */
    public abstract String getTaskID();

    public T getTask() {
        return mTask;
    }

    public int getResult() {
        return mResult;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void run() {
        if (isCancelled()) {
            mResult = 1;
        } else {
            mResult = runTaskInBackground();
            onPostProcessInBackground();
        }
        TaskListener<T> listener = mListener;
        if (listener != null) listener.onTaskEnd(this, mResult);
    }

    public void release() {
        mListener = null;
    }
}
