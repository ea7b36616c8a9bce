/*
 * Runs a message loop on its own thread and exposes its handler for posting work to it.
 */
package com.htc.inteabm.mservice;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    public Handler mHandler;

    // released once mHandler is ready
    CountDownLatch cdl = new CountDownLatch(1);

    LooperThread() {
        super();
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler();
        Log.v(BGScheduledService.TAG, "mHandler, started...");
        // Counted down after mHandler is set, so waiters then see it.
        cdl.countDown();
        Looper.loop();
    }

}
