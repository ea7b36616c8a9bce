/*
 * Lets one thread run a task while another blocks until it finishes. The runner calls
 * executionDone with any failure, and waitForExecution then wakes and either rethrows that failure
 * wrapped in a RuntimeException or returns true.
 */
package com.htc.zeroediting.service;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BlockedRunnable implements Runnable {

    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final Object lock = new Object();
    private Throwable throwable;

    public boolean waitForExecution() throws InterruptedException {
        synchronized (lock) {
            // Looping on the flag guards against spurious wakeups, and the wait is skipped at once
            // if executionDone already ran.
            while (!completed.get()) {
                lock.wait();
            }
        }

        if (throwable != null) {
            throw new RuntimeException(throwable);
        }

        return true;
    }

    /**
     * Must be called for every execution or waiters block forever; a null argument means success.
     */
    public void executionDone(Throwable t) {
        synchronized (lock) {
            completed.set(true);
            throwable = t;
            lock.notifyAll();
        }
    }
}
