/*
 * Drives a native cut-out engine (CutAndPaste) for one photo per key. Public calls either forward
 * straight to the engine on the caller's thread or wrap work in Runnables that a private Handler
 * runs one at a time on a dedicated HandlerThread. Initialization loads the main image and depth
 * map from the matching DualLensController and segments it. It then marks the engine ready and
 * drains touch-constraint messages that arrived earlier. Results go back through
 * ICutandPasteCallback listeners on the worker thread, static maps share mask bitmaps and save
 * status by string key across instances, and deinit releases the engine on the worker thread
 * before stopping it.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.Gesture.utils.GestureUtil;
import com.htc.photoenhancer.IController;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.studio.libcutandpaste.CutAndPaste;
import com.htc.studio.libcutandpaste.ImageArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each key has one instance. The constructor is private, so getInstatnce is the way in, and the
 * instance stays in sControllerMap until removeInstance or the deinit path drops it.
 */
public class CutandPasteController extends IController.ControllerImpl {
    /**
     * Registry of live controllers by key; every access locks the map itself.
     */
    private static Map<String, CutandPasteController> sControllerMap = new HashMap<String, CutandPasteController>();
    /**
     * Native engine: null before init and after deinit, and the forwarding methods check it before
     * use.
     */
    private CutAndPaste mCutandPaste = null;
    /**
     * Registered listeners, guarded by locking this list and read through snapshotCallbacks when
     * firing.
     */
    private LinkedList<ICutandPasteCallback> mStateCallback = new LinkedList<ICutandPasteCallback>();
    private HandlerThread mCutandPasteThread = null;
    private CutandPasteHandler mCutandPasteHandler = null;
    /**
     * Set when InitRunnable starts and read by init and deinitInBackground. It differs from
     * mIsEngineInited, which turns true only after segmentation finishes on the worker thread.
     */
    private boolean mIsInited = false;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Key for the DualLensController lookup, resolved in InitRunnable to the caller's key or, when
     * that is null, to this controller's own key.
     */
    private String mDualLenControllerKey = null;
    /**
     * Set under the handler's mMsgQueue lock by engine init and read under that lock by
     * addContrains and removeContrains. A constraint call either sees false and queues, or sees
     * true and sends directly.
     */
    private boolean mIsEngineInited = false;
    /* store the current add/delete operation type */
    private CutAndPaste.OperationType mAddOperationType = CutAndPaste.OperationType.OP_PIXEL_ADD;
    private CutAndPaste.OperationType mDeleteOperationType = CutAndPaste.OperationType.OP_PIXEL_DELETE;

    /**
     * When true, each constraint step also stores a binary selection mask bitmap under
     * mSaveMaskKey, and engine init tries to preload a mask from mSaveMaskFilePath.
     */
    private boolean                     mSaveMaskEnabled = false;
    private String                      mSaveMaskKey = null; /* use a UUID generated key as the key */
    private String                      mSaveMaskFilePath = null;
    /**
     * Shared by all controllers and created lazily by setMaskBitmap; access goes through static
     * synchronized methods that lock the class.
     */
    private static Map<String, Bitmap>  sMaskBitmapMap = null;

    /**
     * Save status per cut-image cache key. It is registered before listeners learn the key, so
     * they can wait on the background PNG write.
     */
    private static Map<String, StatusChecker> sSaveStatusMap = new HashMap<String, StatusChecker>();

    /**
     * Constant true, so every VERBOSE-guarded log line runs.
     */
    private static final boolean VERBOSE = true;
    private static final String TAG = "CutandPasteController";

    private CutandPasteController(String key) {
        setKey(key);
    }

    /**
     * Returns the existing controller for the key, or creates and registers one under the map
     * lock, so two threads asking for the same key get the same object. HashMap accepts a null
     * key, which maps to one shared instance.
     */
    public static CutandPasteController getInstatnce(String key) {
        synchronized (sControllerMap) {
            CutandPasteController ccInstance = sControllerMap.get(key);
            if (ccInstance == null) {
                ccInstance = new CutandPasteController(key);
                sControllerMap.put(key, ccInstance);
                Log.d(TAG, "sControllerMap size: " + sControllerMap.size());
            }
            return ccInstance;
        }
    }

    /**
     * Drops only the registry entry; the engine and worker thread are left as they are, and
     * deinitInBackground is the full teardown.
     */
    public static void removeInstance(String key) {
        synchronized (sControllerMap) {
            sControllerMap.remove(key);
        }
    }

    /**
     * This and the forwarders below call the engine synchronously on the caller's thread, not
     * through the worker handler. They report false when no engine exists yet or it was already
     * released.
     */
    public boolean setEvaluationMask(String maskpath) {
        if (mCutandPaste == null) return false;
        mCutandPaste.SetEvaluationMask(maskpath);
        return true;
    }

    public boolean setStartUserEditing() {
        if (mCutandPaste == null) return false;
        mCutandPaste.SetStartUserEditing();
        return true;
    }

    public boolean setUserTouchBegin() {
        if (mCutandPaste == null) return false;
        mCutandPaste.SetUserTouchBegin();
        return true;
    }

    public boolean setUserTouchEnd() {
        if (mCutandPaste == null) return false;
        mCutandPaste.SetUserTouchEnd();
        return true;
    }

    /**
     * Silently does nothing when there is no engine.
     */
    public void setOneLayerCutOut() {
        if (mCutandPaste == null) return;
        mCutandPaste.SetOneLayerCutOut();
    }

    public void setOneLayerSticker(byte[] aryPasteImage,
            int nWidth, int nHeight,
            Point ptPaste,
            boolean bFlip,
            float fpScale,
            float fpRotate) {
        if (mCutandPaste == null) return;
        mCutandPaste.SetOneLayerSticker(aryPasteImage, nWidth, nHeight, ptPaste, bFlip, fpScale, fpRotate);
    }

    /**
     * Returns null when there is no engine, otherwise whatever array the engine produces.
     */
    public byte[] getCompositedImage() {
        if (mCutandPaste == null) return null;
        return mCutandPaste.GetCompositedImage();
    }

    /**
     * On the first call the InitRunnable is handed to the superclass's acquireReference; while
     * initialized, later calls pass null so nothing is rebuilt. width and height become the
     * display size that sizes the mask and background bitmaps.
     */
    public void init(final Context context, final String filePath, final int width, final int height, String controllerKey, final int type, final boolean doFaceDetection) {
        if (!mIsInited) {
            Runnable r = new InitRunnable(context, filePath, width, height, controllerKey, type, doFaceDetection);
            super.acquireReference(r);
        } else {
            super.acquireReference(null);
        }
    }

    /**
     * The bitmap stored under the previous key is always discarded first. Enabling then picks a
     * fresh random key, so a mask from an earlier session is not found under the new key.
     * Disabling clears both the key and the path.
     */
    public void saveMaskEnabled(boolean enabled, String maskFilePath) {
        // clear the one in the sMaskBitmapMap (either enabled == true or false)
        removeMaskBitmap(mSaveMaskKey);
        /* if enabled is true, use a UUID generated key as the key */
        mSaveMaskKey = enabled ? UUID.randomUUID().toString() : null;
        mSaveMaskEnabled = enabled;
        mSaveMaskFilePath = !enabled ? null : maskFilePath;
    }

    /**
     * 'in background' means the engine is released in the controller's handler thread.
     */
    public void deinitInBackground() {
        // Only an initialized controller has an engine and thread to free, so the DeinitRunnable
        // goes through releaseReference; otherwise only the registry entry is removed.
        if (mIsInited) {
            Runnable runnable = new DeinitRunnable();
            super.releaseReference(runnable);
        } else {
            removeInstance(getKey());
        }
    }

    /**
     * Points are in image-view coordinates and are mapped on the worker thread. The flag check and
     * the send or queue happen under the lock that init uses to flip the flag and drain the queue.
     * A stroke arriving during initialization is therefore held back and delivered in order,
     * instead of reaching the engine before segmentation. Does nothing without an engine.
     */
    public void addContrains(List<PointF> points, float zoomRatio, int width, int height) {
        if (mCutandPaste != null) {
            synchronized (mCutandPasteHandler.mMsgQueue) {
                if (mIsEngineInited) {
                    mCutandPasteHandler.addContrains(mCutandPaste, points, zoomRatio, width, height);
                } else {
                    mCutandPasteHandler.queueAddContrains(mCutandPaste, points, zoomRatio, width, height);
                }
            }
        }
    }

    /**
     * Same ready-or-queue logic as addContrains, but the runnable applies the delete operation
     * type.
     */
    public void removeContrains(List<PointF> points, float zoomRatio, int width, int height) {
        if (mCutandPaste != null) {
            synchronized (mCutandPasteHandler.mMsgQueue) {
                if (mIsEngineInited) {
                    mCutandPasteHandler.removeContrains(mCutandPaste, points, zoomRatio, width, height);
                } else {
                    mCutandPasteHandler.queueRemoveContrains(mCutandPaste, points, zoomRatio, width, height);
                }
            }
        }
    }

    public void resetImage(boolean doFaceDetection) {
        // reset the engine's selection here, the new image is reported via onResetImageCompleted
        mCutandPasteHandler.resetImage(mCutandPaste, doFaceDetection);
    }

    /**
     * The stored size sets the dimensions of every bitmap the worker builds from engine byte
     * arrays (masks, backgrounds, face-mask composite) and is the divisor of the cut-image ratio.
     * Values are kept only when an engine exists.
     */
    public boolean setDisplayWH(int nWidth, int nHeight) {
        if (mCutandPaste == null) return false;

        if (VERBOSE) Log.d(TAG, "setDisplayWH W:" + nWidth + " H:" + nHeight);
        mDisplayWidth = nWidth;
        mDisplayHeight = nHeight;
        mCutandPaste.SetDisplayWH(nWidth, nHeight);

        return true;
    }

    /**
     * Runs synchronously on the caller's thread, unlike resetImage, which resets on the worker
     * thread and reports a new image.
     */
    public void resetSelectionPart() {
        //  clear the status from mSaveMaskKey
        removeMaskBitmap(mSaveMaskKey);

        if (mCutandPaste != null) {
            mCutandPaste.ResetSelectionPart();
        }
    }

    /**
     * Only posts the work; the outcome arrives later through onSaveCutImageCompleted on the worker
     * thread.
     */
    public void saveCutImage(Context context, boolean bCrop, boolean bRefine) {
        if (mCutandPaste != null) {
            mCutandPasteHandler.saveCutImage(context, mCutandPaste, bCrop, bRefine);
        }
    }

    /**
     * Outcome arrives through onSaveFullImageCompleted.
     */
    public void saveFullImage(String file) {
        if (mCutandPaste != null) {
            mCutandPasteHandler.saveFullImage(file);
        }
    }

    /**
     * The bitmap is delivered through onGetForegroundImageComplete.
     */
    public void getForegroundImage() {
        if (mCutandPaste != null) {
            mCutandPasteHandler.getForegroundImage(mCutandPaste);
        }
    }
    
    /**
     * Delivered through onGetFaceMaskImageComplete; the bitmap is null when the engine returns no
     * face mask array.
     */
    public void getFaceMaskImage(){
        if (mCutandPaste != null) {
            mCutandPasteHandler.getFaceMaskImage(mCutandPaste);
        }
    }

    /**
     * Ignores null and any listener already present (indexOf compares with equals), so a listener
     * registered twice is still notified once per event.
     */
    public void regCutandPasteCallback(ICutandPasteCallback cb)
    {
        if (VERBOSE) {
            Log.d(TAG, "regCutandPasteCallback");
        }

        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                if (mStateCallback.indexOf(cb) == -1) {
                    mStateCallback.add(cb);
                }
            }
        }
    }

    /**
     * Removes the first equal entry; an unknown listener is ignored.
     */
    public void unregCutandPasteCallback(ICutandPasteCallback cb)
    {
        if (VERBOSE) {
            Log.d(TAG, "unregCutandPasteCallback");
        }

        if (cb != null && mStateCallback != null) {
            synchronized (mStateCallback) {
                mStateCallback.remove(cb);
            }
        }
    }

    /**
     * The copy is taken under the lock so dispatch runs without holding it. A listener can
     * register or unregister from inside a callback without a ConcurrentModificationException, but
     * the change only affects later events.
     */
    private List<ICutandPasteCallback> snapshotCallbacks() {
        synchronized (mStateCallback) {
            return new ArrayList<ICutandPasteCallback>(mStateCallback);
        }
    }

    /**
     * Like every dispatch helper below, this runs on the thread that calls it, which for engine
     * work is the HandlerThread. Listeners that touch views have to move to the main thread
     * themselves.
     */
    private void fireonCutandPasteInited(int numOfLayers)
    {
        if (VERBOSE) {
            Log.d(TAG, "fireonCutandPasteInited");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onCutandPasteInited(numOfLayers);
        }

        return;
    }

    private void fireonAddConstrainDone(byte[] aryBgImage, byte[] aryImage, String maskBitmapKey)
    {
        if (VERBOSE) {
            Log.d(TAG, "fireonAddConstrainDone");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onAddConstrainDone(aryBgImage, aryImage, maskBitmapKey);
        }

        return;
    }

    private void fireonRemoveConstrainDone(byte[] aryBgImage, byte[] aryImage, String maskBitmapKey)
    {
        if (VERBOSE) {
            Log.d(TAG, "fireonRemoveConstrainDone");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onRemoveConstrainDone(aryBgImage, aryImage, maskBitmapKey);
        }

        return;
    }

    private void onFaceDetectionCompleted(Bitmap image)
    {
        if (VERBOSE) {
            Log.d(TAG, "onImagePrepareCompleted");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onFaceDetectionCompleted(image);
        }

        return;
    }

    /**
     * cacheKey is the key under which the save status was registered; ratio is the original image
     * width divided by the display width.
     */
    private void onSaveCutImageCompleted(boolean bSuccess, String file, String cacheKey, float ratio)
    {
        if (VERBOSE) {
            Log.d(TAG, "onSaveCutImageCompleted");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onSaveCutImageCompleted(bSuccess, file, cacheKey, ratio);
        }

        return;
    }

    private void onSaveFullImageCompleted(boolean bSuccess)
    {
        if (VERBOSE) {
            Log.d(TAG, "onSaveCutImageCompleted");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onSaveFullImageCompleted(bSuccess);
        }

        return;
    }

    private void onGetForegroundImageComplete(Bitmap fg)
    {
        if (VERBOSE) {
            Log.d(TAG, "onGetForegroundImageComplete");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onGetForegroundImageComplete(fg);
        }

        return;
    }

    private void onGetMaskImageComplete(byte[] aryBgImage, byte[] aryImage, String maskBitmapKey)
    {
        if (VERBOSE) {
            Log.d(TAG, "onGetMaskImageComplete");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onGetMaskImageComplete(aryBgImage, aryImage, maskBitmapKey);
        }

        return;
    }

    private void onGetFaceMaskImageComplete(Bitmap fm){
        if (VERBOSE) {
            Log.d(TAG, "onGetFaceMaskImageComplete");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onGetFaceMaskImageComplete(fm);
        }

        return;
    }
    
    private void onResetImageCompleted(Bitmap image)
    {
        if (VERBOSE) {
            Log.d(TAG, "onResetImageCompleted");
        }

        for (ICutandPasteCallback cb : snapshotCallbacks()) {
            cb.onResetImageCompleted(image);
        }

        return;
    }

    /**
     * Captures the init arguments for acquireReference. Its fields shadow the controller fields of
     * the same names, so bare names inside run refer to these copies, and the outer key is written
     * through CutandPasteController.this.
     */
    private class InitRunnable implements Runnable {
        private Context mContext;
        private String mFilePath;
        private int mDisplayWidth;
        private int mDisplayHeight;
        private String mDualLenControllerKey;
        private int mType;
        private boolean mDoFaceDetection;

        public InitRunnable(Context context, String filePath, int width, int height, String controllerKey, int type, boolean doFaceDetection) {
            mContext = context;
            mFilePath = filePath;
            mDisplayWidth = width;
            mDisplayHeight = height;
            mDualLenControllerKey = controllerKey;
            mType = type;
            mDoFaceDetection = doFaceDetection;
        }

        @Override
        public void run() {
            // A second run after initialization does nothing.
            if (!mIsInited) {
                mIsInited = true;
                // For example, init(..., null, ...) makes the dual-lens lookup use this
                // controller's own key.
                String key = (mDualLenControllerKey == null) ? getKey() : mDualLenControllerKey;
                CutandPasteController.this.mDualLenControllerKey = key;

                // Reuses an engine object if one still exists.
                if (mCutandPaste == null) {
                    mCutandPaste = new CutAndPaste();
                }

                if (VERBOSE) Log.d(TAG, "init");
                if (mCutandPaste != null) {
                    // The arguments resolve to the inner copies, so the size passed to init is
                    // applied to the outer fields and to the engine here.
                    setDisplayWH(mDisplayWidth, mDisplayHeight);

                    // create the single worker thread and its handler once
                    if (mCutandPasteThread == null) {
                        // The thread must be started before getLooper, which waits until the
                        // thread has created its looper.
                        mCutandPasteThread = new HandlerThread("Cut and Paste Handler Thread");
                        mCutandPasteThread.start();
                        mCutandPasteHandler = new CutandPasteHandler(mCutandPasteThread.getLooper());
                    }
                    // Heavy engine setup runs as the first message on the worker thread.
                    // Constraint calls made before it finishes are held in mMsgQueue.
                    mCutandPasteHandler.initCutAndPasteEngine(mContext,
                                                              mCutandPaste,
                                                              mFilePath,
                                                              mType,
                                                              key,
                                                              mDoFaceDetection);
                }
            }
        }
    }

    /**
     * Tears down in two stages. This run resets flags and fields at once, so the controller looks
     * uninitialized, and the engine Release is posted to the worker thread.
     */
    private class DeinitRunnable implements Runnable {
        @Override
        public void run() {
            mIsInited = false;
            mIsEngineInited = false;

            // After this a getInstatnce for the same key builds a fresh controller.
            removeInstance(getKey());

            // Locals keep the engine, thread and key for the posted release, because the fields
            // are cleared next.
            final CutAndPaste cutandPaste = mCutandPaste;
            final HandlerThread handlerThread = mCutandPasteThread;
            final String dualLenControllerKey = mDualLenControllerKey;

            mCutandPaste = null;
            mCutandPasteThread = null;
            mDualLenControllerKey = null;

            // the cut and paste engine will be released in the thread of handler.
            if (mCutandPasteHandler != null) {

                // remove all pending messages
                mCutandPasteHandler.removeCallbacksAndMessages(null);

                // Posted after the purge, so it runs once the worker finishes its current message
                // and Release does not overlap an engine call already in progress there.
                mCutandPasteHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cutandPaste != null) {
                            if (VERBOSE) Log.d(TAG, "Release +++");
                            cutandPaste.Release();
                            if (VERBOSE) Log.d(TAG, "Release ---");

                            // quit the worker thread safely
                            if (handlerThread != null) {
                                // quitSafely is called from inside this last runnable, after
                                // Release has completed, and lets messages already due finish
                                // before the looper stops.
                                handlerThread.quitSafely();
                            }

                            // The dual-lens controller is deinitialized only when an engine
                            // existed, using the key captured before it was cleared.
                            DualLensController.getInstance(dualLenControllerKey).asyncDeinit();
                        }
                    }
                });
            }
            // The queued runnable still runs after this, because the posted message keeps its own
            // reference to the handler.
            mCutandPasteHandler = null;
        }
    };

    /**
     * Runs the full-resolution PNG write off the worker thread, so the handler can take new
     * messages meanwhile.
     */
    private static class SaveOringialCutImageThread extends Thread {
        private Context mContext;
        private StatusChecker mStatus;
        private String mFilePath;
        private Bitmap mBitmap;

        public SaveOringialCutImageThread(Context context, String file, Bitmap bmp, StatusChecker status) {
            mContext = context;
            mFilePath = file;
            mBitmap = bmp;
            mStatus = status;
        }

        @Override
        public void run() {
            // savingFinished runs after saveBitmap whatever the outcome, including when a null
            // argument made it skip, so waiters are released instead of sitting until the timeout.
            saveBitmap(mContext, mFilePath, mBitmap);
            mStatus.savingFinished();
        }
    }

    /**
     * Every message carries a Runnable in obj. The what codes are only labels, so work runs
     * strictly in the order messages reach the looper.
     */
    private class CutandPasteHandler extends Handler {
        /**
         * Holds constraint messages created before the engine is ready, accessed under its own
         * monitor by the controller and by engine init.
         */
        private ArrayDeque<Message> mMsgQueue;

        public CutandPasteHandler(Looper looper) {
            super(looper);
            if (mMsgQueue == null) {
                mMsgQueue = new ArrayDeque<Message>();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without obj are ignored. Runnables sent with post() run as message
            // callbacks and do not reach this method.
            if (msg != null && msg.obj != null) {
                Runnable r = (Runnable) msg.obj;
                r.run();
            }
        }

        /**
         * Zero delay, so the init message goes straight into the queue.
         */
        public void initCutAndPasteEngine(Context context, CutAndPaste engine, String filePath, int type, String dualLenControllerKey, boolean doFaceDetection) {
            initCutAndPasteEngine(context, engine, 0L, filePath, type, dualLenControllerKey, doFaceDetection);
        }

        public void initCutAndPasteEngine(Context context, CutAndPaste engine, long delayMillis, String filePath, int type, String dualLenControllerKey, boolean doFaceDetection) {
            final int MSG_INIT_CUTANDPASTE_ENGINE = 2000;
            Message msg = obtainMessage(MSG_INIT_CUTANDPASTE_ENGINE, new InitCutAndPasteEngineRunnable(context, engine, filePath, type, dualLenControllerKey, doFaceDetection));
            sendMessageDelayed(msg, delayMillis);
        }

        public void saveCutImage(Context context, CutAndPaste engine, boolean bCrop, boolean bRefine) {
            final int MSG_SAVE_CUT_IMAGE = 2003;
            Message msg = obtainMessage(MSG_SAVE_CUT_IMAGE, new SaveCutImageRunnable(context, engine, bCrop, bRefine));
            msg.sendToTarget();
        }

        public void saveFullImage(String file) {
            final int MSG_SAVE_FULL_IMAGE = 2010;
            Message msg = obtainMessage(MSG_SAVE_FULL_IMAGE, new SaveFullImageRunnable(file));
            msg.sendToTarget();
        }

        /**
         * Builds a message bound to this handler without sending it; engine init later calls
         * sendToTarget on it.
         */
        public void queueAddContrains(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
            final int MSG_ADD_CONTRAINS = 2004;
            Message msg = obtainMessage(MSG_ADD_CONTRAINS, new AddContrainsRunnable(engine, points, zoomRatio, width, height));
            mMsgQueue.add(msg);
        }

        /**
         * Sends immediately and is used once mIsEngineInited is true; the same split applies to
         * the remove pair below.
         */
        public void addContrains(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
            final int MSG_ADD_CONTRAINS = 2004;
            Message msg = obtainMessage(MSG_ADD_CONTRAINS, new AddContrainsRunnable(engine, points, zoomRatio, width, height));
            msg.sendToTarget();
        }

        public void queueRemoveContrains(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
            final int MSG_REMOVE_CONTRAINS = 2005;
            Message msg = obtainMessage(MSG_REMOVE_CONTRAINS, new RemoveContrainsRunnable(engine, points, zoomRatio, width, height));
            mMsgQueue.add(msg);
        }

        public void removeContrains(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
            final int MSG_REMOVE_CONTRAINS = 2005;
            Message msg = obtainMessage(MSG_REMOVE_CONTRAINS, new RemoveContrainsRunnable(engine, points, zoomRatio, width, height));
            msg.sendToTarget();
        }

        public void getForegroundImage(CutAndPaste engine) {
            final int MSG_GET_FOREGROUND_IMAGE = 2007;
            Message msg = obtainMessage(MSG_GET_FOREGROUND_IMAGE, new GetForegroundImageRunnable(engine));
            msg.sendToTarget();
        }

        public void getFaceMaskImage(CutAndPaste engine){
            final int MSG_GET_FACEMASK_IMAGE = 2012;
            Message msg = obtainMessage(MSG_GET_FACEMASK_IMAGE, new GetFaceMaskImageRunnable(engine));
            msg.sendToTarget();
        }
        
        public void resetImage(CutAndPaste engine, boolean doFaceDetection){
            final int MSG_RESET_IMAGE = 2011;
            Message msg = obtainMessage(MSG_RESET_IMAGE, new ResetImageRunnable(engine, doFaceDetection));
            msg.sendToTarget();            
        }

        /**
         * Configures the engine to cut from its ratio image and reads the result. getFullCutImage
         * does the same from the original image. SaveCutImageRunnable uses the first for the temp
         * file and the second for the saved PNG.
         */
        private Bitmap getRatioCutImage(CutAndPaste engine, boolean bCrop, boolean bRefine) {
            engine.SetCutImageofRatioImage(bCrop, bRefine, false);
            return getCutImage(engine);
        }

        private Bitmap getFullCutImage(CutAndPaste engine, boolean bCrop, boolean bRefine) {
            engine.SetCutImageofOriImage(bCrop, bRefine, false);
            return getCutImage(engine);
        }

        /**
         * Wraps the engine's byte array, width and height in a Bitmap through ImageUtil.
         */
        private Bitmap getCutImage(CutAndPaste engine) {
            ImageArray img = engine.GetCutImage();
            return ImageUtil.createNewBitmap(img.imgByte, img.imgW, img.imgH);
        }

        /**
         * Scales gesture points against the original main image size (from the outer dual-lens
         * key) and the given view size. The int cast then truncates each coordinate toward zero,
         * e.g. 12.9 becomes 12 and -0.5 becomes 0. An empty list yields an empty array.
         */
        private Point[] mappingPointsToImageView(List<PointF> points, int imageViewWidth, int imageViewHeight) {
            int nWidth = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth();
            int nHeight = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageHeight();

            List<PointF> ptList = GestureUtil.getGestureTrackingXY(points, nWidth, nHeight, imageViewWidth, imageViewHeight);

            int nSize = ptList.size();
            Point[] aryPt = new Point[nSize];
            for (int i = 0; i < nSize; i++) {
                aryPt[i] = new Point();
                aryPt[i].x = (int)ptList.get(i).x;
                aryPt[i].y = (int)ptList.get(i).y;
                if (CutandPasteController.VERBOSE) {
                    Log.d(TAG, "Point X:" + aryPt[i].x + " Y:" + aryPt[i].y);
                }
            }

            return aryPt;
        }

        private class InitCutAndPasteEngineRunnable implements Runnable {
            private Context mContext;
            private CutAndPaste mEngine;
            private String mFilePath;
            private int mType;
            private String mDualLenControllerKey;
            private boolean mDoFaceDetection;

            public InitCutAndPasteEngineRunnable(Context context, CutAndPaste engine, String file, int type, String dualLenControllerKey, boolean doFaceDetection) {
                mContext = context;
                mEngine = engine;
                mFilePath = file;
                mType = type;
                mDualLenControllerKey = dualLenControllerKey;
                mDoFaceDetection = doFaceDetection;
            }

            @Override
            public void run() {
                if (VERBOSE) Log.d(TAG, "MSG_INIT_CUTANDPASTE_ENGINE BEGIN +++");
                // block until the dual lens calculation is completed
                DualLensController.getInstance(mDualLenControllerKey).isCalcCompletedInBlocking();

                // Size and pixels come from the same dual-lens controller and are read after the
                // blocking wait returns.
                int nWidth = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth();
                int nHeight = DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageHeight();
                byte[] aryImage = DualLensController.getInstance(mDualLenControllerKey).getMainImage();

                byte[] aryDepth = DualLensController.getInstance(mDualLenControllerKey).getDualLensFillDepthMapInternal();
                int nDepthWidth = DualLensController.getInstance(mDualLenControllerKey).getDepthImageWidthInternal();
                int nDepthHeight = DualLensController.getInstance(mDualLenControllerKey).getDepthImageHeightInternal();

                // The internal depth map is tried first. When it is null or empty, the depth size
                // is re-read with the non-internal getters and a fill depth map is requested at
                // that size, so array and size stay paired.
                if (aryDepth == null || aryDepth.length == 0) {
                    if (VERBOSE) Log.d(TAG, "get cache depth fail");
                    nDepthWidth = DualLensController.getInstance(mDualLenControllerKey).getDepthImageWidth();
                    nDepthHeight = DualLensController.getInstance(mDualLenControllerKey).getDepthImageHeight();
                    aryDepth = DualLensController.getInstance(mDualLenControllerKey).getFillDepthMap(nDepthWidth, nDepthHeight);
                }

                if (VERBOSE) {
                    if (aryDepth != null) {
                        Log.d(TAG, String.format("Image W:%d, H:%d, Length:%d  Depth W:%d, H:%d, Legth:%d", nWidth, nHeight, aryImage.length, nDepthWidth, nDepthHeight, aryDepth.length));
                    } else {
                        Log.d(TAG, String.format("Image W:%d, H:%d, Length:%d", nWidth, nHeight, aryImage.length));
                    }
                }

                if (VERBOSE) Log.d(TAG, "SetOriSource +++");
                mEngine.SetImageFilePath(mFilePath);
                // With no depth at all, the engine still gets depth dimensions, set to the image
                // size, next to a null array.
                if (aryDepth == null) {
                    mEngine.SetOriSource(aryImage, nWidth, nHeight, null, nWidth, nHeight);
                } else {
                    mEngine.SetOriSource(aryImage, nWidth, nHeight, aryDepth, nDepthWidth, nDepthHeight);
                }

                if (VERBOSE) Log.d(TAG, "SetOriSource ---");

                // From here on the constraint runnables use these operation types instead of the
                // pixel variants set at construction.
                mAddOperationType = CutAndPaste.OperationType.OP_ADD;
                mDeleteOperationType = CutAndPaste.OperationType.OP_DELETE;

                // Face detection mode also switches the engine to human-only cutting.
                boolean canOnlyCutHuman = mDoFaceDetection;
                mEngine.SetCanOnlyCutHuman(canOnlyCutHuman);

                if (canOnlyCutHuman) {
                    int themeColor = CustSkinnable.getColor_Theme(mContext);
                    // Half the configured crop line width by integer division, e.g. 9 gives 4.
                    int repairLineWidth = mContext.getResources().getInteger(R.integer.enhancer_corp_line_width) / 2;
                    // In this mode the theme colour's red, green, blue and alpha channels fill
                    // four of the display parameters.
                    mEngine.SetMaskDisplayInfo(0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 255, 153,
                            Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor), Color.alpha(themeColor),
                            0, 0, 0, 0, repairLineWidth);
                    if (VERBOSE)Log.d(TAG, "Get face mask image +++");
                    // Listeners receive the background merged with the face mask, or null when the
                    // engine has no face mask array.
                    onFaceDetectionCompleted(getFaceMaskCombinedImage(mEngine.GetBgImageofRatioImage(), mEngine.GetFaceMaskofScaleRatioImage()));
                    if (VERBOSE)Log.d(TAG, "Get face mask image ---");
                }
                else {
                    if (VERBOSE)Log.d(TAG, "SetMaskDisplayInfo(255, 0, 0, 200, 255, 255, 255, 255, 1, 0, 0, 0, 0, 255, 69, 0, 200, 0, 0, 0, 0, 0)");
                    mEngine.SetMaskDisplayInfo(255, 0, 0, 200, 255, 255, 255, 255, 1, 0, 0, 0, 0, 255, 69, 0, 200, 0, 0, 0, 0, 0);
                }

                // Runs synchronously on this thread, so a cached mask is set on the engine before
                // segmentation. Listeners get the mask through onGetMaskImageComplete only when
                // the file decoded.
                if (mSaveMaskEnabled) {
                    LoadCachedMaskImageRunnable cachedMaskLoader = new LoadCachedMaskImageRunnable(mEngine);
                    cachedMaskLoader.run();
                    if (cachedMaskLoader.isCachedMaskExisting()) {
                        new GetMaskImageRunnable(mEngine).run();
                    }
                }

                if (VERBOSE) Log.d(TAG, "DoSegmentation +++");
                mEngine.DoSegmentation();
                if (VERBOSE) Log.d(TAG, "DoSegmentation ---");

                // Defaults to one layer. Only type 1 asks the engine, and a count below one is
                // raised to one, e.g. 0 reported layers becomes 1.
                int nNumLayers = 1;
                if (mType == 1) {
                    nNumLayers = mEngine.GetNumberOfLayers();
                    nNumLayers = (nNumLayers < 1) ? 1 : nNumLayers;
                    if (VERBOSE) {
                        Log.d(TAG, "Number layers : " + nNumLayers);
                    }
                }

                // Fired before mIsEngineInited turns true, so a listener that calls addContrains
                // from onCutandPasteInited has its request queued and drained just below.
                fireonCutandPasteInited(nNumLayers);
                // The flag change and the drain share the lock held by addContrains and
                // removeContrains, so no request slips between them. sendToTarget appends each
                // queued message to the handler in FIFO order, behind anything already pending.
                synchronized (mMsgQueue) {
                    mIsEngineInited = true;

                    // process pending messages in the queue
                    while (!mMsgQueue.isEmpty()) {
                        mMsgQueue.remove().sendToTarget();
                    }
                }

                if (VERBOSE) Log.d(TAG, "MSG_INIT_CUTANDPASTE_ENGINE END ---");
            }
        }

        /**
         * Decodes the given file with default options, rewrites it to the fixed temp file
         * pastetmp.bin in external storage, and reports the write result.
         */
        private class SaveFullImageRunnable implements Runnable {
            private String mSrcFilePath;

            public SaveFullImageRunnable(String file) {
                mSrcFilePath = file;
            }

            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(mSrcFilePath, new BitmapFactory.Options());
                boolean bSuccess = ImageUtil.writeBitmap2TempFile(bitmap, Environment.getExternalStorageDirectory().getAbsolutePath().toString(), "pastetmp.bin");
                if (VERBOSE) Log.d(TAG, "Save full image file: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/pastetmp.bin , success ? " + bSuccess);

                onSaveFullImageCompleted(bSuccess);
            }
        }

        private class SaveCutImageRunnable implements Runnable {
            private Context mContext;
            private CutAndPaste mEngine;
            private boolean mCrop;
            private boolean mRefine;

            public SaveCutImageRunnable(Context context, CutAndPaste engine, boolean bCrop, boolean bRefine) {
                // The application context is what later goes to FileSaveUtils and to the saving
                // thread.
                mContext = context.getApplicationContext();
                mEngine = engine;
                mCrop = bCrop;
                mRefine = bRefine;
            }

            @Override
            public void run() {
                if (mEngine != null) {
                    // The ratio-image cut is written first to the shared temp file; the
                    // full-resolution save starts only if that write succeeds.
                    boolean bSuccess = ImageUtil.writeBitmap2TempFile(getRatioCutImage(mEngine, mCrop, mRefine), Environment.getExternalStorageDirectory().getAbsolutePath().toString(), "pastetmp.bin");
                    if (VERBOSE) Log.d(TAG, "Save Tmp file: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/pastetmp.bin , success ? " + bSuccess);
                    if (!bSuccess) {
                        // Failure reports no file, no key and a neutral ratio of 1.
                        onSaveCutImageCompleted(false, null, null, 1);
                    } else {
                        final String file = FileSaveUtils.getCutImagePath(mContext);
                        final String cutImageKey = UUID.randomUUID().toString();
                        // Original pixels per display pixel, e.g. a 4000-wide original shown 1000
                        // wide gives 4.0.
                        float ratio = (float)DualLensController.getInstance(mDualLenControllerKey).getOriginalMainImageWidth() / (float)mDisplayWidth;
                        final StatusChecker status = new StatusChecker();

                        if (VERBOSE) Log.d(TAG, "check sSaveStatusMap size:" + sSaveStatusMap.size());

                        // The status is registered under the same key the listeners are given.
                        sSaveStatusMap.put(cutImageKey, status);
                        // Listeners learn of success and the key before the full-resolution PNG
                        // exists. A listener can call getSavingCutImageStatus(key).waitStatus() to
                        // wait until it is written.
                        onSaveCutImageCompleted(true, file, cutImageKey, ratio);
                        // Computed on this worker thread, so the next message waits for it; only
                        // the file write moves to its own thread.
                        final Bitmap fullCutImage = getFullCutImage(mEngine, mCrop, mRefine);
                        new SaveOringialCutImageThread(mContext, file, fullCutImage, status).start();
                    }
                }
            }
        }

        /**
         * Reads the cut without crop or refine, asks the engine to save its selection status, and
         * delivers the bitmap.
         */
        private class GetForegroundImageRunnable implements Runnable {
            private CutAndPaste mEngine;

            public GetForegroundImageRunnable(CutAndPaste engine) {
                mEngine = engine;
            }

            @Override
            public void run() {
                mEngine.SetCutImageofRatioImage(false, false, false);
                ImageArray img = mEngine.GetCutImage();
                mEngine.SaveSelectionStatus();

                Bitmap bitmap = ImageUtil.createNewBitmap(img.imgByte, img.imgW, img.imgH);
                onGetForegroundImageComplete(bitmap);
            }
        }

        /**
         * One brush stroke: maps the view points, applies the current add operation with the zoom
         * ratio, then reports the updated background and scaled mask.
         */
        private class AddContrainsRunnable implements Runnable {
            private CutAndPaste mEngine;
            private List<PointF> mPoints;
            private float mZoomRatio;
            private int mImageViewWidth;
            private int mImageViewHeight;

            public AddContrainsRunnable(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
                mEngine = engine;
                mPoints = points;
                mZoomRatio = zoomRatio;
                mImageViewWidth = width;
                mImageViewHeight = height;
            }

            @Override
            public void run() {
                Point[] aryPt = mappingPointsToImageView(mPoints, mImageViewWidth, mImageViewHeight);
                if (VERBOSE) Log.d(TAG, "addContrains +++ " + mZoomRatio);
                mEngine.SelectionContrains(aryPt, mAddOperationType, mZoomRatio);
                if (VERBOSE) Log.d(TAG, "addContrains ---");

                byte[] aryBgImage = mEngine.GetBgImageofRatioImage();
                byte[] aryImage = mEngine.GetMaskofScaleRatioImgae();
                // The binary selection mask is stored at display size. The key given to listeners
                // is null when mask saving is off, and getMaskBitmap returns the stored bitmap
                // once.
                if (mSaveMaskEnabled) {
                    byte[] binaryAryImage = mEngine.GetSelectionMaskofRatioImage();
                    Bitmap bitmap =  ImageUtil.createBitmap(binaryAryImage, mDisplayWidth, mDisplayHeight);
                    // keep the mask bitmap here under mSaveMaskKey
                    setMaskBitmap(mSaveMaskKey, bitmap);
                }
                fireonAddConstrainDone(aryBgImage, aryImage, mSaveMaskKey);
            }
        }

        /**
         * Mirror of AddContrainsRunnable that applies the delete operation type instead.
         */
        private class RemoveContrainsRunnable implements Runnable {
            private CutAndPaste mEngine;
            private List<PointF> mPoints;
            private float mZoomRatio;
            private int mImageViewWidth;
            private int mImageViewHeight;

            public RemoveContrainsRunnable(CutAndPaste engine, List<PointF> points, float zoomRatio, int width, int height) {
                mEngine = engine;
                mPoints = points;
                mZoomRatio = zoomRatio;
                mImageViewWidth = width;
                mImageViewHeight = height;
            }

            @Override
            public void run() {
                Point[] aryPt = mappingPointsToImageView(mPoints, mImageViewWidth, mImageViewHeight);
                if (VERBOSE) Log.d(TAG, "removeContrains +++ " + mZoomRatio);

                mEngine.SelectionContrains(aryPt, mDeleteOperationType, mZoomRatio);
                if (VERBOSE) Log.d(TAG, "removeContrains ---");

                byte[] aryBgImage = mEngine.GetBgImageofRatioImage();
                byte[] aryImage = mEngine.GetMaskofScaleRatioImgae();
                if (mSaveMaskEnabled) {
                    byte[] binaryAryImage = mEngine.GetSelectionMaskofRatioImage();
                    Bitmap bitmap =  ImageUtil.createBitmap(binaryAryImage, mDisplayWidth, mDisplayHeight);
                    // keep the mask bitmap here under mSaveMaskKey
                    setMaskBitmap(mSaveMaskKey, bitmap);
                }
 
                fireonRemoveConstrainDone(aryBgImage, aryImage, mSaveMaskKey);
            }
        }

        /**
         * Composites the engine's current face mask over nothing new; it only reads the engine and
         * reports, without changing the selection.
         */
        private class GetFaceMaskImageRunnable implements Runnable {
            private CutAndPaste mEngine;

            public GetFaceMaskImageRunnable(CutAndPaste engine) {
                mEngine = engine;
            }

            @Override
            public void run() {
                onGetFaceMaskImageComplete(getFaceMaskCombinedImage(mEngine.GetBgImageofRatioImage(), mEngine.GetFaceMaskofScaleRatioImage()));
            }
        }
            
        /**
         * Reports the engine's current background and mask without changing the selection; init
         * uses it after a cached mask loads.
         */
        private class GetMaskImageRunnable implements Runnable{
            private CutAndPaste mEngine;

            public GetMaskImageRunnable(CutAndPaste engine) {
                mEngine = engine;
            }

            @Override
            public void run() {     
                byte[] aryBgImage = mEngine.GetBgImageofRatioImage();
                byte[] aryImage = mEngine.GetMaskofScaleRatioImgae();

                onGetMaskImageComplete(aryBgImage, aryImage, mSaveMaskKey);
            }
        }
        
        /**
         * Clears the selection on the worker thread, then reports either the face-mask composite
         * or a plain background bitmap at display size.
         */
        private class ResetImageRunnable implements Runnable{
            private CutAndPaste mEngine;
            private boolean mDoFaceDetection;

            public ResetImageRunnable(CutAndPaste engine, boolean doFaceDetection) {
                mEngine = engine;
                mDoFaceDetection = doFaceDetection;
            }

            @Override
            public void run() {     
                mEngine.ResetSelectionPart();
                if(mDoFaceDetection){
                    onResetImageCompleted(getFaceMaskCombinedImage(mEngine.GetBgImageofRatioImage(), mEngine.GetFaceMaskofScaleRatioImage()));
                }
                else{
                    onResetImageCompleted(ImageUtil.createBitmap(mEngine.GetBgImageofRatioImage(), mDisplayWidth, mDisplayHeight));

                }

            }
        }

        /**
         * Called with run() directly, not posted. A missing or empty path, or a file that fails to
         * decode, leaves the flag false and the engine untouched.
         */
        private class LoadCachedMaskImageRunnable implements Runnable{
            private boolean mIsCachedMaskExisting = false;
            private CutAndPaste mEngine;

            public LoadCachedMaskImageRunnable(CutAndPaste engine) {
                mEngine = engine;
            }

            @Override
            public void run() {
                if (mSaveMaskFilePath != null && mSaveMaskFilePath.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mSaveMaskFilePath);
                    if (bitmap != null) {
                        mIsCachedMaskExisting = true;
                        // The decoded bitmap is shared under mSaveMaskKey, and its bytes become
                        // the engine's selection mask at the bitmap's own size, which can differ
                        // from the display size.
                        setMaskBitmap(mSaveMaskKey, bitmap);
                        byte[] binaryImage = ImageUtil.getBytesFromBitmap(bitmap);
                        mEngine.SetSelectionMask(binaryImage, bitmap.getWidth(), bitmap.getHeight());
                    }
                }
            }

            public boolean isCachedMaskExisting() {
                return mIsCachedMaskExisting;
            }
        }
    }

    /**
     * Writes PNG; with a null file, bitmap or context it only logs. The result is only logged, so
     * callers cannot tell whether the write succeeded.
     */
    private static void saveBitmap(Context context, String file, Bitmap bitmap) {
        if (file != null && bitmap != null && context != null) {
            boolean bSuccess = ImageUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
            if (VERBOSE) Log.d(TAG, "Save bitmap file: " + file + " , success ? " + bSuccess);
        } else {
            if (VERBOSE) Log.d(TAG, "Save bitmap is null or Context is null or File path is null!!");
        }
    }


    /**
     * Both arrays are read at the current display size. Returns null when the mask array is null;
     * otherwise returns the two bitmaps combined by ImageUtil.mergeImages.
     */
    private Bitmap getFaceMaskCombinedImage(byte[] aryFormerImage, byte[] aryMaskImage){
        if (VERBOSE) Log.d(TAG, "getFaceMaskCombinedImage, aryBgImage: " + aryFormerImage + ", aryFaceMaskImage:" + aryMaskImage);
        Bitmap newBitmap = null;
        if(null != aryMaskImage){
            Bitmap bgBitmap = ImageUtil.createBitmap(aryFormerImage, mDisplayWidth, mDisplayHeight);
            Bitmap faceMaskBitmap = ImageUtil.createBitmap(aryMaskImage, mDisplayWidth, mDisplayHeight);
            newBitmap = ImageUtil.mergeImages(faceMaskBitmap, bgBitmap, 150); // alpha 150 of 255
        }
        return newBitmap;
    }

    /**
     * Starts closed. savingFinished opens it and it stays open, so current and later waitStatus
     * calls return at once.
     */
    public static class StatusChecker {
        ConditionVariable mStatus = new ConditionVariable(false);
        public void waitStatus() throws InterruptedException {
            // wait at most 60 seconds
            boolean result = mStatus.block(60 * 1000);
            // block returns false on timeout, and the method then just logs and returns, so
            // callers cannot tell a timeout from completion.
            if (result == false) {
                Log.w(TAG, "status checker timeout");
            }
        }
        public void savingFinished() {
            mStatus.open();
        }
    }

    /**
     * Returns null when no status was registered for the key or it was removed. Entries stay until
     * removeSavingCutImageStatus is called.
     */
    public static StatusChecker getSavingCutImageStatus(String cacheKey) {
        if (!sSaveStatusMap.isEmpty()) {
            StatusChecker checker = sSaveStatusMap.get(cacheKey);
            if (checker != null) {
                return checker;
            }
        }
        return null;
    }

    public static void removeSavingCutImageStatus(String cacheKey) {
        if (!sSaveStatusMap.isEmpty()) {
            sSaveStatusMap.remove(cacheKey);
        }
    }

    /**
     * Replaces any bitmap already stored under the same key, under the class lock shared with
     * getMaskBitmap and removeMaskBitmap.
     */
    public static synchronized void setMaskBitmap(String key, Bitmap bitmap) {
        if (sMaskBitmapMap == null) {
            sMaskBitmapMap = new HashMap<String, Bitmap>();
        }
        sMaskBitmapMap.put(key, bitmap);
        Log.d(TAG, "set sMaskBitmap size: " + sMaskBitmapMap.size());
    }

    /**
     * One-shot read: the entry is removed as it is returned, so a second call with the same key
     * gives null until a new mask is stored. The nested call re-enters the same class lock.
     */
    public static synchronized Bitmap getMaskBitmap(String key) {
        if (sMaskBitmapMap == null) return null;

        Bitmap b = sMaskBitmapMap.get(key);

        // clear the one which the key is
        removeMaskBitmap(key);

        return b;
    }

    /**
     * Does nothing before the first setMaskBitmap has created the map.
     */
    public static synchronized void removeMaskBitmap(String key) {
        // clear old maskBitmap
        if (sMaskBitmapMap != null) {
            sMaskBitmapMap.remove(key);
            Log.d(TAG, "remove sMaskBitmap size: " + sMaskBitmapMap.size());
        }
    }

}
