/*
 * A generic single-consumer worker thread. Producers push elements onto either end of a blocking
 * deque with addtoQueue, and run takes them from the front one at a time and passes each to
 * perform. Before blocking on an empty deque it calls flush, and both the producer's notify and
 * the consumer's wait use the deque's monitor. run ends when next returns null: after mbQuit is
 * set, after an interrupted wait, or when a wakeup finds nothing to take.
 */
package com.htc.mediamanager.deduplicate;

import android.os.SystemClock;

import com.htc.mediamanager.LOG;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class DeQueueThread<T> extends Thread {

    private static final String TAG = "DeQueueThread";

    final BlockingDeque<T> mDeque = new LinkedBlockingDeque<T>();

    /**
     * Read in next; once seen true under the deque lock, any queued elements are discarded and
     * null is returned, ending run.
     */
    boolean mbQuit = false;

    @Override
    public final void run() {
        LOG.D(TAG, "[run] start");
        preProcess();

        try {
            T element = null;

            while (null != (element = next())) {

                // currentThreadTimeMillis counts this thread's CPU time, so the logged cost leaves
                // out time spent blocked or waiting inside perform.
                final long startTime = SystemClock.currentThreadTimeMillis();

                perform(element);

                LOG.D(TAG, "perform cost: " + (SystemClock.currentThreadTimeMillis() - startTime) + "ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LOG.D(TAG, "[run] end");
    }


    protected abstract void perform(final T element);


    /**
     *  called in the start of run()
     */
    protected void preProcess() {
        LOG.D(TAG,"[preProcess]");
    }

    /**
     *  called when the queue has run empty
     */
    protected void flush() {
        LOG.D(TAG,"[flush]");
    }



    public void addtoQueue(T element, boolean addFirst) {
        LOG.D(TAG, "[addtoQueue] add to first ? " + addFirst);
        try {
            synchronized(mDeque) {
                // The consumer waits only after a failed poll made while holding this same lock,
                // so a waiter can exist only when the deque was empty; notifying just in that case
                // is enough.
                boolean bNeedtoNotify = mDeque.isEmpty();
                // addFirst places the element ahead of all queued ones, so it is taken next.
                if(addFirst) {
                    mDeque.addFirst(element);
                } else {
                    mDeque.addLast(element);
                }
                if (bNeedtoNotify) {
                    mDeque.notify();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getQueueSize() {
        return mDeque.size();
    }


    private T next() {
        T element = null;

        // flush runs outside the lock and before any wait, so subclasses can write out buffered
        // work while idle.
        if (0 == mDeque.size() && !mbQuit) {
            LOG.D(TAG, "[next] deque's size is 0, flush");
            flush();
        }

        synchronized (mDeque) {
            try {
                if (mbQuit) {
                    LOG.D(TAG, "[next] quit() is called before run out of queue, return null element");
                    mDeque.clear();
                } else {
                    element = mDeque.pollFirst();

                    if (null == element) {
                        LOG.D(TAG, "[next] Queue is empty");
                        LOG.D(TAG, "[next] before object lock");
                        // The wait has no timeout; it ends on a notify from addtoQueue or on an
                        // interrupt, which is caught below and leaves element null.
                        mDeque.wait();
                        LOG.D(TAG, "[next] after object lock");

                        if (mbQuit) {
                            LOG.D(TAG, "[next] quit() is after run out of queue, return null element");
                            mDeque.clear();
                        } else {
                            element = mDeque.pollFirst();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return element;
    }

}
