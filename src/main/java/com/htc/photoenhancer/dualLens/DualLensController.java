/*
 * Loads a photo into a native dual-lens engine and a remote depth-map service on one background
 * HandlerThread, keeps one controller per key, and reports results to registered IDualLensCallback
 * listeners. asyncInit queues work in a fixed order: engine init, an optional image fetch,
 * depth-map init, then curve type. A single Looper runs these steps in turn, so each one sees what
 * the earlier ones set. The depth-map step waits up to 60 seconds for a service notice about the
 * same file, then runs the engine's calc. deinitInBackground clears the shared flags and leaves
 * engine teardown and thread exit to the handler.
 */
package com.htc.photoenhancer.dualLens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.htc.duallensservice.Dualservice;
import com.htc.duallensservice.IDepthMapCallback;
import com.htc.duallensservice.IDuallensService;
import com.htc.photoenhancer.IController;
import com.htc.photoenhancer.dualLens.duallensservice.DualLensServiceProxy;
import com.htc.photoenhancer.dualLens.duallensservice.ServiceProxy;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DualLensController extends IController.ControllerImpl {
    private static String TAG = DualLensController.class.getSimpleName();
    /**
     * Holds one controller per key; getInstance and removeInstance reach it only under a lock on
     * the map itself.
     */
    private static Map<String, DualLensController> sControllerMap = new HashMap<String, DualLensController>();

    private dualLensEngine mEngine = null;
    /**
     * Guards mEngine for getEngine and setEngine; InitDualLensEngineRunnable assigns mEngine
     * directly.
     */
    private Object mEngineLock = new Object();
    /**
     * Set true by PreAsyncInitRunnable and cleared by deinitInBackground; while it is false the
     * image and depth getters return null or 0.
     */
    private boolean mbInitalize = false;
    private boolean mbCalcCompleted = false;
    /**
     * Opened when the depth-map step ends, whether or not the photo is dual-lens, and closed again
     * by deinitInBackground, so isCalcCompletedInBlocking returns at once between those two
     * points.
     */
    private ConditionVariable mIsCalcCompleted = new ConditionVariable();
    private boolean mIsDualLens = false;
    private String mStrFilePath;
    /**
     * True for non-dual-lens photos whose pixel area exceeds 4085760; it selects the downsampled
     * decode path in getMainImage and in the size getters.
     */
    private boolean mIsNeedToSample;

    /**
     * Listeners are added and removed under a lock on this list, and dispatch iterates over a
     * copy.
     */
    private LinkedList<IDualLensCallback> mStateCallback = new LinkedList<IDualLensCallback>();

    private HandlerThread mDualThread = null;
    private DuallensHandler mDualHandler = null;

    /**
     * Created lazily by getDepthMapCallback and reused for every later service bind; it keeps the
     * first Context it was given.
     */
    private IDepthMapCallback mDepthMapCallback = null;

    private DualLensController(String key) {
        setKey(key);
    }

    /**
     * Returns the stored controller for the key, or creates and stores one, so the same key yields
     * the same object until removeInstance drops it.
     */
    public static DualLensController getInstance(String key) {
        synchronized (sControllerMap) {
            DualLensController controller = sControllerMap.get(key);
            if (controller == null) {
                controller = new DualLensController(key);
                sControllerMap.put(key, controller);
                Log.d(TAG, "sControllerMap size: " + sControllerMap.size());
            }

            return controller;
        }
    }

    /**
     * Only drops the map entry; the controller's engine and thread stay as they are unless deinit
     * runs.
     */
    public static void removeInstance(String key) {
        synchronized (sControllerMap) {
            sControllerMap.remove(key);
        }
    }

    /**
     * Returns 0 when no engine exists, such as before engine init or after deinit.
     */
    public long getDualHandle() {
        dualLensEngine engine = getEngine();
        return (engine == null ? 0 : engine.getDualHandle());
    }

    public void preAsyncInit(Context context, String strFilePath) {
        acquireReference(new PreAsyncInitRunnable(context, strFilePath));
    }

    public void asyncInit(Context context, String strFilePath, int callerHashCode) {
        asyncInit(context, strFilePath, true, 0, callerHashCode);
    }

    /**
     * caller 1 selects the "PhotoEnhancer_Not_Abort" client name; any other value, including 0
     * from the short overload, selects "PhotoEnhancer". The messages below join the same queue
     * behind any engine-init message, so with gottaImage true the getImage step runs before the
     * depth-map step queued by this same call.
     */
    public void asyncInit(Context context, String strFilePath, boolean gottaImage, int caller, int callerHashCode) {
       if (!mbInitalize) {
            preAsyncInit(context, strFilePath);
       } else {
           acquireReference(null);
       }

       if (gottaImage) {
           mDualHandler.getImage(callerHashCode);
       }

       boolean abortPreCalculation = (caller != 1);
       mDualHandler.initDepthMap(context, abortPreCalculation, callerHashCode);

       mDualHandler.getCurveType(callerHashCode);
    }

    /**
     * Waits up to 60000 ms for the depth-map step to open mIsCalcCompleted; false means the wait
     * timed out, not that the photo lacks depth.
     */
    public boolean isCalcCompletedInBlocking() {
        int timeout = 60;

        boolean ret = mIsCalcCompleted.block(timeout * 1000);
        if(!ret) {
            Log.w(TAG, "calcuate time out");
        }
        return ret;
    }

    public boolean isInit() {
        return mbInitalize;
    }

    /**
     * Returns null unless the controller is initialized, has an engine and found the photo
     * dual-lens; the requested size goes straight to the native fill call.
     */
    public byte[] getFillDepthMap(int nWidth, int nHeight) {
        byte [] aryDepthMapBytes = null;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                aryDepthMapBytes = engine.getDualLensFillDepthMap(nWidth, nHeight);
            }
        }

        return aryDepthMapBytes;
    }

    public byte[] getDualLensFillDepthMapInternal() {
        byte [] aryDepthMapBytes = null;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                aryDepthMapBytes = engine.getDualLensFillDepthMapInternal();
            }
        }

        return aryDepthMapBytes;
    }

    /**
     * For dual-lens photos the engine supplies the bytes. Otherwise the file is decoded, either at
     * full size or, when mIsNeedToSample is set, at the size getPreferredOriginalSize picks for a
     * 2688 by 1520 target. GetImageRunnable pairs these bytes with the two size getters below, so
     * all three must take the same branch.
     */
    public byte[] getMainImage()
    {
        byte[] aryImage = null;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                aryImage = engine.getDualLensMainImage();
            } else {
                if (!mIsNeedToSample) {
                    int[] size = ImageUtil.getImageSizeFromFile(mStrFilePath);
                    aryImage = ImageUtil.getImageBytebufFromFile(mStrFilePath, size[0], size[1]);
                } else {
                    final int imageJpegWidth = 2688;
                    final int imageJpegHeight = 1520;
                    int[] size = ImageUtil.getPreferredOriginalSize(mStrFilePath, imageJpegWidth, imageJpegHeight);
                    aryImage = ImageUtil.getImageByteArrayByImageLib(mStrFilePath, size[0], size[1]);
                }
            }
        }

        return aryImage;
    }

    /**
     * Mirrors getMainImage's choice of branch so the width matches the returned bytes; it is 0
     * before init.
     */
    public int getOriginalMainImageWidth() {
        int width = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
               width = (int)engine.getDualLensOriginalMainImageWidth();
            } else {
                if (!mIsNeedToSample) {
                    int[] size = ImageUtil.getImageSizeFromFile(mStrFilePath);
                    width = size[0];
                } else {
                    final int imageJpegWidth = 2688;
                    final int imageJpegHeight = 1520;
                    int[] size = ImageUtil.getPreferredOriginalSize(mStrFilePath, imageJpegWidth, imageJpegHeight);
                    width = size[0];
                }
            }
        }

        return width;
    }

    /**
     * Uses the same branch logic as getOriginalMainImageWidth but reads the second element of the
     * size pair.
     */
    public int getOriginalMainImageHeight() {
        int height = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                height = (int)engine.getDualLensOriginalMainImageHeight();
            } else {
                if (!mIsNeedToSample) {
                    int[] size = ImageUtil.getImageSizeFromFile(mStrFilePath);
                    height = size[1];
                } else {
                    final int imageJpegWidth = 2688;
                    final int imageJpegHeight = 1520;
                    int[] size = ImageUtil.getPreferredOriginalSize(mStrFilePath, imageJpegWidth, imageJpegHeight);
                    height = size[1];
                }
            }
        }

        return height;
    }

    /**
     * Reports the engine's depth map width, or 0 when the photo is not dual-lens or the controller
     * is not initialized.
     */
    public int getDepthImageWidth() {
        int width = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                width = (int)engine.getDualLensDepthMapWidth();
            }
        }

        return width;
    }

    public int getDepthImageHeight() {
        int height = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                height = (int)engine.getDualLensDepthMapHeight();
            }
        }

        return height;
    }

    /**
     * Unlike getDepthImageWidth, this reads a value stored on the engine object instead of asking
     * the native library.
     */
    public int getDepthImageWidthInternal() {
        int width = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                width = engine.getDualLensDepthMapWidthInternal();
            }
        }

        return width;
    }

    public int getDepthImageHeightInternal() {
        int height = 0;

        if (mbInitalize && mEngine != null) {
            dualLensEngine engine = getEngine();
            if (mIsDualLens && engine != null) {
                height = engine.getDualLensDepthMapHeightInternal();
            }
        }

        return height;
    }

    /**
     * An uninitialized controller is only dropped from the map; an initialized one hands
     * AsyncDeinitRunnable to the base class's releaseReference.
     */
    public void asyncDeinit() {
        if (mbInitalize) {
            releaseReference(new AsyncDeinitRunnable());
        } else {
            removeInstance(getKey());
        }
    }

    public void deinitInBackground() {
        if (!mbInitalize || mEngine == null) {
            Log.w(TAG, "deinitInBackground: initalize is false or engine is null");
            return;
        }

        Log.d(TAG, "deinitInBackground is called");
        // The thread and engine are captured before the fields are cleared, so the teardown posted
        // below can still reach them.
        final HandlerThread thread = mDualThread;
        final dualLensEngine engine = mEngine;
        mbInitalize = false;
        mbCalcCompleted = false;
        // Closing makes later isCalcCompletedInBlocking calls wait again for the next depth-map
        // step.
        mIsCalcCompleted.close();
        mIsDualLens = false;
        mDualThread = null;
        setEngine(null);

        if (mDualHandler != null) {
            // Drops every pending init, image and curve message first, so none of them runs
            // against the cleared state after teardown is queued.
            mDualHandler.removeCallbacksAndMessages(null);
            mDualHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run deinitInBackground");
                    if (engine != null) {
                        engine.deinit();
                    }

                    if (thread != null) {
                        // quitSafely lets this runnable finish before the Looper stops.
                        thread.quitSafely();
                    }
                }
            });
        }
        // Cleared so that a later PreAsyncInitRunnable creates a new thread and handler.
        mDualHandler = null;
    }

    public boolean isDualLens() {
        return (mbInitalize && mEngine != null ? mIsDualLens : false);
    }

    public void regDualLensCallback(IDualLensCallback cb) {
        Log.d(TAG, "regDualLensCallback");
        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                mStateCallback.add(cb);
            }
        }
    }

    /**
     * The snapshot is taken under the lock, so listeners run without the lock held and may
     * register or unregister during dispatch.
     */
    private LinkedList<IDualLensCallback> copyCallbacks() {
        synchronized (mStateCallback) {
            return new LinkedList<IDualLensCallback>(mStateCallback);
        }
    }

    public void unregDualLensCallback(IDualLensCallback cb) {
        Log.d(TAG, "unregDualLensCallback");
        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                mStateCallback.remove(cb);
            }
        }
    }

    /**
     * Reports the parameter value, which shadows the field of the same name; it runs on the
     * handler thread.
     */
    private void fireonDualLensInited(boolean mIsDualLens,  int callerHashCode) {
        Log.d(TAG, "fireonDualLensInited");
        IDualLensCallback cb;
        LinkedList<IDualLensCallback> callbacks = copyCallbacks();
        int nSize = callbacks.size();
        for (int index = 0; index < nSize; ++index) {
            cb = callbacks.get(index);
            cb.onDualLensInited(getKey(), mIsDualLens, callerHashCode);
        }
    }

    private void onGetImageCompleted(boolean isDualLens, Bitmap bitmap, int callerHashCode) {
        Log.d(TAG, "onDualLensEngineInited");
        IDualLensCallback cb;
        LinkedList<IDualLensCallback> callbacks = copyCallbacks();
        int nSize = callbacks.size();
        for (int index = 0; index < nSize; ++index) {
            cb = callbacks.get(index);
            cb.onGetImageCompleted(getKey(), isDualLens, bitmap, callerHashCode);
        }
    }

    private void onGetCurveTypeCompeleted(int callerHashCode, int curveType) {
        Log.d(TAG, "onGetCurveTypeCompeleted");
        IDualLensCallback cb;
        LinkedList<IDualLensCallback> callbacks = copyCallbacks();
        int nSize = callbacks.size();
        for (int index = 0; index < nSize; ++index) {
            cb = callbacks.get(index);
            cb.onGetCurveTypeCompleted(getKey(), callerHashCode, curveType);
        }
    }

    /**
     * Builds an explicit Intent to Dualservice and wraps it in a new DualLensServiceProxy on each
     * call; with addCallback false, no depth-map callback is passed.
     */
    private IDuallensService getDualLensService(Context context, boolean addCallback){
        IDepthMapCallback iDepthMapCallback = addCallback?getDepthMapCallback(context):null;

        Intent mDuallensIntent = new Intent("com.htc.duallensservice.ConnectRemoteService");
        mDuallensIntent.setClass(context, Dualservice.class);
        return new DualLensServiceProxy(context, mDuallensIntent, iDepthMapCallback);
    }

    private IDepthMapCallback getDepthMapCallback(Context context) {
        if (mDepthMapCallback == null) {
            mDepthMapCallback = new DepthMapCallback(context);
        }

        return mDepthMapCallback;
    }

    /**
     * The returned proxy is cast to ServiceProxy, so DualLensServiceProxy must extend it. A
     * RemoteException is only logged and the proxy is still returned, so the caller then waits for
     * a notice that may never come.
     */
    public IDuallensService initializeEngine(Context context, String filePath, String clientName) {
        IDuallensService duallensService = getDualLensService(context, true);
        if (duallensService == null) {
            return null;
        }
        ((ServiceProxy) duallensService).setNeedUnbindService(false);

        try {

            duallensService.initalizeEngine(filePath, clientName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return duallensService;
    }

    /**
     * Binds a fresh proxy without a callback just to unregister cb under the given client name.
     */
    public void unregDepthMapCallback(Context context, IDepthMapCallback cb, String clientName) {
        IDuallensService duallensService = getDualLensService(context, false);
        if (duallensService == null) {
            return;
        }

        try {
            duallensService.unregDepthMapCallback(cb, clientName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private dualLensEngine getEngine() {
        synchronized (mEngineLock) {
            return mEngine;
        }
    }

    private void setEngine(dualLensEngine engine) {
        synchronized (mEngineLock) {
            mEngine = engine;
        }
    }

    /**
     * Removes the map entry before teardown, so getInstance for the same key then creates a fresh
     * controller.
     */
    private class AsyncDeinitRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "AsyncDeinitRunnable");
            removeInstance(getKey());
            deinitInBackground();
        }
    }

    private class PreAsyncInitRunnable implements Runnable
    {
        private Context mContext;
        private String mFilePath;

        public PreAsyncInitRunnable(Context context, String strFilePath) {
            mContext = context;
            mFilePath = strFilePath;
        }

        @Override
        public void run() {
            // Checked again here because several asyncInit calls may queue this runnable before
            // one of them runs; only the first sets up the thread and queues engine init.
            if (!mbInitalize) {
                mbInitalize = true;
                mStrFilePath = mFilePath;

                if (mDualThread == null) {
                    mDualThread = new HandlerThread("dual Handler Thread");
                    mDualThread.start();
                    // The handler is bound to the new thread's Looper, so every queued runnable
                    // executes there, one at a time, in send order.
                    mDualHandler = new DuallensHandler(mDualThread.getLooper());
                }

                mDualHandler.initDualLensEngine(mStrFilePath);
            }
        }
    }

    private class DuallensHandler extends Handler {
        private static final int MSG_INIT_DUALLENS_ENGINE = 2000;
        private static final int MSG_INIT_DEPTHMAP = 2001;
        private static final int MSG_GET_IMAGE = 2002;
        private static final int MSG_GET_CURVE_TYPE = 2003;

        public DuallensHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only msg.obj is used; the what codes just label the messages, and
         * removeCallbacksAndMessages(null) clears all of them alike.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
            }
        }

        public void initDualLensEngine(String strFilePath) {
            Message msg = obtainMessage(MSG_INIT_DUALLENS_ENGINE, new InitDualLensEngineRunnable(strFilePath));
            msg.sendToTarget();
        }

        public void initDepthMap(Context context, boolean abortPreCalculation, int callerHashCode) {
            Message msg = obtainMessage(MSG_INIT_DEPTHMAP, new InitDepthMapRunnable(context, abortPreCalculation, callerHashCode));
            msg.sendToTarget();
        }

        public void getImage(int callerHashCode) {
            Message msg = obtainMessage(MSG_GET_IMAGE, new GetImageRunnable(callerHashCode));
            msg.sendToTarget();
        }

        public void getCurveType(int callerHashCode) {
            Message msg = obtainMessage(MSG_GET_CURVE_TYPE, new GetCurveTypeRunnable(callerHashCode));
            msg.sendToTarget();
        }

        private class InitDualLensEngineRunnable implements Runnable {
            private String mFilePath;
            public InitDualLensEngineRunnable(String filePath) {
                mFilePath = filePath;
            }

            @Override
            public void run() {
                if (mEngine == null) {
                    mEngine = new dualLensEngine();
                }

                // A status of 0 takes the file as dual-lens and initializes the engine; init
                // returns false when the native handle is -1.
                int result = (int)dualLensEngine.getDualLensImageStatus(mFilePath);
                if (result == 0) {
                    mIsDualLens = mEngine.init(mFilePath);
                } else {
                    mIsDualLens = false;
                    int [] size = ImageUtil.getImageSizeFromFile(mFilePath);
                    int width = size[0];
                    int height = size[1];
                    // 4085760 equals 2688 times 1520. A 4000 by 3000 photo gives 12000000 and is
                    // sampled, while a photo of exactly 2688 by 1520 is not.
                    mIsNeedToSample = (width * height > 4085760);
                }
            }
        }

        private class InitDepthMapRunnable implements Runnable {
            private Context mContext = null;
            /**
             * A fresh, closed variable for each run, so a notice from an earlier run cannot wake
             * this one.
             */
            private ConditionVariable mConditionVariable = new ConditionVariable();
            private String mClientName = "PhotoEnhancer";
            private int mCallerHashCode;

            public InitDepthMapRunnable(Context context, boolean abortPreCalculation, int callerHashCode) {
                mContext = context.getApplicationContext();
                mClientName = abortPreCalculation?"PhotoEnhancer":"PhotoEnhancer_Not_Abort";
                mCallerHashCode = callerHashCode;
            }

            /**
             * Blocks the handler thread for up to 60000 ms; a timeout only logs, and run then
             * reads whatever status is stored.
             */
            private void waitingInitCompleted() {
                DepthMapCallback depthMapCallback = (DepthMapCallback)getDepthMapCallback(mContext);
                depthMapCallback.setConditionVariable(mConditionVariable);

                int timeout = 60;
                Log.d(TAG, "waitingInitCompleted+++");
                if (!mConditionVariable.block(timeout * 1000)) {
                    Log.w(TAG, "get DepthMap timeout, timeout = " + timeout);
                }
                Log.d(TAG, "waitingInitCompleted---");
            }

            /**
             * Unregisters the shared callback and force-unbinds the proxy once the wait ends,
             * whether or not a notice arrived.
             */
            private void initEngineFinish(IDuallensService duallensService) {
                DepthMapCallback depthMapCallback = (DepthMapCallback)getDepthMapCallback(mContext);
                unregDepthMapCallback(mContext, depthMapCallback, mClientName);

                if (duallensService != null) {
                    Log.d(TAG, "Force unbind service");
                    ((ServiceProxy) duallensService).forceUnbindService();
                }
            }

            @Override
            public void run() {
                Log.d(TAG, "MSG_INIT_DEPTHMAP BEGIN +++");
                // Non-dual-lens photos skip the service entirely but still open mIsCalcCompleted
                // and notify listeners below.
                if (mIsDualLens) {
                    ((DepthMapCallback)getDepthMapCallback(mContext)).setConditionVariable(mConditionVariable);
                    // The condition variable is installed before the service starts, so a notice
                    // that arrives before waitingInitCompleted still opens it.
                    IDuallensService duallensService = initializeEngine(mContext, mStrFilePath, mClientName);
                    waitingInitCompleted();
                    initEngineFinish(duallensService);
                    // getStatus resets the stored value, so the next run starts from the default
                    // again.
                    int nStatus = ((DepthMapCallback)getDepthMapCallback(mContext)).getStatus();
                    // Dualservice marks a finished depth map with 0x1000000; 268435456 stays when no
                    // notice came. Any other status the service sends is an error.
                    if (nStatus == 268435456 || (nStatus & 0x1000000) == 0x1000000) {
                        // calc runs on the handler thread only after the service wait has ended,
                        // with the engine read under mEngineLock.
                        dualLensEngine engine = getEngine();
                        if (engine != null) {
                            engine.calc();
                        }
                        mIsDualLens = true;
                    } else {
                        Log.i(TAG, "DepthMapCallback error: status = " + nStatus);
                        mIsDualLens = false;
                    }
                }
                // Set and opened on every path, so blocking waiters wake even when the photo is
                // not dual-lens or the service reported an error.
                mbCalcCompleted = true;
                mIsCalcCompleted.open();
                fireonDualLensInited(mIsDualLens, mCallerHashCode);

                Log.d(TAG, "MSG_INIT_DEPTHMAP END ---");
            }
        }

        private class GetImageRunnable implements Runnable {
            private int mCallerHashCode;
            public GetImageRunnable(int callerHashCode) {
                mCallerHashCode = callerHashCode;
            }

            @Override
            public void run() {
                // Runs before the depth-map step queued by the same asyncInit call, so mIsDualLens
                // here does not yet include that step's result.
                byte[] aryImage = getMainImage();
                int imageOriWidth = getOriginalMainImageWidth();
                int imageOriHeight = getOriginalMainImageHeight();
                Bitmap bitmap = ImageUtil.createBitmap(aryImage, imageOriWidth, imageOriHeight);
                onGetImageCompleted(mIsDualLens, bitmap, mCallerHashCode);
            }
        }

        private class GetCurveTypeRunnable implements Runnable {
            private int mCallerHashCode;
            public  GetCurveTypeRunnable(int callerHashCode) {
                mCallerHashCode = callerHashCode;
            }

            public void run() {
                dualLensEngine engine = getEngine();
                // With no engine, as after deinit, no curve-type callback fires at all.
                if (engine != null) {
                    onGetCurveTypeCompeleted(mCallerHashCode, engine.getDualLensBokehCurveType());
                }
            }
        }
    }

    private class DepthMapCallback extends IDepthMapCallback.Stub {
        private Context mContext;

        private ConditionVariable mConditionVariable;
        private Object mConditionLock = new Object();
        /**
         * The default status that remains when no matching notice arrives; getStatus restores it
         * after each read.
         */
        private int mStatus = 268435456;

        public DepthMapCallback(Context context) {
            mContext = context;
        }

        public void setConditionVariable(ConditionVariable conditionVariable) {
            synchronized (mConditionLock) {
                mConditionVariable = conditionVariable;
            }
        }

        @Override
        public void onDepthMapStatusNotification(String targetFile, int nStatus)
                throws RemoteException {
            Log.d(TAG, "onDepthMapStatusNotification: " + nStatus);
            // Notices for another file, or with an empty path, are ignored and do not wake the
            // waiter.
            if (TextUtils.isEmpty(targetFile) || !targetFile.equals(mStrFilePath)) {
                return;
            }

            // The status is stored before the variable opens, so the woken handler thread reads
            // the new value.
            mStatus = nStatus;
            synchronized (mConditionLock) {
                if (mConditionVariable != null) {
                    mConditionVariable.open();
                }
            }
        }

        public int getStatus() {
            int status = mStatus;
            mStatus = 268435456;

            return status;
        }
    }
}
