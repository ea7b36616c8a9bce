/*
 * A single shared pool that lends out EffectWrapper instances, with one blocking queue for each
 * effect type. getEffectWrapper first reuses an idle wrapper. If there is none and the type's
 * instance cap has not been reached, it creates and initializes a new one. Otherwise it blocks
 * until another caller returns a wrapper through putBack. A reference count, guarded by the map's
 * monitor, stops releasePool from tearing down while holders remain. releasePool locks the map's
 * monitor and then each queue's monitor inside it.
 */
package com.htc.photoenhancer.Effect.EffectsEngine;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class EffectEnginePool {
    private static final String TAG = "EffectEnginePool";
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed pool.
     */
    private static volatile EffectEnginePool sInstance = null;

    private Context mContext;
    private Map<EffectEngine.EffectType, EffectBlockingQueue<EffectWrapper>> mEffectEngineMap
            = new ConcurrentHashMap<>();
    /**
     * Changed only while holding mEffectEngineMap's monitor; releasePool refuses to tear down
     * while it is above zero.
     */
    private int mReferenceCount = 0;

    /**
     * The context passed on later calls is ignored once the single instance exists.
     */
    public static EffectEnginePool getInstance(Context context) {
        if (sInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (sInstance == null) {
                    sInstance = new EffectEnginePool(context);
                }
            }
        }
        return sInstance;
    }

    private EffectEnginePool(Context context) {
        // Keeps only the application context, because the static instance outlives any one caller.
        mContext = context.getApplicationContext();
    }

    public void acquireReference() {
        synchronized (mEffectEngineMap) {
            // Clamps a negative count before counting this holder, so a count of -2 becomes 1
            // rather than -1.
            if (mReferenceCount < 0) {
                Log.w(TAG, "acquireReference count: " + mReferenceCount);
                mReferenceCount = 0;
            }
            mReferenceCount++;
        }
    }

    public void releaseReference() {
        synchronized (mEffectEngineMap) {
            mReferenceCount--;

            if (mReferenceCount < 0) {
                Log.w(TAG, "releaseReference count: " + mReferenceCount);
                mReferenceCount = 0;
            }
        }
    }

    /**
     * Returns null for a type with no case, a closed queue, a failed creation, or an interrupted
     * or closed wait. It blocks only when the type's cap is reached and no wrapper is idle.
     */
    public EffectWrapper getEffectWrapper(EffectEngine.EffectType type) {
        EffectBlockingQueue<EffectWrapper> blockingQueue = null;

        synchronized (mEffectEngineMap) {
            // The queue is created under the map lock, so concurrent callers for one type share a
            // single queue.
            blockingQueue = mEffectEngineMap.get(type);
            if (blockingQueue == null) {
                switch (type) {
                    case HtcEffect: {
                        blockingQueue = new EffectBlockingQueue<>();
                        // A cap of one means a second concurrent HtcEffect caller waits in take()
                        // until the first wrapper is put back.
                        blockingQueue.setMaximumInstanceSize(1);
                        break;
                    }
                }

                if (blockingQueue == null) {
                    return null;
                } else {
                    mEffectEngineMap.put(type, blockingQueue);
                }
            }
        }

        synchronized (blockingQueue) {
            if (blockingQueue.isClosed()) {
                return null;
            }

            // Reuses an idle wrapper without blocking before considering creating a new one.
            EffectWrapper effectWrapper = blockingQueue.poll();
            if (effectWrapper != null) {
                return effectWrapper;
            }

            if (blockingQueue.isUnderMaximumInstanceSize()) {
                //if no EffectWrapper and still can create effectwrapper instance
                switch (type) {
                    case HtcEffect: {
                        try {
                            effectWrapper = new HtcEffectWrapper(mContext);
                            effectWrapper.initEffectEngine();
                            // The count grows only after initialization succeeds, so a failed
                            // creation does not use up the cap.
                            blockingQueue.increase();
                        } catch (Exception e) {
                            e.printStackTrace();
                            effectWrapper = null;
                        }

                        break;
                    }
                }

                if (effectWrapper == null) {
                    return null;
                } else {
                    return effectWrapper;
                }

            }
        }


        // Reaching here means the cap is full. The lock was released since the last check, so the
        // closed state is checked again.
        synchronized (blockingQueue) {
            if (blockingQueue.isClosed()) {
                return null;
            }

            // Records this thread so releasePool can interrupt it if the pool closes while it
            // waits.
            blockingQueue.addToWaitingList();
        }

        EffectWrapper effectWrapper = null;
        try {
            // Blocks outside the queue lock so putBack can still lock the queue and offer. If
            // interrupted, effectWrapper stays null and null is returned.
            effectWrapper = blockingQueue.take();
        } catch (InterruptedException i) {
            i.printStackTrace();
        }

        synchronized (blockingQueue) {
            blockingQueue.removeFromWaitingList();
            // A wrapper received after the pool closed is released instead of handed out.
            if (blockingQueue.isClosed()) {
                if (effectWrapper != null) {
                    effectWrapper.releaseEffectEngine();
                }
                return null;
            }
        }
        return effectWrapper;
    }

    /**
     * If the wrapper's type no longer has a queue (for example after releasePool cleared the map),
     * or its queue is closed, the engine is released instead of pooled.
     */
    public void putBack(final EffectWrapper effectWrapper) {
        if (effectWrapper == null) {
            return;
        }

        EffectBlockingQueue<EffectWrapper> blockingQueue = null;
        synchronized (mEffectEngineMap) {
            blockingQueue = mEffectEngineMap.get(effectWrapper.getType());
        }

        if (blockingQueue == null) {
            effectWrapper.releaseEffectEngine();
            return;
        }

        boolean isPutBackSuccess = false;
        synchronized (blockingQueue) {
            if (!blockingQueue.isClosed()) {
                // offer does not block; it reports false only when the queue is full.
                isPutBackSuccess = blockingQueue.putBack(effectWrapper);
            }
        }

        if (!isPutBackSuccess) {
            effectWrapper.releaseEffectEngine();
        }

    }

    /**
     * Does nothing but log while any reference is held. Wrappers that are checked out at teardown
     * get released later through putBack, because their queue is gone.
     */
    public void releasePool() {
        Log.d(TAG, "releasePool");
        synchronized (mEffectEngineMap) {
            if (mReferenceCount > 0) {
                Log.d(TAG, "ReferenceCount = " + mReferenceCount);
            } else {
                Iterator<EffectEngine.EffectType> iter = mEffectEngineMap.keySet().iterator();
                while (iter.hasNext()) {
                    EffectEngine.EffectType type = iter.next();
                    EffectBlockingQueue<EffectWrapper> blockingQueue = mEffectEngineMap.get(type);
                    if (blockingQueue != null) {
                        synchronized (blockingQueue) {
                            // Closing before interrupting means woken waiters see the closed state
                            // and return null.
                            blockingQueue.close();
                            blockingQueue.interruptWaitingList();
                            EffectWrapper effectWrapper = null;
                            while ((effectWrapper = blockingQueue.poll()) != null) {
                                effectWrapper.releaseEffectEngine();
                            }
                        }
                    }
                }
                // The next getEffectWrapper then builds a fresh queue whose instance count starts
                // at zero.
                mEffectEngineMap.clear();
            }
        }
    }

    /**
     * A LinkedBlockingQueue with an instance cap, a closed flag and a list of waiting threads.
     * Those extra fields are read and changed by the pool only while holding this queue's monitor.
     */
    private static class EffectBlockingQueue<E> extends LinkedBlockingQueue<E> {
        private int mMaxInstanceSize = 0;
        /**
         * Only increase changes this count, so once it reaches the cap, later callers wait for
         * returned wrappers instead of creating new ones.
         */
        private int mCurrentInstanceSize = 0;
        private boolean mIsClosed = false;
        private ArrayList<Thread> mWaitingThreadList = new ArrayList<>();

        public void setMaximumInstanceSize(int size) {
            mMaxInstanceSize = size;
        }

        public boolean isUnderMaximumInstanceSize() {
            return mCurrentInstanceSize < mMaxInstanceSize;
        }

        public void increase() {
            mCurrentInstanceSize++;
        }

        public void close() {
            mIsClosed = true;
        }

        public boolean isClosed() {
            return mIsClosed;
        }

        public boolean putBack(E e) {
            return this.offer(e);
        }

        public void addToWaitingList() {
            mWaitingThreadList.add(Thread.currentThread());
        }

        public void removeFromWaitingList() {
            mWaitingThreadList.remove(Thread.currentThread());
        }

        public void interruptWaitingList() {
            Iterator<Thread> iterator = mWaitingThreadList.iterator();
            while (iterator.hasNext()) {
                Thread thread = iterator.next();
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
    }
}
