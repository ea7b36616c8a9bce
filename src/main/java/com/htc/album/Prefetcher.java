/*
 * Keeps a window of loaded positions around the latest requested position on a background thread.
 * get queues a position; the thread takes it and, through the PhotoJob, calls load for positions
 * joining the window and remove for ones leaving it, alternating sides until the window reaches
 * the cache capacity or covers every item. Callers pause, resume or stop the work through flags
 * shared with the thread; the stop methods also queue a sentinel value so a thread blocked on the
 * queue wakes up and exits.
 */
package com.htc.album;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

class Prefetcher
{
    class PrefetchThread extends Thread
    {

        private int start;
        private int end;
        private volatile boolean prefetch;
        private volatile boolean stopPrefetch;
        private int cacheMapMaxCache;

        /**
         * Only the newest queued position matters; older ones are dropped when a newer one is
         * already waiting.
         */
        private boolean hasNewPorsition()
        {
            return preFetchQueue.size() > 0;
        }

        public void stopPrefetch()
        {
            stopPrefetch = true;
        }

        public void startPrefetch()
        {
            stopPrefetch = false;
        }

        public void setPrefetchEnable(boolean prefetch)
        {
            this.prefetch = prefetch;
        }

        /**
         * True only when prefetch is disabled and a stop has been asked for.
         */
        public boolean isStop()
        {
            return !prefetch && stopPrefetch;
        }

        public void run()
        {
            // The thread id is stored so changePriority can act on this thread from another
            // thread.
            mTid = Process.myTid();
            Process.setThreadPriority(mTid, Process.THREAD_PRIORITY_BACKGROUND);
            while(!stopPrefetch) {
                int position;
                try
                {
                    position = preFetchQueue.take().intValue();
                    // The sentinel is Integer.MIN_VALUE, which no real position equals, so it can
                    // only mean stop.
                    if(position == STOP_PRE_FETCH_FLAG) {
                        break;
                    }

                    // If another position is already queued, this one is skipped and the loop
                    // takes the newer one.
                    if(!hasNewPorsition())
                    {
                        // start one past end makes an empty window, count 0, centered on position.
                        start = position + 1;
                        end = position;
                        // Grow the cached window around the requested position until it is full
                        // or a new position arrives
                        while(!stopPrefetch && prefetch)
                        {
                            boolean isNeedFetch = false;
                            int count;

                            // Example with capacity 3 and 100 items, position 5: fetch 5, then 4,
                            // then 6, giving window 4 to 6, which is balanced and full, so the
                            // loop stops.
                            count = end - start + 1;
                            if(count == getCount())
                            {
                                break;
                            }
                            // The left side is longer, so the window grows right, dropping its
                            // leftmost entry first when full; at the last item it grows left
                            // instead while room remains.
                            if(position - start > end - position)
                            {
                                if(end != getLastPosition())
                                {
                                    if(count == cacheMapMaxCache)
                                    {
                                        onRemove(start);
                                        start++;
                                    }
                                    onFetch(end + 1);
                                    end++;
                                    isNeedFetch = true;
                                } else
                                if(count < cacheMapMaxCache)
                                {
                                    onFetch(start - 1);
                                    start--;
                                    isNeedFetch = true;
                                }
                            } else
                            {
                                // A balanced, full window is done.
                                if(position - start == end - position && count == cacheMapMaxCache)
                                {
                                    break;
                                }
                                // Otherwise grow left, dropping the rightmost entry first when
                                // full; at position 0 grow right instead while room remains.
                                if(start != getStartPosition())
                                {
                                    if(count == cacheMapMaxCache)
                                    {
                                        onRemove(end);
                                        end--;
                                    }
                                    onFetch(start - 1);
                                    start--;
                                    isNeedFetch = true;
                                } else
                                if(count < cacheMapMaxCache)
                                {
                                    onFetch(end + 1);
                                    end++;
                                    isNeedFetch = true;
                                }
                            }
                            // Stops when nothing could be added or when a new position is waiting
                            // to be served.
                            if(isNeedFetch == false || hasNewPorsition())
                                break;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception, including one thrown by load or remove, ends the thread.
                    break;
                }
            }
        }

        public PrefetchThread(int maxCache)
        {
            super("Prefetcher Thread");
            start = -1;
            end = -1;
            prefetch = true;
            stopPrefetch = false;
            cacheMapMaxCache = 0;
            cacheMapMaxCache = maxCache;
        }
    }


    /**
     * Unbounded, so get never blocks the caller.
     */
    protected LinkedBlockingQueue<Integer> preFetchQueue;
    private PrefetchThread mPrefetch;
    private int mCount;
    /**
     * Set by the static block to Integer.MIN_VALUE.
     */
    protected static int STOP_PRE_FETCH_FLAG;
    private PhotoJob mCallback;
    private static final String TAG = "Getter";
    private static final boolean DEBUG = false;
    /**
     * Zero until the thread starts running.
     */
    int mTid;

    Prefetcher(int cacheCapacity, PhotoJob job, int count)
    {
        preFetchQueue = new LinkedBlockingQueue<Integer>();
        if(job == null)
        {
            throw new IllegalArgumentException("call back can not be null");
        } else
        {
            // The item count is fixed here; changes to the data later are not seen.
            mCount = count;
            mCallback = job;
            mPrefetch = new PrefetchThread(cacheCapacity);
            // The thread starts at once and blocks on the queue until get is called.
            mPrefetch.start();
            return;
        }
    }

    int getCount()
    {
        return mCount;
    }

    public int getLastPosition()
    {
        return getCount() - 1;
    }

    public int getStartPosition()
    {
        return 0;
    }

    public void onFetch(int position)
    {
        mCallback.load(position);
    }

    public void get(int position)
    {
        preFetchQueue.add(new Integer(position));
    }

    public void onRemove(int start)
    {
        mCallback.remove(start);
    }

    public void pausePrefetch()
    {
        // Clearing the flag only halts window growth; the thread keeps taking positions.
        mPrefetch.setPrefetchEnable(false);
    }

    public void resumePrefetch()
    {
        mPrefetch.setPrefetchEnable(true);
    }

    public void preStopPrefetch()
    {
        mPrefetch.stopPrefetch();
        // Same as stopPrefetch but returns without waiting for the thread to end.
        preFetchQueue.add(new Integer(STOP_PRE_FETCH_FLAG));
        mPrefetch.setPrefetchEnable(false);
    }

    public void raisePriorityToTop()
        throws IllegalArgumentException
    {
        // Negative values are higher priorities in Process.setThreadPriority, so -16 runs well
        // above the background level the thread starts at.
        changePriority(-16);
    }

    public void stopPrefetch()
    {
        mPrefetch.stopPrefetch();
        preFetchQueue.add(new Integer(STOP_PRE_FETCH_FLAG));
        mPrefetch.setPrefetchEnable(false);
        try
        {
            Log.d("Getter", "join prefetch thread");
            // Waits for run to return, which the sentinel makes happen even when it is blocked on
            // take.
            mPrefetch.join();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        // mPrefetch is null from here on, so pause, resume, start and the stop methods throw
        // NullPointerException if called again.
        mPrefetch = null;
        Log.d("Getter", "stopPrefetch end");
    }

    public void startPrefetch()
    {
        mPrefetch.startPrefetch();
        mPrefetch.setPrefetchEnable(true);
    }

    public void changePriority(int priority)
        throws IllegalArgumentException
    {
        Log.d("Getter", (new StringBuilder()).append("change prefetcher priority to ").append(priority).toString());
        // Does nothing before the thread has stored its id or after it has ended.
        if(mTid != 0 && mPrefetch!=null && mPrefetch.isAlive())
        Process.setThreadPriority(mTid, priority);
    }

    static 
    {
        STOP_PRE_FETCH_FLAG = 0x80000000;
    }

}
