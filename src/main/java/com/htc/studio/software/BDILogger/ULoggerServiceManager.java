/*
 * A process-wide singleton that holds the logger thread, the log store and the periodic send
 * timer. initialize keeps only the first thread it is given, getStore creates the store lazily,
 * and setDispatchPeriod schedules a main-looper task that calls dispatch and reschedules itself.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Owns the log store and asks the logger thread to send it every dispatch period (seconds;
 * 0 or less sends only on request).
 */
class ULoggerServiceManager {
    private static ULoggerServiceManager sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPeriodicDispatch = new Runnable() {
        @Override
        public void run() {
            dispatch();
            if (mDispatchPeriod > 0) {
                // Rescheduling only while the period is positive lets setDispatchPeriod(0) end the
                // cycle; a period of 30 means a send every 30000 ms.
                mHandler.postDelayed(this, mDispatchPeriod * 1000L);
            }
        }
    };
    private volatile ULoggerThread mThread;
    private Store mStore;
    private int mDispatchPeriod = ULoggerConstants.DEFAULT_DISPATCH_PERIOD_IN_SECONDS;

    private ULoggerServiceManager(Context context) {
        // Keeps the application context so that the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    static synchronized ULoggerServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ULoggerServiceManager(context);
        }
        return sInstance;
    }

    synchronized void initialize(ULoggerThread thread) {
        if (mThread == null) {
            mThread = thread;
        }
    }

    synchronized Store getStore() {
        if (mStore == null) {
            mStore = new Store(mContext, new SimpleNetworkDispatcher(mContext));
        }
        return mStore;
    }

    synchronized void setDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
        // Removing the pending task first keeps only one cycle running when the period changes.
        mHandler.removeCallbacks(mPeriodicDispatch);
        if (seconds > 0) {
            mHandler.postDelayed(mPeriodicDispatch, seconds * 1000L);
        }
    }

    void dispatch() {
        if (mThread != null) {
            mThread.dispatch();
        }
    }
}
