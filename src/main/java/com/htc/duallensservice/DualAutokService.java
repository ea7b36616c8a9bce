/*
 * Android service that keeps a queue of image paths and runs an AutoKEngine over them one at a
 * time. A client binds with one specific action to get the binder, queues paths through
 * initalizeEngine, registers callbacks, and can abort or resume the work. A loop on a background
 * HandlerThread pops a path, posts it to mOperationHandler, which locks the CPU and calls
 * processUri, then blocks until the engine's info listener reaches fireOnDepthMapStatus. That
 * method notifies the callbacks, releases the loop, unlocks the CPU and either puts an aborted
 * path back or counts the request as done, shutting the service down once nothing is pending and
 * no client is bound. Shared state lives in static fields guarded by three monitors:
 * mRequestImageName for the queue, count and quit flag, mTaskObj for the abort flag, and
 * mProcessingTaskObj for the busy flag.
 */
package com.htc.duallensservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.htc.duallensservice.log.AutoKLog;
import com.htc.duallensservice.dualEngine.AutoKEngine;
import com.htc.duallensservice.dualEngine.OnInfoListener;
import com.htc.lib3.android.os.HtcPMCpuCtrl;

import java.util.ArrayList;

public class DualAutokService extends Service {
    /**
     * Static, so the engine, callbacks, queue and flags are shared by every instance of the
     * service class in the process.
     */
    static final AutoKEngine mDepthMapEngine = new AutoKEngine();
    static final RemoteCallbackList<IDualAutoKCallback> mDepthMapCb = new RemoteCallbackList<IDualAutoKCallback>();
    /**
     * Count of distinct pending requests; it can differ from the queue size, because a path popped
     * for processing stays counted until its final status arrives.
     */
    static java.util.LinkedList<String> mRequestImageName = new java.util.LinkedList<String>();
    static int mRequestImgNum = 0;
    static boolean mIsThreadQuit = false;
    static boolean mIsToAbort = false;
    static boolean mIsProcessing = false;
    private static boolean mIsBound = false;
    private static HtcPMCpuCtrl m_CpuFreqLocker = null;
    private static HtcPMCpuCtrl m_CpuNumLocker = null;
    static String mLastProcessingImg = "";
    static Object mTaskObj = new Object();
    static Object mProcessingTaskObj = new Object();
    final ArrayList<String> mClientName = new ArrayList<String>();
    private HandlerThread mHandlerJobThread = null;
    private Handler mThreadJobHandler = null;
    private HandlerThread mHandlerSignalThread = null;
    Handler mThreadSignalHandler = null;
    public String mFeaturePath = null;
    public String mCalibPath = null;

    public DualAutokService() {
        AutoKLog.info("DualAutokService", "Dualservice Constructor ");
    }

    private OnInfoListener mDepthMapInfoListener = new OnInfoListener() {
        @Override
        public void onInfo(AutoKEngine mp, int what, int extra, String path) {
            fireOnDepthMapStatus(what, extra, path);
        }
    };

    /**
     * Runs on whatever thread the engine uses to report; beamNum is only logged, while
     * completeStatus decides between requeueing and completion.
     */
    final void fireOnDepthMapStatus(int beamNum, int completeStatus, String strFile) {
        int i = 0;

        AutoKLog.info("DualAutokService", "fireOnSearchCompleted:" + beamNum + ", Status#" + completeStatus + ", which " + strFile);

        i = mDepthMapCb.beginBroadcast();

        // Callbacks are visited from the last index down; an exception from one client is logged
        // and the loop goes on to the rest, so finishBroadcast is always reached to pair with
        // beginBroadcast.
        while (i > 0) {
            try {
                mDepthMapCb.getBroadcastItem(--i).onAutoKStatusNotification(strFile, completeStatus);
            } catch (RemoteException e) {
                AutoKLog.warn("DualAutokService", "fireOnSearchCompleted: RemoteException");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                AutoKLog.warn("DualAutokService", "fireOnSearchCompleted: IllegalStateException");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                AutoKLog.warn("DualAutokService", "fireOnSearchCompleted: IllegalArgumentException");
                e.printStackTrace();
            }
        }

        mDepthMapCb.finishBroadcast();

        // Clearing the busy flag and notifying releases the worker loop, which is parked on this
        // monitor after it dispatched this image.
        synchronized (mProcessingTaskObj) {
            mIsProcessing = false;
            mLastProcessingImg = "";
            mProcessingTaskObj.notify();
        }

        synchronized (mRequestImageName) {
            unLockCpu();
            // aborted request goes back to the end of the queue
            if (completeStatus == 268435472) {
                // The path is still counted as pending, so mRequestImgNum is left unchanged;
                // notify wakes the worker if it sleeps on an empty queue.
                mRequestImageName.remove(strFile);
                mRequestImageName.add(strFile);
                mRequestImageName.notify();
                AutoKLog.info("DualAutokService", "Abort Done, Now size is " + mRequestImageName.size());

            } else {
                // Any other status counts as finished. For example, with two pending requests the
                // count goes from 2 to 1, and after the second report from 1 to 0, which stops the
                // service if no client is bound.
                mRequestImgNum--;
                AutoKLog.info("DualAutokService", "Finish!! " + mRequestImgNum);
                if (0 == mRequestImgNum && !mIsBound) {
                    quitThread();
                    stopSelf();
                    AutoKLog.info("DualAutokService", "Finish!! X");
                }
            }
        }
    }

    /**
     * Sets the abort flag so the worker parks on mTaskObj, stops the engine's current run (its
     * status then sends the path back into the queue), and wakes a worker sleeping on the empty
     * queue so it sees the flag.
     */
    Runnable job_cancelCalculation = new Runnable() {
        @Override
        public void run() {
            synchronized (mTaskObj) {
                mIsToAbort = true;
            }

            mDepthMapEngine.abort();
            synchronized (mRequestImageName) {
                mRequestImageName.notify();
                AutoKLog.info("DualAutokService", "Aborting with size is " + mRequestImageName.size());
            }
        }
    };


    /**
     * Clears the abort flag and wakes the worker parked on mTaskObj in job_dmCalculation.
     */
    Runnable job_resumeCalculation = new Runnable() {
        @Override
        public void run() {
            synchronized (mTaskObj) {
                mIsToAbort = false;
                mTaskObj.notify();
                AutoKLog.info("DualAutokService", "Resume now...");
            }
        }
    };


    /**
     * Runs for the whole life of the job thread and never returns until the quit check passes, so
     * nothing else posted to mThreadJobHandler would run while it loops.
     */
    private Runnable job_dmCalculation = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            while (true) {
                if (mIsToAbort) {
                    synchronized (mTaskObj) {
                        try {
                            AutoKLog.info("DualAutokService", "Aborting...Don't move forward");
                            // The flag is read again under the lock so the worker does not wait
                            // after a resume has already cleared it and sent its notify.
                            if (mIsToAbort) {
                                mTaskObj.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    synchronized (mRequestImageName) {
                        if (mRequestImageName != null) {
                            // Waits once rather than in a loop; after waking, the abort, quit and
                            // queue-size checks below decide what happens next.
                            if (mRequestImageName.size() == 0 && !mIsThreadQuit) {
                                AutoKLog.warn("DualAutokService", "No available file " + mRequestImageName);
                                try {
                                    mRequestImageName.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Woken by a cancel, the loop goes back to the top and parks on
                            // mTaskObj instead of taking a path.
                            if (mIsToAbort) {
                                AutoKLog.info("DualAutokService", "aborting stage");
                                continue;
                            }

                            // Exits only when nothing is pending; the flag is reset so a loop
                            // started later by createThread does not stop at once.
                            if (mIsThreadQuit && 0 == mRequestImgNum) {
                                AutoKLog.info("DualAutokService", "Ask for Thread quit now.");
                                mIsThreadQuit = false;
                                break;
                            }
                            // Paths are taken from the head, where initalizeEngine pushes new
                            // requests, so the newest request runs first while aborted ones wait
                            // at the tail.
                            if (mRequestImageName.size() > 0) {
                                Message requestTask = new Message();
                                requestTask.what = 268435457;
                                mLastProcessingImg = mRequestImageName.pop();
                                requestTask.obj = mLastProcessingImg;
                                mOperationHandler.sendMessage(requestTask);
                                mIsProcessing = true;
                            }
                        } else {
                            break;
                        }
                    }
                    // wait until the current image has been processed
                    synchronized (mProcessingTaskObj) {
                        while (mIsProcessing == true) {
                            try {
                                mProcessingTaskObj.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * service, not on the job thread.
     */
    final Handler mOperationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Request code sent by the worker loop; other codes are ignored.
                case 268435457:
                    if (msg.obj != null) {
                        lockCpu();
                        AutoKLog.info("DualAutokService", "handleMessage() - service " + (String) msg.obj);
                        mDepthMapEngine.processUri((String) msg.obj, mCalibPath, mFeaturePath);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("NewApi")
    private void quitThread() {

        // Sets the quit flag and clears the abort flag, waking each waiter, so a worker sleeping
        // on either monitor can reach the quit check and leave its loop.
        synchronized (mRequestImageName) {
            mIsThreadQuit = true;
            mRequestImageName.notify();
            AutoKLog.info("DualAutokService", "quitThread now, size is " + mRequestImageName.size());
        }

        synchronized (mTaskObj) {
            mIsToAbort = false;
            mTaskObj.notify();
        }

        if (mThreadJobHandler != null) {
            mThreadJobHandler.removeCallbacks(job_dmCalculation);
            mThreadJobHandler = null;
        }

        if (mThreadSignalHandler != null) {
            mThreadSignalHandler.removeCallbacks(job_cancelCalculation);
            mThreadSignalHandler.removeCallbacks(job_resumeCalculation);

            mThreadSignalHandler = null;
        }

        if (mHandlerJobThread != null) {
            // quitSafely lets already-due messages finish; the running job loop ends on its own
            // once it sees the quit flag.
            mHandlerJobThread.quitSafely();
            mHandlerJobThread = null;
        }

        if (mHandlerSignalThread != null) {
            mHandlerSignalThread.quitSafely();
            mHandlerSignalThread = null;
        }
        AutoKLog.info("DualAutokService", "quitThread X");
    }

    /**
     * Guarded by mHandlerJobThread so repeated starts and binds reuse the existing threads. The
     * signal thread is separate because the job thread is fully occupied by job_dmCalculation, so
     * abort and resume posts would never run there.
     */
    private void createThread() {
        if (mHandlerJobThread == null) {
            AutoKLog.warn("DualAutokService", "mHandler Job Thread Created");
            mHandlerJobThread = new HandlerThread("DualAutoK Service");
            mHandlerJobThread.start();
            mThreadJobHandler = new Handler(mHandlerJobThread.getLooper());
            mThreadJobHandler.post(job_dmCalculation);

            mHandlerSignalThread = new HandlerThread("DualAutoK Service - Signal");
            mHandlerSignalThread.start();
            mThreadSignalHandler = new Handler(mHandlerSignalThread.getLooper());
            mDepthMapEngine.setOnInfoListener(mDepthMapInfoListener);

            mIsProcessing = false;
        } else {
            AutoKLog.warn("DualAutokService", "mHandlerThread is already there.");
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch ends in createThread and START_NOT_STICKY; the branches only differ in what
        // they log.
        if ((flags & Service.START_FLAG_RETRY) == Service.START_FLAG_RETRY && intent == null) {
            AutoKLog.info("DualAutokService", "onStartCommand(): service restart");
        } else {
            AutoKLog.info("DualAutokService", "onStartCommand(): service start");
            if (intent == null) {
                AutoKLog.info("DualAutokService", "onStartCommand() intent == null");
                createThread();
                return START_NOT_STICKY;
            }
            String strAction = intent.getAction();

            if (strAction == null) {
                AutoKLog.info("DualAutokService", "strAction is null");
                createThread();
                return START_NOT_STICKY;
            } else {
                AutoKLog.info("DualAutokService", String.format("onStartCommand() action = %s", strAction));
            }
        }
        createThread();

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        AutoKLog.warn("DualAutokService", "Low Memory now, process would be killed");
    }

    private final IDualAutoKService.Stub mRemoteBinder = new IDualAutoKService.Stub() {

        @Override
        public void initalizeEngine(String strFilePath, String feature, String calib, String strClientName) {

            synchronized (mRequestImageName) {
                // A path is kept at most once: an existing entry is moved to the head, and only
                // new paths raise the count. With queue [a, b] and count 2, requesting b gives [b,
                // a] and count 2; requesting c then gives [c, b, a] and count 3.
                boolean wasQueued = mRequestImageName.remove(strFilePath);
                mRequestImageName.push(strFilePath);
                mRequestImageName.notify();
                if (!wasQueued) {
                    mRequestImgNum++;
                }
                // Feature and calibration paths are global, so the latest call sets them for every
                // image processed afterwards.
                mFeaturePath = feature;
                mCalibPath = calib;
                AutoKLog.info("DualAutokService", "mRequestImageName size is " + mRequestImageName.size() + ", Who calls?" + strClientName
                        + ",  " + mRequestImageName);
                AutoKLog.info("DualAutokService", "mFeaturePath=" + mFeaturePath + "mCalibPath=" + mCalibPath);
            }

            // For this client a paused engine is resumed, and another image already in progress is
            // aborted directly without setting mIsToAbort, so the worker does not pause and takes
            // the newly pushed path next.
            if (strClientName.equals("PhotoEnhancer")) {
                synchronized (mTaskObj) {
                    if (mThreadSignalHandler != null) {
                        if (mIsToAbort) {
                            AutoKLog.info("DualAutokService", "Call for Resume PhotoEnhancer");
                            mThreadSignalHandler.post(job_resumeCalculation);
                        } else {
                            if (!mLastProcessingImg.equals("") && !mLastProcessingImg.equals(strFilePath)) {
                                AutoKLog.info("DualAutokService", "Call for abort PhotoEnhancer");
                                mDepthMapEngine.abort();
                            }
                        }
                    } else {
                        AutoKLog.warn("DualAutokService", "No signal thread");
                    }
                }
            }
        }

        @Override
        public void regDepthMapCallback(IDualAutoKCallback cb, String strClientName) {
            AutoKLog.info("DualAutokService", "regDepthMapCallback E: " + cb);

            if (cb != null) {
                AutoKLog.info("DualAutokService", "Register Cb now ");
                mDepthMapCb.register(cb);
            }
        }

        @Override
        public void unregDepthMapCallback(IDualAutoKCallback cb, String strClientName) {
            if (cb != null) {
                AutoKLog.info("DualAutokService", "UnRegister Cb now ");
                mDepthMapCb.unregister(cb);
            }
        }

        @Override
        public void abort() {
            // No-op until createThread has built the signal thread; the actual work runs there,
            // off the binder thread.
            if (mThreadSignalHandler != null) {
                AutoKLog.info("DualAutokService", "Call for Abort");
                mThreadSignalHandler.post(job_cancelCalculation);
            }
        }

        @Override
        public void resume() {
            if (mThreadSignalHandler != null) {
                AutoKLog.info("DualAutokService", "Call for Resume");
                mThreadSignalHandler.post(job_resumeCalculation);
            }
        }

        @Override
        public void finalizeEngine() {

        }

    };

    @Override
    public IBinder onBind(Intent arg0) {
        AutoKLog.info("DualAutokService", "Now Binding, action is " + arg0.getAction() + ", " + mIsBound);
        IBinder myBinder = null;

        // Any other action gets a null binder and leaves mIsBound and the threads untouched.
        if ("com.htc.duallensservice.dualautokservice.ConnectRemoteService".equals(arg0.getAction())) {
            mIsBound = true;
            myBinder = mRemoteBinder;
            createThread();
        }
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean ret = super.onUnbind(intent);
        AutoKLog.info("DualAutokService", "unbind now " + mIsBound);

        // With work still pending, shutdown is left to fireOnDepthMapStatus when the count reaches
        // zero.
        mIsBound = false;

        synchronized (mRequestImageName) {
            if (0 == mRequestImgNum) {
                quitThread();
                stopSelf();
                AutoKLog.info("DualAutokService", "Finish!! X");
            }
        }
        return ret;
    }

    @Override
    public void onCreate() {
        AutoKLog.info("DualAutokService", "onCreate ");
    }

    @Override
    public void onDestroy() {
        synchronized (mRequestImageName) {
            // Only when nothing is pending does this ask the worker loop to exit and detach the
            // listener, so engine reports stop reaching fireOnDepthMapStatus.
            if (0 == mRequestImgNum && null != mRequestImageName) {
                AutoKLog.info("DualAutokService", "onDestroy num is " + mRequestImgNum);
                mIsThreadQuit = true;
                mRequestImageName.notify();
                mDepthMapEngine.setOnInfoListener(null);
            }
        }
    }

    /**
     * Both lockers are created and acquired together, each with 60000 passed to acquire; if either
     * already exists nothing new is acquired, so repeated calls never stack locks. A
     * ReflectionFailedException is logged and processing continues without the lock.
     */
    final void lockCpu() {
        try {
            if (null == m_CpuFreqLocker && null == m_CpuNumLocker) {
                m_CpuFreqLocker =
                        new HtcPMCpuCtrl(this, HtcPMCpuCtrl.FLAG_CPU_MIN_FREQ(), HtcPMCpuCtrl.CPU_FREQ_HIGHEST(),
                                "depthMapLockCpuFreq_0");
                m_CpuNumLocker = new HtcPMCpuCtrl(this, HtcPMCpuCtrl.FLAG_CPU_MIN_NUM(), HtcPMCpuCtrl.CPU_NUM_DUAL(),
                        "depthMapLockCpuNum_0");
                AutoKLog.info("DualAutokService", "lockCpu() - Lock CPU");
                m_CpuFreqLocker.acquire(60000);
                m_CpuNumLocker.acquire(60000);
            } else {
                AutoKLog.warn("DualAutokService", "CPU is already locked");
            }
        } catch (com.htc.lib0.ReflectionFailedException e) {
            AutoKLog.warn("DualAutokService", "lockCpu() - HDKException" + e);
        }

    }

    /**
     * Called from fireOnDepthMapStatus after each report; both lockers are released and set to
     * null so the next lockCpu builds new ones.
     */
    private void unLockCpu() {
        try {
            if (m_CpuFreqLocker != null && m_CpuNumLocker != null) {
                AutoKLog.info("DualAutokService", "Unlock CPU");
                m_CpuFreqLocker.release();
                m_CpuNumLocker.release();
                m_CpuFreqLocker = null;
                m_CpuNumLocker = null;
            } else {
                AutoKLog.warn("DualAutokService", "CPU is not locked");
            }
        } catch (com.htc.lib0.ReflectionFailedException e) {
            AutoKLog.warn("DualAutokService", "unLockCpu() - HDKException" + e);
        }
    }
}
