package com.htc.videohighlights.util;

import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Runnable that must run on the main thread and calls execute() only while the given
 * MainLooperStatus is valid; otherwise it is skipped with a warning.
 */
public abstract class SafeRunnable implements Runnable {
    protected static final Logger LOG = Logger.getLogger(SafeRunnable.class.getName());

    private final MainLooperStatus mMainLooperStatus;

    public SafeRunnable(MainLooperStatus status) {
        mMainLooperStatus = status;
    }

    /**
     * run() is final so subclasses cannot bypass the checks; they put their work in execute().
     */
    @Override
    public final void run() {
        // check if runs on MainLooper
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // A call from any other thread throws instead of running.
            throw new RuntimeException("Only support main thread: " + Thread.currentThread());
        }

        // check if it can be executed under MainLooper
        if (mMainLooperStatus.isValid()) {
            execute();
        } else {
            //XXX: do nothing only logging
            LOG.log(Level.WARNING, "MainLooper's status is not valid: " + mMainLooperStatus.isValid());
        }
    }

    public abstract void execute(); // Implemented by subclasses
}
