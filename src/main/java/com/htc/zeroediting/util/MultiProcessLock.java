/*
 * Mutual exclusion that spans threads and processes. The outermost lock() takes a ReentrantLock
 * and then an exclusive lock on the channel of the file at the given path. Nested calls on the
 * same thread only count up the hold. unlock() undoes these steps in reverse order. The
 * threadLock, threadUnlock, await and signal methods work on the thread lock alone, and await must
 * be called while it is held.
 */
package com.htc.zeroediting.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held across threads (a ReentrantLock) and across processes (a lock on a file).
 * lock() takes both, unlock() frees both; await()/signal() use the thread lock's condition.
 */
public class MultiProcessLock {
    /**
     * Given by the caller, so MultiProcessLock objects built on one ReentrantLock exclude each
     * other's threads.
     */
    private final ReentrantLock mThreadLock;
    private final Condition mCondition;
    private final RandomAccessFile mFile;
    private FileLock mFileLock;

    public MultiProcessLock(ReentrantLock threadLock, String lockFilePath) throws FileNotFoundException {
        mThreadLock = threadLock;
        mCondition = threadLock.newCondition();
        mFile = new RandomAccessFile(lockFilePath, "rw");
    }

    public void lock() throws IOException {
        mThreadLock.lock();
        try {
            // Only the first hold takes the file lock; asking the same channel for a second lock
            // from this JVM would fail with an overlapping-lock exception.
            if (mThreadLock.getHoldCount() == 1) {
                mFileLock = mFile.getChannel().lock();
            }
        } catch (IOException e) {
            // The thread lock is freed before the exception is rethrown, so a failed lock() leaves
            // nothing held.
            mThreadLock.unlock();
            throw e;
        }
    }

    public void unlock() throws IOException {
        try {
            // Only the outermost unlock frees the file lock: after lock() twice, the first
            // unlock() keeps it, and the second frees it.
            if (mThreadLock.getHoldCount() == 1 && mFileLock != null) {
                mFileLock.release();
                mFileLock = null;
            }
        } finally {
            // Runs even if freeing the file lock throws, so the thread's hold count always goes
            // down.
            mThreadLock.unlock();
        }
    }

    public void threadLock() {
        mThreadLock.lock();
    }

    public void threadUnlock() {
        mThreadLock.unlock();
    }

    public void await() throws InterruptedException {
        // Throws IllegalMonitorStateException unless the calling thread holds the thread lock;
        // waiting lets go of the thread lock only, not the file lock.
        mCondition.await();
    }

    public void signal() {
        // Wakes every waiter, not just one.
        mCondition.signalAll();
    }

    public void release() {
        try {
            mFile.close();
        } catch (IOException ignored) {
        }
    }
}
