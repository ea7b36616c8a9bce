/*
 * Runs an Android service that takes JPEG paths from bound clients, queues them, and feeds them
 * one at a time to a single depth-map engine on a background job thread. Binder calls push paths
 * to the front of a shared linked list and count pending work. The job loop pops the head, starts
 * the engine, then blocks until the engine's info callback fans the status out to remote
 * callbacks, updates media records, re-queues aborted work and releases the loop. A second handler
 * thread carries abort and resume signals, so they never queue behind the blocked loop. All state
 * is static and shared by every service instance in the process.
 */
package com.htc.duallensservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.htc.duallensservice.dualEngine.DepthMapEngine;
import com.htc.duallensservice.utils.DualLog;
import com.htc.duallensservice.utils.Utility;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class Dualservice extends Service {
    static public final String TAG = "DualService";
    
    /**
     * One engine per process, so every queued image is processed serially through it.
     */
    private static final DepthMapEngine mDepthMapEngine = new DepthMapEngine();
    /**
     * RemoteCallbackList drops clients whose binder dies, so broadcasts only reach live callbacks.
     */
    final static RemoteCallbackList<IDepthMapCallback> mDepthMapCb = new RemoteCallbackList<IDepthMapCallback>();
    /**
     * Pending paths, and also the monitor the job loop waits on. New requests are pushed at the
     * head and taken first, while paths re-queued after an abort are appended at the tail.
     */
    private final static LinkedList<String> mRequestImageName = new LinkedList<String>();
    /**
     * Modified time read just before processing starts; it is written back once the engine's
     * callback arrives.
     */
    private static long mLastModifiedTime = 0;
    
    /**
     * Number of distinct requests not yet finished. Non-abort callbacks and abortImg decrement it,
     * and when it reaches zero or below it is clamped to zero and the service stops itself.
     */
    private static int mRequestImgNum = 0;
    private static boolean mIsThreadQuit = false;
    private static boolean mIsProcessing = false;
    /**
     * Guarded by mTaskObj; while true, the job loop parks and takes no new image.
     */
    private static boolean mIsToAbort = false;
    static private boolean mIsBound = false;
    private static boolean mIsRefocusSupported = false;
    /**
     * Path the engine is working on; the empty string means idle.
     */
    private static String mLastProcessingImg = "";
    /**
     * Set when abortImg targets the image in progress, so that image's abort callback does not put
     * it back in the queue.
     */
    private static String mAbortedImg = "";
    final ArrayList<String> mClientName = new ArrayList<String>();
    
    /**
     * Monitor for the abort/resume handshake; mTaskProcessObj is the monitor the loop waits on for
     * the engine callback.
     */
    private static Object mTaskObj = new Object();
    private static Object mTaskProcessObj = new Object();
    
    /**
     * forceWarp sends the engine the index of the matching entry.
     */
    private final static String[] MODE_SILENT_K_SET = new String[] {
        "*#*#38250#*#*",
        "*#*#38251#*#*",
        "*#*#38252#*#*",
        "*#*#38253#*#*",
        "*#*#38254#*#*",
        "*#*#38255#*#*",
        "*#*#38256#*#*",
        "*#*#38257#*#*",
        "*#*#38258#*#*",
        "*#*#38259#*#*",
    };
    /**
     * The job thread hosts the endless processing loop; the signal thread only runs the short
     * abort and resume runnables.
     */
    static private HandlerThread mHandlerJobThread;
    static private HandlerThread mHandlerSignalThread;
    static private Handler mThreadJobHandler;
    static private Handler mThreadSignalHandler;
    private static String HiddenFolder = "hidden_folder/";
    
    // Create a listener to onDepthMapInfoListener engine. Once Engine gives Status,
    // use fireOnDepthMapStatus to propagate to Supporting Client(s)
    private final DepthMapEngine.OnInfoListener mDepthMapInfoListener = new DepthMapEngine.OnInfoListener() {

        @Override
        public void onInfo(DepthMapEngine engine, int what, int extra, String fileName) {
            // Relays every engine report to fireOnDepthMapStatus, which also drives the queue
            // forward.
            fireOnDepthMapStatus(what, extra, fileName);
        }

    };

    // Send Status to ALL registered from any client.
    private void fireOnDepthMapStatus(int what, int nStatus, String filepath) {
        DualLog.e(TAG, "fireOnSearchCompleted:" + what + ", Status#" + nStatus + ", which " + filepath);
        boolean isWrongFile = true;
        String ext = "";
        // The index comes from the lowercased path but the substring from the original. Example:
        // "/sdcard/x.jpg" gives "jpg" and length 13 > 4, so isWrongFile is false; a path with no
        // dot yields the whole path as ext.
        ext = filepath.substring(filepath.toLowerCase().lastIndexOf(".") + 1);
        isWrongFile = (ext.equals("jpg") && filepath.length() > 4) ? false : true;
        String fileName = filepath;
        // beginBroadcast returns the callback count, and they are walked from the last index down.
        // Each catch keeps one failing client from stopping delivery to the rest.
        int i = mDepthMapCb.beginBroadcast();
        while (i > 0) {
            try {
                i--;
                mDepthMapCb.getBroadcastItem(i).onDepthMapStatusNotification(fileName, nStatus);
            } catch (RemoteException e) {
                DualLog.ce(TAG, "fireOnSearchCompleted: RemoteException");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                DualLog.ce(TAG, "fireOnSearchCompleted: IllegalStateException");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                DualLog.ce(TAG, "fireOnSearchCompleted: IllegalArgumentException");
                e.printStackTrace();
            }
        }
        // Must pair with beginBroadcast before any later broadcast can begin.
        mDepthMapCb.finishBroadcast();
        
        // After one task Finish, check if there is any image need to do processing
        synchronized (mRequestImageName) {
            // This status takes the abort path: the image is not finished, so the pending count is
            // left alone.
            if (nStatus == 268435472) {
                if (!isWrongFile && !filepath.equals(mAbortedImg)) {
                    // Remove then add moves the path to the tail without a duplicate, so it is
                    // retried after newer requests. It is skipped for non-jpg paths and for the
                    // image abortImg cancelled.
                    mRequestImageName.remove(filepath);
                    mRequestImageName.add(filepath);
                }
                // Wakes the job loop if it is waiting on an empty queue.
                mRequestImageName.notify();
                DualLog.e(TAG, "fireOnSearchCompleted: (Abort) List " + mRequestImageName.size()
                        + "/unDone " + mRequestImgNum);
                DualLog.e(TAG, "" + mRequestImageName);
            } else {
                // When this bit is set, the picture is marked in the media data and rescanned. Bit
                // 8 picks the flag passed along; for example 0x1000008 sets both bits, so isG2 is
                // true.
                if ((nStatus & 0x1000000) == 0x1000000) {
                    boolean isG2 = ((nStatus & 8) == 8);
                    Utility.updateHtcTypeofDualLensPicture(getApplicationContext(), fileName, true, isG2);
                    DualLog.e(TAG, "Sync" + fileName + "to Data Base");
                    MediaManager.scanFile(getApplicationContext(), new String[] {fileName}, new String[] {"image/jpeg"}, null);
                }
                // Every non-abort status, success or not, counts as one finished request.
                mRequestImgNum--;
                DualLog.e(TAG, "fireOnSearchCompleted: (!Abort) List " + mRequestImageName.size()
                        + "/unDone " + mRequestImgNum);
                if (mRequestImgNum <= 0) {
                    mRequestImgNum = 0;
                    // The last pending request finished, so the service shuts itself down from
                    // inside the callback.
                    quitThread();
                    stopSelf();
                    DualLog.e(TAG, "fireOnSearchCompleted: Finish X");
                }
            }
            // Cleared so a later abort callback for the same path is re-queued normally.
            mAbortedImg = "";
            mDepthMapEngine.finalizeNow();
            // Taken while the queue lock is held, so the lock order is queue first, then
            // mTaskProcessObj. The job loop never holds both at once.
            synchronized (mTaskProcessObj) {
                mIsProcessing = false;
                Utility.setPicLastModified(mLastProcessingImg, mLastModifiedTime);
                mLastProcessingImg = "";
                // Releases the job loop's wait for this image's callback.
                mTaskProcessObj.notify();
            }
        }
    }
    
    // Thread related properties and function

    private Runnable job_cancelCalculation = new Runnable() {
        
        @Override
        public void run() {
            // The flag is raised first, so the loop parks on its next pass instead of starting
            // another image.
            synchronized (mTaskObj) {
                mIsToAbort = true;
            }
            mDepthMapEngine.abort();
            synchronized (mRequestImageName) {
                // Wakes a loop blocked on an empty queue so it can reach the abort check.
                mRequestImageName.notify();
                DualLog.e(TAG, "Aborting with size is " + mRequestImageName.size());
            }
        }
        
    };
    
    /**
     * Aborts only the current image and leaves the flag unset. After the engine's abort callback
     * the loop goes straight on and pops the head, which is the newly pushed request.
     */
    private Runnable job_cancelCalculation2 = new Runnable() {
        
        @Override
        public void run() {
            mDepthMapEngine.abort();
        }
        
    };
    
    private Runnable job_resumeCalculation = new Runnable() {
        
        @Override
        public void run() {
            // The engine is resumed, the flag cleared and the parked loop notified under one lock,
            // so the loop cannot miss the wakeup.
            synchronized (mTaskObj) {
                mDepthMapEngine.resume();
                mIsToAbort = false;
                mTaskObj.notify();
                DualLog.e(TAG, "Resume now...");
            }
        }
    };
    
    // Main mechanism: takes queued images one by one and waits for the engine callback.
    private Runnable job_dmCalculation = new Runnable() {

        @Override
        public void run() {
            // Each pass parks while an abort is pending, waits for a path, then processes it and
            // waits for the engine's callback.
            while (true) {
                // Read without the lock as a fast check; the inner while rechecks it under
                // mTaskObj.
                if (mIsToAbort) {
                    synchronized (mTaskObj) {
                        try {
                            DualLog.e(TAG, "Aborting...Don't move forward");
                            while (mIsToAbort) {
                                mTaskObj.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                synchronized (mRequestImageName) {
                    if (mRequestImageName == null) {
                        return;
                    }
                    // A while, not an if, because abort, quit and spurious wakeups also notify
                    // without adding a path.
                    while (mRequestImageName.size() == 0) {
                        DualLog.ce(TAG, "No available file " + mRequestImageName);
                        try {
                            mRequestImageName.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mIsToAbort) {
                        DualLog.e(TAG, "aborting stage");
                        // continue leaves the synchronized block and returns to the top, where the
                        // loop parks.
                        continue;
                    }
                    if (mRequestImageName.size() > 0) {
                        // pop takes the head, the most recently pushed request.
                        mLastProcessingImg = mRequestImageName.pop();
                        mIsProcessing = true;
                    }
                }
                if (mIsProcessing) {
                    // Resumed before each image because an earlier abort may have left the engine
                    // aborted.
                    mDepthMapEngine.resume();
                    DualLog.e(TAG, mLastProcessingImg + " Is Processing");
                    mLastModifiedTime = Utility.getPicLastModified(mLastProcessingImg);
                    mDepthMapEngine.processUri(mLastProcessingImg);
                    synchronized (mTaskProcessObj) {
                        try {
                            DualLog.e(TAG, "Finish depth processing, but need to wait for callback " + mIsProcessing);
                            // Holds the loop until the callback clears mIsProcessing; if the
                            // engine never calls back, the loop stays here.
                            while (mIsProcessing) {
                                mTaskProcessObj.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    // Handles engine requests posted as messages.
    private final Handler mOperationHandler = new Handler() {

        // Built with the no-argument Handler, so it runs on the looper of the thread that creates
        // the service. This message sends a path straight to the engine, bypassing the queue and
        // its counter.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 268435457:
                if (msg.obj != null) {
                    DualLog.e(TAG, "handleMessage() - service " + (String)msg.obj);
                    mDepthMapEngine.processUri((String)msg.obj);
                }
                break;
            default:
                break;
            }
            
            super.handleMessage(msg);
        }

    };

    // Interface of client

    private final IDuallensService.Stub mRemoteBinder = new IDuallensService.Stub() {

        @Override
        public void initalizeEngine(String tmpUri, String who) throws RemoteException {
            String ext = "";
            ext = tmpUri.substring(tmpUri.toLowerCase().lastIndexOf(".") + 1);
            // Paths that fail the same extension check as the callback are ignored outright, and
            // the count stays unchanged.
            if (!(ext.equals("jpg") && tmpUri.length() > 4)) {
                DualLog.e(TAG, "tempUri is invalid, do not push into stack");
                return;
            }
            synchronized (mRequestImageName) {
                // Remove then push moves a repeat to the front, and only new paths raise the
                // count. Example: queue [b, a] with a requested again becomes [a, b], and the
                // count stays 2.
                boolean isQueued = mRequestImageName.remove(tmpUri);
                mRequestImageName.push(tmpUri);
                mRequestImageName.notify();
                if (!isQueued) {
                    mRequestImgNum++;
                }
                DualLog.e(TAG, "mRequestImageName size is " + mRequestImageName.size() + ", Who calls?" + who);
                DualLog.e(TAG, "" + mRequestImageName);
            }
            // From PhotoEnhancer: resume an aborted engine, or cancel another image in progress.
            if (who.equals("PhotoEnhancer") != true) {
                return;
            }
            // From this caller, an aborted engine is resumed. Otherwise, if a different image is
            // in progress, it is aborted after 100 ms so the loop turns to the just-pushed path.
            synchronized (mTaskObj) {
                if (mThreadSignalHandler != null) {
                    if (mIsToAbort) {
                        DualLog.e(TAG, "Call for Resume PhotoEnhancer");
                        mThreadSignalHandler.post(job_resumeCalculation);
                    } else if (!mLastProcessingImg.equals("") && !mLastProcessingImg.equals(tmpUri) && mThreadSignalHandler != null) {
                        DualLog.e(TAG, "Call for abort PhotoEnhancer");
                        mThreadSignalHandler.postDelayed(job_cancelCalculation2, 100);
                    }
                } else {
                    DualLog.ce(TAG, "No signal thread");
                }
            }
        }

        // Does nothing; the engine is finalized per image in the status callback.
        @Override
        public void finalizeEngine() throws RemoteException {
        }

        @Override
        public void regDepthMapCallback(IDepthMapCallback cb, String who) throws RemoteException {
            DualLog.e(TAG, "regDepthMapCallback E: " + cb);
            // Null callbacks are ignored; the who argument is not used.
            if (cb != null) {
                DualLog.e(TAG, "Register Cb now ");
                mDepthMapCb.register(cb);
            }
        }

        @Override
        public void unregDepthMapCallback(IDepthMapCallback cb, String who) throws RemoteException {
            if (cb != null) {
                DualLog.e(TAG, "UnRegister Cb now ");
                mDepthMapCb.unregister(cb);
            }
        }

        @Override
        public void abortImg(String fileName) throws RemoteException {
            // Drops the queued path and decrements the count once per call. After that, the full
            // cancel parks the loop until resume is called.
            synchronized (mRequestImageName) {
                mRequestImageName.remove(fileName);
                if (fileName.equals(mLastProcessingImg)) {
                    mAbortedImg = fileName;
                }
                mRequestImageName.notify();
                mRequestImgNum--;
                DualLog.e(TAG, "Aborting size is " + mRequestImageName.size() + ",  ");
                DualLog.e(TAG, "" + mRequestImageName);
            }
            if (mThreadSignalHandler != null) {
                DualLog.e(TAG, "Call for Abort: " + fileName);
                mThreadSignalHandler.post(job_cancelCalculation);
            }
        }
        
        @Override
        public void abort() throws RemoteException {
            // Parks the loop and aborts the engine without touching the queue or the count.
            if (mThreadSignalHandler != null) {
                DualLog.e(TAG, "Call for Abort");
                mThreadSignalHandler.post(job_cancelCalculation);
            }
        }

        @Override
        public void resume() throws RemoteException {
            if (mThreadSignalHandler != null) {
                DualLog.e(TAG, "Call for Resume");
                mThreadSignalHandler.post(job_resumeCalculation);
            }
        }

        @Override
        public void forceWarp(String woptStr) throws RemoteException {
            // Finds the index of the matching entry. Matching the third entry sends 2, and no
            // match sends 10, the array length.
            DualLog.e(TAG, woptStr);
            int wopt = 0;
            for (wopt = 0;wopt < MODE_SILENT_K_SET.length; wopt++) {
                if (woptStr.equals(MODE_SILENT_K_SET[wopt])) {
                    break;
                }
            }
            DepthMapEngine.forceWarp(wopt);
        }
        
    };

    // Use this broadcast to manager power problem.

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intAction = intent.getAction();
            DualLog.e(TAG, "onReceive receiverintent" + intAction.toString());
            // Signals are ignored until createThread has built the signal thread.
            if (mThreadSignalHandler == null) {
                return;
            }
            if (intAction.equals("com.htc.htcpowermanager.action.ENTER_EPS")) {
                DualLog.e(TAG, "Call for Abort - EPS receiverintent");
                mThreadSignalHandler.post(job_cancelCalculation);
            } else {
                DualLog.e(TAG, "Call for Resume - EPS receiverintent");
                mThreadSignalHandler.post(job_resumeCalculation);
            }
        }
    };
    
    // Any customization need to check here.
    public static boolean isRefocusSupported() {
        boolean isRefocusSupported = false;
        HtcWrapCustomizationManager wcm = new HtcWrapCustomizationManager();
        HtcWrapCustomizationReader wcReader = wcm.getCustomizationReader(
                "System",
                1,
                false);
        Boolean support_dual_lens = wcReader.readNullableBoolean("support_dual_lens", null);
        if (support_dual_lens != null) {
            isRefocusSupported = support_dual_lens.booleanValue();
        } else {
            // check ACC
            String[] FEATURE_STR = wcReader.readStringArray("htc_album_feature_diff", null);
            if (FEATURE_STR != null) {
                for (int i = 0; i < FEATURE_STR.length; i++) {
                    // Split at the last colon, so the feature name itself may contain colons.
                    String FEATURE_NAME = FEATURE_STR[i].substring(0, FEATURE_STR[i].lastIndexOf(':'));
                    if (FEATURE_NAME.equals("albumeffect_refocus")) {
                        int FEATURE_STATE = Integer.parseInt(FEATURE_STR[i].substring(FEATURE_STR[i].lastIndexOf(':') + 1)); // 1 : support
                        if (FEATURE_STATE == 1)
                            isRefocusSupported = true;
                        else
                            isRefocusSupported = false;
                    }
                }
            }
        }
        return isRefocusSupported;
    }
    
    public Dualservice() {
        DualLog.e(TAG, "Dualservice Constructor ");
    }

    static {
        // Runs once when the class loads. Threads are constructed only if supported, so
        // createThread's null check covers the unsupported case.
        mIsRefocusSupported = Dualservice.isRefocusSupported();
        DualLog.e(TAG, "Support Refocus in ACC " + mIsRefocusSupported);
        if (mIsRefocusSupported) {
            mHandlerJobThread = new HandlerThread("Duallens Service");
            mHandlerSignalThread = new HandlerThread("Duallens Service - Signal");
            mIsProcessing = false;
        }
    }

    private void createThread() {
        // Because of the isAlive check, repeated starts and binds do not start the threads a
        // second time.
        if (mIsRefocusSupported == false || mHandlerJobThread == null || mHandlerJobThread.isAlive()) {
            DualLog.ce(TAG, "mHandlerThread is already running. or supported? " + mIsRefocusSupported);
            return;
        }
        DualLog.ce(TAG, "start Job Thread");
        mHandlerJobThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler and the
        // posted loop are ready.
        mThreadJobHandler = new Handler(mHandlerJobThread.getLooper());
        mThreadJobHandler.post(job_dmCalculation);
        
        mHandlerSignalThread.start();
        mThreadSignalHandler = new Handler(mHandlerSignalThread.getLooper());
    }

    private void quitThread() {
        // The flag is set and the job loop woken under the queue lock.
        synchronized (mRequestImageName) {
            mIsThreadQuit = true;
            mRequestImageName.notify();
            DualLog.e(TAG, "quitThread now, size is " + mRequestImageName.size());
        }
        DualLog.e(TAG, "quitThread X");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unsupported devices stop at once and are not restarted.
        if (mIsRefocusSupported == false) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every branch ends in createThread and START_NOT_STICKY; the branches differ only in
        // logging.
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY && intent == null) {
            DualLog.e(TAG, "onStartCommand(): service restart");
        } else {
            DualLog.e(TAG, "onStartCommand(): service start");
            if (intent == null) {
                DualLog.e(TAG, "onStartCommand() intent == null");
                createThread();
                return START_NOT_STICKY;
            }

            String strAction = intent.getAction();
            if (strAction == null) {
                DualLog.e(TAG, "strAction is null");
                createThread();
                return START_NOT_STICKY;
            }
            DualLog.e(TAG, String.format("onStartCommand() action = %s", strAction));
        }
        createThread();
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        DualLog.ce(TAG, "Low Memory now, process would be killed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the connect action gets the binder; any other action, or an unsupported device,
        // gets null.
        if (!mIsRefocusSupported) {
            return null;
        }
        String strAction = null;
        strAction = intent.getAction();
        DualLog.e(TAG, "Now Binding, action is " + strAction + ", " + mIsBound);
        if ("com.htc.duallensservice.ConnectRemoteService".equals(strAction)) {
            mIsBound = true;
            createThread();
            return mRemoteBinder;
        } else {
            return null;
        }
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service only when nothing is pending; otherwise the last finishing callback
        // stops it.
        boolean result = super.onUnbind(intent);
        DualLog.e(TAG, "unbind now " + mIsBound);
        mIsBound = false;
        synchronized (mRequestImageName) {
            if (mRequestImgNum <= 0) {
                mRequestImgNum = 0;
                quitThread();
                stopSelf();
                DualLog.e(TAG, "Finish-unbind!! X");
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        DualLog.e(TAG, "onCreate ");
        boolean bindResult = false;
        // The listener and receiver are set up only when supported, matching the same condition in
        // onDestroy.
        if (mIsRefocusSupported) {
            mDepthMapEngine.setOnInfoListener(mDepthMapInfoListener);
            IntentFilter mReceiverIntentFilter = new IntentFilter("com.htc.htcpowermanager.action.ENTER_EPS");
            mReceiverIntentFilter.addAction("com.htc.htcpowermanager.action.LEAVE_EPS");
            registerReceiver(mBroadcastReceiver, mReceiverIntentFilter);
        }
        DualLog.e(TAG, "binding? " + bindResult + "Supported? " + mIsRefocusSupported );
    }

    @Override
    public void onDestroy() {
        // The engine listener is detached only when no request is pending.
        synchronized (mRequestImageName) {
            DualLog.e(TAG, "onDestroy num is " + mRequestImgNum + ", remain(" + mRequestImageName.size() + ")");
            if (mRequestImgNum <= 0) {
                DualLog.e(TAG, "onDestroy num is " + mRequestImgNum);
                mIsThreadQuit = true;
                mRequestImageName.notify();
                mDepthMapEngine.setOnInfoListener(null);
            }
            if (mIsRefocusSupported) {
                unregisterReceiver(mBroadcastReceiver);
            }
        }
    }
}
