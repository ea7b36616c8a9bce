/*
 * Coordinates refocus work for one image per key: getInstance keeps a shared keyed registry, and
 * init builds a bokeh engine from the dual-lens controller's handle. Focus and type changes are
 * applied to the engine directly on the calling thread. Render, save, strength-map and curve
 * requests are queued as Runnables on a background HandlerThread that starts with the first
 * registered callback, and result-producing jobs wait for the dual-lens calculation before
 * reporting to the registered IRefocusCallbacks on that thread. deinitInBackground drops pending
 * jobs, unregisters the key and releases the engine, thread and dual-lens state off the caller's
 * thread.
 */
package com.htc.photoenhancer.refocus.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.IController;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.refocus.bokehEngine;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RefocusController extends IController.ControllerImpl {

    private static String LOG_TAG = RefocusController.class.getSimpleName();
    /**
     * Message codes double as queue keys: each request type removes its own pending message before
     * posting, so only the newest of each kind waits.
     */
    private static final int MSG_GET_IMAGE = 2000;
    private static final int MSG_SAVE_IMAGE = MSG_GET_IMAGE + 1;
    private static final int MSG_GET_STRENGTH_MAP = MSG_SAVE_IMAGE + 1;
    private static final int MSG_SET_CURVE = MSG_GET_STRENGTH_MAP + 1;
    /**
     * One controller per key, shared by all callers of getInstance; every access synchronizes on
     * the map itself.
     */
    private static Map<String, RefocusController> sControllerMap = new HashMap<String, RefocusController>();

    private bokehEngine mBokehEngine;
    /**
     * Tens digit is the refocus mode and units digit the bokeh type, so the default 10 means mode
     * 1 with type 0; only mode 2 reaches the engine.
     */
    private int mRefocusType = 10;
    private Object mBokehEngineLock = new Object();
    /**
     * Last focus point in original-image pixels; -1 until setFoucs runs.
     */
    private int mPosX = -1;
    private int mPosY = -1;
    private int mImageOriWidth = -1;
    private int mImageOriHeight = -1;
    /**
     * Guarded by its own monitor, since registration may come from any thread while the refocus
     * thread reads the list.
     */
    private LinkedList<IRefocusCallback> mStateCallback = new LinkedList<IRefocusCallback>();
    private HandlerThread mRefocusThread = null;
    private RefocusHandler mRefocusHandler = null;
    /**
     * Selects the DualLensController whose handle, image size and completion state this controller
     * uses.
     */
    private String mDualLenControllerKey = null;

    private RefocusController(String key) {
        super();
        setKey(key);
    }

    /**
     * Creates the controller on the first request for a key; later calls with that key, from any
     * thread, get the same instance until removeInstance drops it.
     */
    public static RefocusController getInstance(String key) {
        Log.d(LOG_TAG, "[getInstance]");
        RefocusController controler;
        synchronized (sControllerMap) {
            controler = sControllerMap.get(key);
            if (controler == null) {
                controler = new RefocusController(key);
                sControllerMap.put(key, controler);
                Log.d(LOG_TAG, "sControllerMap size: " + sControllerMap.size());
            }
        }

        return controler;
    }

    public static void removeInstance(String key) {
        synchronized (sControllerMap) {
            sControllerMap.remove(key);
        }
    }

    /**
     * Returns true only when strPath is non-empty, the dual-lens controller reports a dual-lens
     * image, and the native engine initializes.
     */
    public boolean init(final String strPath, int nWidth, int nHeight, String dualLenControllerKey) {
        boolean bResult = false;
        mDualLenControllerKey = (dualLenControllerKey == null) ? getKey() : dualLenControllerKey;
        if (strPath != null && !strPath.isEmpty()) {
            Log.d(LOG_TAG, "DualLensController init");
            if (DualLensController.getInstance(mDualLenControllerKey).isDualLens()) {
                Log.d(LOG_TAG, "DualLensController DualLens");
                long hDual = DualLensController.getInstance(mDualLenControllerKey).getDualHandle();
                Log.d(LOG_TAG, "Dual Handle:" + hDual);
                // Assigned before native init runs, so the field stays non-null on failure; that
                // engine then has a zero handle and its checked calls return false or null.
                mBokehEngine = new bokehEngine();

                // These original dimensions are the target space for setFoucs and the divisors in
                // getNormalizedFocusPoint.
                mImageOriWidth = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth();
                mImageOriHeight = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageHeight();
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(LOG_TAG, "mImageOriWidth: " + mImageOriWidth + ", mImageOriHeight: " + mImageOriHeight);
                }

                if (mBokehEngine.init(nWidth, nHeight, hDual)) {
                    Log.d(LOG_TAG, "BokehEngine init Successful");
                    bResult = true;
                }
            } else {
                Log.e(LOG_TAG, "DualLensController not init");
            }
        }
        return bResult;
    }

    public void deinitInBackground(final String dualLenControllerKey) {
        Log.d(LOG_TAG, "deinitInBackground is called: " + dualLenControllerKey);
        // Unregistered first, so getInstance with the same key from now on builds a fresh
        // controller instead of returning this one.
        removeInstance(getKey());
        // Captured into locals before the fields are cleared, so the runnable still releases them
        // while later calls on this controller find no engine or thread.
        final bokehEngine bokehEngine = mBokehEngine;
        final HandlerThread handlerThread = mRefocusThread;
        setEngine(null);
        mRefocusThread = null;
        Runnable deinitRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "run deinitInBackground: " + dualLenControllerKey);
                if (bokehEngine != null) {
                    bokehEngine.deinit();
                }

                if (handlerThread != null) {
                    // Stops the looper once this runnable and any already-due messages finish.
                    handlerThread.quitSafely();
                }

                DualLensController.getInstance(dualLenControllerKey).asyncDeinit();
            }
        };
        if (mRefocusHandler != null) {
            // Pending jobs are dropped; a job already running finishes first because the teardown
            // is queued behind it on the same thread.
            mRefocusHandler.removeCallbacksAndMessages(null);
            mRefocusHandler.post(deinitRunnable);
        } else {
            // No handler exists when no callback was ever registered, so teardown gets its own
            // short-lived thread.
            new Thread(deinitRunnable).start();
        }
        mRefocusHandler = null;
    }

    /**
     * Maps a touch in view pixels to original-image pixels with integer math, multiplying before
     * dividing: an image 4000 wide shown 1080 wide, touched at x 540, gives mPosX 2000. viewWidth
     * and viewHeight must be nonzero. The point is stored even when the mode is not 2 and the
     * engine is left alone.
     */
    public void setFoucs(int touchX, int touchY, int viewWidth, int viewHeight) {
        mPosX = mImageOriWidth * touchX / viewWidth;
        mPosY = mImageOriHeight * touchY / viewHeight;
        int nMode = getRefocusMode();
        switch (nMode) {
            case 2:
                bokehEngine engine = getEngine();
                if (engine != null) {
                    engine.setFocusValue(mPosX, mPosY);
                }
                break;
            default:
                Log.d(LOG_TAG, "setFoucs Unknow refocus mode");
                break;
        }
    }

    public void setRefocusType(int nRefocusType) {

        mRefocusType = nRefocusType;
        int nMode = getRefocusMode();
        Log.d(LOG_TAG, "refocus mode:" + nMode + " refocus type:" + nRefocusType);
        switch (nMode) {
            case 1:
                break;
            case 2:
                bokehEngine engine = getEngine();
                if (engine != null) {
                    // setRefocusType(23) selects mode 2 and bokeh type 3.
                    int nBokehType = nRefocusType % 10;
                    engine.setBokehTypeValue(nBokehType);
                }
                break;
            default:
                Log.d(LOG_TAG, "setRefocusType Unknow refocus mode");
                break;
        }
    }

    public int getRefocusMode() {
        return mRefocusType / 10;
    }

    /**
     * The first registration starts the refocus thread and its handler; until then the request
     * methods below only log, and unregistering later leaves the thread running.
     */
    public void regGenerateImageCallback(IRefocusCallback cb) {
        Log.d(LOG_TAG, "regGenerateImageCallback");
        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                mStateCallback.add(cb);
            }
            if (mRefocusThread == null) {
                mRefocusThread = new HandlerThread("refocus Handler Thread");
                mRefocusThread.start();
                mRefocusHandler = new RefocusHandler(mRefocusThread.getLooper());
            }
        }
    }

    public void unregGenerateImageCallback(IRefocusCallback cb) {
        Log.d(LOG_TAG, "unregGenerateImageCallback");
        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                mStateCallback.remove(cb);
            }
        }
    }

    /**
     * Returns at once; the bitmap arrives through onGenerateImageCompleted on the refocus thread.
     */
    public void getBokehImage() {
        Log.d(LOG_TAG, "getBokehImage");
        if (mRefocusHandler != null) {
            mRefocusHandler.getImage();
        } else {
            Log.w(LOG_TAG, "mRefocusHandler is null");
        }
    }

    /**
     * The saved path, or null, arrives through onSaveImageCompleted on the refocus thread.
     */
    public void saveImage(String srcFilePath, int maxWidth, int maxHeight, int originalWidth,
            int originalHeight) {
        Log.d(LOG_TAG, "getBokehImage");
        if (mRefocusHandler != null) {
            mRefocusHandler.saveImage(srcFilePath, maxWidth, maxHeight, originalWidth,
                    originalHeight);
        }
    }

    /**
     * Runs on the calling thread, unlike the queued requests; SaveImageRunnable also calls it from
     * the refocus thread.
     */
    public void saveTo(int newWidth, int newHeight) {
        bokehEngine engine = getEngine();
        if (engine != null) {
            engine.saveTo(newWidth, newHeight);
        }
    }

    public void getStrengthMap() {
        Log.d(LOG_TAG, "getStrengthMap");
        if (mRefocusHandler != null) {
            mRefocusHandler.getStrengthMap();
        } else {
            Log.w(LOG_TAG, "mRefocusHandler is null");
        }
    }

    /**
     * The curve change and a fresh render happen in one queued job, which replaces any pending
     * curve or render request.
     */
    public void setBokehCurveType(int type) {
        Log.d(LOG_TAG, "setBokehCurveType");
        if (mRefocusHandler != null) {
            mRefocusHandler.setBokehCurve(type);

        } else {
            Log.w(LOG_TAG, "mRefocusHandler is null");
        }
    }

    private Bitmap generateBokehImage() {
        bokehEngine engine = getEngine();
        if (engine != null) {
            return generateBokehImage(engine.getWidth(), engine.getHeight());
        }
        return null;
    }

    /**
     * Only mode 2 produces a bitmap, taken from the engine; other modes return null.
     */
    private Bitmap generateBokehImage(int width, int height) {
        int nMode = getRefocusMode();
        Log.d(LOG_TAG, "generateBokehImage:" + nMode);
        switch (nMode) {
            case 2:
                bokehEngine engine = getEngine();
                if (engine != null) {
                    Bitmap bitmap = engine.getBokehBitmap();
                    if (bitmap == null) {
                        Log.d(LOG_TAG, "generateBokehImage is null");
                    }
                    return bitmap;
                }
                break;
            default:
                Log.d(LOG_TAG, "getRefocusMode Unknow refocus mode");
                break;
        }
        return null;
    }

    private void fireonGenerateImageCompleted(Bitmap bitmap) {
        if (bitmap == null) {
            Log.d(LOG_TAG, "fireonGenerateImageCompleted array is null");
        } else {
            Log.d(LOG_TAG, "fireonGenerateImageCompleted array length:" + bitmap.getByteCount());
        }
        // Invoked on the refocus thread. Iterates over a copy, so callbacks that are added or
        // removed while this runs do not disturb the walk.
        for (IRefocusCallback cb : snapshotCallbacks()) {
            cb.onGenerateImageCompleted(bitmap);
        }
    }

    /**
     * The copy is made under the lock and the callbacks then run without it, so a callback may
     * register or unregister without blocking.
     */
    private LinkedList<IRefocusCallback> snapshotCallbacks() {
        synchronized (mStateCallback) {
            return new LinkedList<IRefocusCallback>(mStateCallback);
        }
    }

    private void fireonSaveImageCompleted(String filepath) {
        if (filepath == null) {
            Log.d(LOG_TAG, "fireonGenerateSaveImageCompleted filepath is null");

        } else {
            Log.d(LOG_TAG, "fireonGenerateSaveImageCompleted filepath:" + filepath);
        }
        for (IRefocusCallback cb : snapshotCallbacks()) {
            cb.onSaveImageCompleted(filepath);
        }
    }

    /**
     * Map dimensions come from the engine's getters and are 0 once the engine has been cleared.
     */
    private void onGetStrengthMapCompleted(byte[] strengthMap) {
        if (strengthMap == null) {
            Log.d(LOG_TAG, "onGetStrengthMapCompleted strengthMap is null");
        } else {
            Log.d(LOG_TAG, "onGetStrengthMapCompleted strengthMap length:" + strengthMap.length);
        }
        bokehEngine engine = getEngine();
        int mapWidth = (engine != null) ? engine.getStrengthMapWidth() : 0;
        int mapHeight = (engine != null) ? engine.getStrengthMapHeight() : 0;
        for (IRefocusCallback cb : snapshotCallbacks()) {
            cb.onGetStrengthMapCompleted(strengthMap, mapWidth, mapHeight);
        }
    }

    /**
     * Reads and writes go through mBokehEngineLock so the refocus thread sees the null set by
     * deinitInBackground.
     */
    private bokehEngine getEngine() {
        synchronized (mBokehEngineLock) {
            return mBokehEngine;
        }
    }

    public void setEngine(bokehEngine _bokehEngine) {
        synchronized (mBokehEngineLock) {
            mBokehEngine = _bokehEngine;
        }
    }

    // Runs the Runnable carried by each message on the refocus thread.
    private class RefocusHandler extends Handler {
        public RefocusHandler(Looper looper) {
            super(looper);
        }

        /**
         * Payloads run one at a time on the single refocus thread, so engine calls from queued
         * jobs never overlap; a message without a Runnable is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                Runnable runnable = (Runnable)msg.obj;
                runnable.run();
            }
        }

        public void getImage() {
            // Only the newest pending render stays queued; a render already running is not
            // affected.
            removeMessages(MSG_GET_IMAGE);
            Message msg = obtainMessage(MSG_GET_IMAGE, new GetImageRunnable());
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        public void saveImage(String srcFilePath, int maxWidth, int maxHeight, int originalWidth,
                int originalHeight) {
            saveImage(new SaveImageRunnable(srcFilePath, maxWidth, maxHeight, originalWidth,
                    originalHeight));
        }

        public void saveImage(Runnable runnable) {
            // Replacing a pending save means only the last requested size and source are saved.
            mRefocusHandler.removeMessages(MSG_SAVE_IMAGE);
            Message msg = mRefocusHandler.obtainMessage(MSG_SAVE_IMAGE, runnable);
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        public void getStrengthMap() {
            removeMessages(MSG_GET_STRENGTH_MAP);
            Message msg = obtainMessage(MSG_GET_STRENGTH_MAP, new GetStrengthMapRunnable());
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        public void setBokehCurve(int type) {
            mRefocusHandler.removeMessages(MSG_SET_CURVE);
            // A pending render is dropped as well, since SetCurveRunnable renders right after
            // changing the curve.
            mRefocusHandler.removeMessages(MSG_GET_IMAGE);
            Message msg = mRefocusHandler.obtainMessage(MSG_SET_CURVE, new SetCurveRunnable(type));
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        private class GetImageRunnable implements Runnable {
            @Override
            public void run() {
                // Blocks the refocus thread until the dual-lens calculation ends; when it reports
                // failure no callback fires, so listeners hear nothing for this request.
                boolean isCompleted = DualLensController
                        .getInstance(mDualLenControllerKey).isCalcCompletedInBlocking();
                if (!isCompleted) {
                    Log.d(LOG_TAG, "Not completed");
                } else {
                    Log.d(LOG_TAG, "MSG_GET_IMAGE BEGIN +++");
                    Bitmap bitmap = generateBokehImage();
                    fireonGenerateImageCompleted(bitmap);
                    Log.d(LOG_TAG, "MSG_GET_IMAGE END ---");
                }

            }
        }

        private class SaveImageRunnable implements Runnable {
            private String mSrcFilePath;
            private int mMaxWidth;
            private int mMaxHeight;
            private int mOriginalWidth;
            private int mOriginalHeight;

            public SaveImageRunnable(String srcFilePath, int maxWidth, int maxHeight,
                    int originalWidth, int originalHeight) {
                mSrcFilePath = srcFilePath;
                mMaxWidth = maxWidth;
                mMaxHeight = maxHeight;
                mOriginalWidth = originalWidth;
                mOriginalHeight = originalHeight;
            }

            @Override
            public void run() {
                boolean isCompleted = DualLensController
                        .getInstance(mDualLenControllerKey).isCalcCompletedInBlocking();
                if (!isCompleted) {
                    Log.d(LOG_TAG, "Not completed");
                } else {
                    Log.d(LOG_TAG, "MSG_GET_SAVE_IMAGE BEGIN +++");
                    // size[0] and size[1] become the engine's new width and height before the
                    // image is written.
                    int[] size = ImageUtil.getImageFittedSize(mMaxWidth, mMaxHeight, mOriginalWidth,
                            mOriginalHeight);
                    saveTo(size[0], size[1]);
                    bokehEngine engine = getEngine();
                    String filePath = null;
                    if (engine != null) {
                        // The output path is derived from the source path; with no engine it stays
                        // null and listeners receive null.
                        filePath = FileSaveUtils.getJPGSavePath(mSrcFilePath);
                        engine.saveBokehImage(filePath);
                    }
                    if (filePath != null) {
                        try {
                            Log.d(LOG_TAG, "MSG_GET_SAVE_IMAGE modified EXIF");
                            // EXIF is carried from the source with the original dimensions; a
                            // failure is printed and swallowed so the completion callback still
                            // fires.
                            ExifUtil.modifiedExifData(mSrcFilePath, filePath, mOriginalWidth, mOriginalHeight, 300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fireonSaveImageCompleted(filePath);
                    Log.d(LOG_TAG, "MSG_GET_SAVE_IMAGE END ---");
                }
            }
        }

        private class GetStrengthMapRunnable implements Runnable {
            @Override
            public void run() {
                // Same gate as rendering: no callback fires when the dual-lens calculation reports
                // failure.
                boolean isCompleted = DualLensController
                        .getInstance(mDualLenControllerKey).isCalcCompletedInBlocking();
                if (!isCompleted) {
                    Log.d(LOG_TAG, "Not completed");
                } else {
                    Log.d(LOG_TAG, "MSG_GET_STRENGTH_MAP BEGIN +++");
                    bokehEngine engine = getEngine();
                    byte[] strengthMap = null;
                    if (engine != null) {
                        strengthMap = engine.getStrengthMap();
                    }
                    onGetStrengthMapCompleted(strengthMap);
                    Log.d(LOG_TAG, "MSG_GET_STRENGTH_MAP END ---");
                }
            }
        }

        private class SetCurveRunnable implements Runnable {
            private int mType;

            public SetCurveRunnable(int type) {
                mType = type;
            }

            @Override
            public void run() {
                Log.d(LOG_TAG, "SetCurveRunnable +++" + ",type:" + mType);
                // The curve is set without waiting for the dual-lens calculation; only the render
                // that follows waits for it.
                bokehEngine engine = getEngine();
                if (engine != null) {
                    engine.setBokehCurve(mType);
                }
                // Renders inline on this thread rather than queuing, so the new curve is used by
                // the very next render.
                new GetImageRunnable().run();
                Log.d(LOG_TAG, "SetCurveRunnable ---");
            }
        }
    }

    /**
     * Returns the focus point as fractions of the original image, for example mPosX 2000 of width
     * 4000 gives 0.5; an unset point or any coordinate outside 0 to 1 gives {-1, -1}.
     */
    public double[] getNormalizedFocusPoint() {
        double[] arrPoint;
        if (mPosX != -1 && mPosY != -1) {
            double x = (double)mPosX / mImageOriWidth;
            double y = (double)mPosY / mImageOriHeight;
            if (x < 0 || x > 1 || y < 0 || y > 1) {
                Log.e(LOG_TAG, "Get normalized point error: x = " + x + ", y = " + y
                        + ", mPosX = " + mPosX + ", mPosY = " + mPosY
                        + ", mImageOriWidth = " + mImageOriWidth + "mImageOriHeight = " + mImageOriHeight);
                x = -1;
                y = -1;
            }
            arrPoint = new double[] {x, y};
        } else {
            arrPoint = new double[] {-1, -1};
        }
        return arrPoint;
    }

}
