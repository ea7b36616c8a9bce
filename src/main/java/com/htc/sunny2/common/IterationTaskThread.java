/*
 * Runs IterationTasks one at a time on a dedicated thread, taking them in queue order. mQueue is
 * the lock and wait object for everything: adding, pausing, resuming, cancelling and release all
 * notify through it. The thread steps each task with onIterate and checks for cancellation between
 * steps. While paused it waits between steps, and also before taking the next task. A task ends
 * with onEnd and its listener's onTaskEnd, or, once cancelled, with onCancel and onTaskCancel.
 */
package com.htc.sunny2.common;

import com.htc.album.AlbumUtility.Log;

import java.util.LinkedList;

/**
 * Runs iteration tasks one after another on its own thread, step by step; it can be paused
 * between steps, and its tasks cancelled.
 */
public class IterationTaskThread extends Thread {
    private static final String TAG = "IterationTaskThread";
    private final LinkedList<IterationTask> mQueue = new LinkedList<IterationTask>();
    private boolean mPaused = false;
    private boolean mReleased = false;

    public IterationTaskThread(String name) {
        super(name);
    }

    public void beginThread() {
        start();
    }

    public void addTask(IterationTask task) {
        if (task == null) return;
        synchronized (mQueue) {
            mQueue.add(task);
            // Wakes the thread if it is waiting on an empty queue.
            mQueue.notifyAll();
        }
    }

    public void pauseThread() {
        synchronized (mQueue) {
            // Takes effect at the next step boundary; a step already running is not stopped.
            mPaused = true;
        }
    }

    public void resumeThread() {
        synchronized (mQueue) {
            mPaused = false;
            // Wakes waits both in run and in runTask's pause loop.
            mQueue.notifyAll();
        }
    }

    /** Cancels the queued tasks (each hears onCancel, its listener onTaskCancel) and the running one. */
    public void cancelAllTask() {
        LinkedList<IterationTask> cancelled;
        synchronized (mQueue) {
            // Copied and cleared under the lock; the cancel callbacks then run without holding it.
            cancelled = new LinkedList<IterationTask>(mQueue);
            mQueue.clear();
        }
        for (IterationTask task : cancelled) {
            task.cancel();
            finishCancelled(task);
        }
        synchronized (mQueue) {
            // The running task only gets a flag; runTask sees it after the current step and calls
            // its cancel callbacks.
            if (mCurrent != null) mCurrent.cancel();
            // Wakes a task paused between steps so it notices the cancel.
            mQueue.notifyAll();
        }
    }

    public void release() {
        cancelAllTask();
        synchronized (mQueue) {
            // run returns at its next wait check; a task already running is cancelled first by
            // cancelAllTask.
            mReleased = true;
            mQueue.notifyAll();
        }
    }

    /**
     * Set and cleared under mQueue, so cancelAllTask sees which task is running.
     */
    private IterationTask mCurrent = null;

    @Override
    public void run() {
        while (true) {
            IterationTask task;
            synchronized (mQueue) {
                // Waits while paused or empty, unless released; an interrupt ends the thread.
                while (!mReleased && (mPaused || mQueue.isEmpty())) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mReleased) return;
                task = mQueue.removeFirst();
                mCurrent = task;
            }
            try {
                runTask(task);
            } catch (RuntimeException e) {
                Log.w(TAG, "[run] " + e);
            }
            synchronized (mQueue) {
                mCurrent = null;
            }
        }
    }

    private void runTask(IterationTask task) {
        IterationTask.TaskCallbackListener listener = task.getCallbackListener();
        if (listener != null) listener.onTaskStart(task);
        task.onSetup();
        // Cancellation is checked before each step; onIterate returning false ends the loop.
        while (!task.isCancelled() && task.onIterate()) {
            synchronized (mQueue) {
                // Pause waits between steps; release or cancel also ends the wait.
                while (mPaused && !mReleased && !task.isCancelled()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while paused cancels the task, which then leaves the loop.
                        task.cancel();
                    }
                }
            }
        }
        if (task.isCancelled()) {
            finishCancelled(task);
            return;
        }
        task.onEnd();
        // Read again, so the listener present after onEnd is the one told.
        listener = task.getCallbackListener();
        if (listener != null) listener.onTaskEnd(task.getResultExtra(), task);
    }

    private static void finishCancelled(IterationTask task) {
        task.onCancel();
        IterationTask.TaskCallbackListener listener = task.getCallbackListener();
        if (listener != null) listener.onTaskCancel(task);
    }
}
