/*
 * Runs one worker thread that drains a queue of frame tasks, applies a color effect from a shared
 * engine pool to each frame's bitmap, caches the results as temp files and reports back through
 * each task's Handler. The three add methods build a FrameHolder, drop any queued holder for the
 * same frame index and color type, and append the new one; run pops holders from the front of the
 * list. The list's lock guards the queue, while the thread's own monitor carries wait and notify,
 * so an add followed by a notify wakes a waiting worker. terminateThread ends the loop once the
 * current task is done.
 */
package com.htc.photoenhancer.gif.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.photoenhancer.Effect.EffectsEngine.EffectEngine;
import com.htc.photoenhancer.Effect.EffectsEngine.EffectEnginePool;
import com.htc.photoenhancer.Effect.EffectsEngine.HtcEffectWrapper;
import com.htc.photoenhancer.gif.effect.BufferController;
import com.htc.htcvheffects.formats.ColorFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FrameApplyHtcEffectThread extends Thread {

    /**
     * Carries one queued task: the frame, the Handler that gets the reply, the size and color type
     * to render, and the fields the reply uses. Task ID 0, 1 or 2 picks the reply; mIndex is read
     * only for ID 0, while mProcessIndex and mFrameCount are read for IDs 1 and 2.
     */
    public class FrameHolder {
        private Frame mFrame = null;
        private Handler mHandler = null;
        /**
         * Stays -1 until set; run turns any value of 0 or below into 0 before use.
         */
        private int mColorType = -1;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mTaskID = -1;
        private int mFrameCount = 0;
        private String mFilePath = "";
        private int mIndex = -1;
        private int mProcessIndex = 0;

        public FrameHolder(Frame frame) {
            mFrame = frame;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        public void setColorType(int colorType) {
            mColorType = colorType;
        }

        public void setWidth(int nWidth) {
            mWidth = nWidth;
        }

        public void setHeight(int nHeight) {
            mHeight = nHeight;
        }

        public void setTaskID(int nID) {
            mTaskID = nID;
        }

        public void setFrameCount(int nCount) {
            mFrameCount = nCount;
        }

        public void setIndex(int nIndex) {
            mIndex = nIndex;
        }

        public void setProcessIndex(int nIndex) {
            mProcessIndex = nIndex;
        }

        public Frame getFrame() {
            return mFrame;
        }

        public Handler getHandler() {
            return mHandler;
        }

        public int getColorType() {
            return mColorType;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getTaskID() {
            return mTaskID;
        }

        public int getFrameCount() {
            return mFrameCount;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getProcessIndex() {
            return mProcessIndex;
        }
    }

    private static String TAG = FrameApplyHtcEffectThread.class.getSimpleName();
    /**
     * Pending tasks in arrival order, oldest at index 0; every read and write of it holds this
     * list's lock.
     */
    private ArrayList<FrameHolder> mFrameHolderInterface = new ArrayList<FrameHolder>();
    /**
     * Set by terminateThread; run checks it before each task and again just before waiting.
     */
    private boolean bIsEndThread = false;
    private Context mContext = null;

    public FrameApplyHtcEffectThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {

        Log.d(TAG, "Prepare to get HtcEffect() from Engine pool");
        // The pool reference is taken once for the thread's whole life and given back in the
        // finally, however the loop ends.
        EffectEnginePool tEffectEnginePoolInstance = EffectEnginePool.getInstance(mContext);
        tEffectEnginePoolInstance.acquireReference();
        try {
            while (!bIsEndThread) {
                try {
                FrameHolder mFrameHolder = null;

                synchronized (mFrameHolderInterface) {
                    // get one frame interface to do the work
                    if (mFrameHolderInterface.size() > 0) {
                        // Taking from index 0 makes the queue first in, first out.
                        mFrameHolder = mFrameHolderInterface.get(0);
                        mFrameHolderInterface.remove(0);
                    }
                }

                if (mFrameHolder != null) {
                    // Obtained with the task's Handler as its target, so sendMessage below
                    // delivers it there.
                    Message msg = Message.obtain(mFrameHolder.getHandler());

                    Frame frame = mFrameHolder.getFrame();
                    if (mFrameHolder.getFrame().getType() == FrameConstant.FrameType.FRAME_TYPE_BURST) {
                        frame = (BurstFrame) frame;
                    } else if (mFrameHolder.getFrame().getType() == FrameConstant.FrameType.FRAME_TYPE_ZOE) {
                        frame = (NewZoeFrame) frame;
                    }

                    // check color type
                    if (mFrameHolder.getColorType() <= 0) {
                        // A color type of 0 or below becomes 0, and a color type of 0 never takes
                        // the effect branch below.
                        Log.d(TAG, "colorType <= 0, set to 0");
                        mFrameHolder.setColorType(0);
                    }

                    Bitmap tmpBitmap = null;
                    LOGD("task +++ ");
                    // The "_256" cache name comes from the requested width, height and color type;
                    // when readBitmapFromTempFile finds it, no effect work is done.
                    String strTempFile = frame.getTempFileName(mFrameHolder.getWidth(), mFrameHolder.getHeight(), mFrameHolder.getColorType()) + "_256";

                    /**
                     * try to find 256 temp bitmap file
                     */
                    Bitmap bmpFromFile = frame.readBitmapFromTempFile(strTempFile, mFrameHolder.getWidth(), mFrameHolder.getHeight());
                    // The effect runs only when the cache file was not found and the color type is
                    // not 0; with color type 0 the task goes straight to the reply further down
                    // even when no file exists, and that path logs that the file exists either
                    // way.
                    if (bmpFromFile == null && mFrameHolder.getColorType() != 0) {

                        /**
                         * load the original bitmap and apply effect
                         */
                        String strDestTempFile = null;
                        Bitmap originalBitmap = null;

                        // Name of the full effect result, without the "_256" suffix; it is written
                        // first below.
                        strDestTempFile = frame.getTempFileName(mFrameHolder.getWidth(), mFrameHolder.getHeight(), mFrameHolder.getColorType());

                        originalBitmap = frame.getBitmapFromOriginalFile(mFrameHolder.getWidth(), mFrameHolder.getHeight());

                        BufferController bufferController = new BufferController();
                        // Borrowed from the pool for this one frame; the finally frees the buffers
                        // and returns it even when transform throws.
                        HtcEffectWrapper effect = (HtcEffectWrapper) tEffectEnginePoolInstance.getEffectWrapper(EffectEngine.EffectType.HtcEffect);

                        try {
                            bufferController.setInputByteBuffer(originalBitmap);

                            ColorFormat colorFormat = new ColorFormat();
                            colorFormat.setColorType(mFrameHolder.getColorType());

                            // Given the input and output buffers plus the original bitmap's own
                            // width and height, not the requested size.
                            effect.transform(bufferController.getInputByteBuffer(), bufferController.getOutputByteBuffer(), originalBitmap.getWidth(), originalBitmap.getHeight(), colorFormat);

                            // switchBuffer sits between transform and the read below because the
                            // result bitmap is taken from the input side afterwards.
                            bufferController.switchBuffer();

                            tmpBitmap = bufferController.getBitmapFromInputByteBuffer();

                        } catch (Exception e) {
                            // On failure tmpBitmap stays null, so no file is written, yet the
                            // reply below is still sent.
                            Log.d(TAG, "VHEffect: applyeffect crash");
                            e.printStackTrace();
                        } finally {
                            bufferController.release();
                            tEffectEnginePoolInstance.putBack(effect);
                        }

                        // Both cache files are written only when the effect produced a bitmap.
                        if (tmpBitmap != null) {
                        if (frame.writeBitmap2TempFile(tmpBitmap, strDestTempFile)) {
                            LOGD("writeBitmap2TempFile success:" + strDestTempFile);
                        } else {
                            LOGD("writeBitmap2TempFile failed:" + strDestTempFile);
                        }

                        // get256ImgArray packs the result, and its bytes are copied into
                        // originalBitmap's pixels; that bitmap then serves as the image written
                        // under the "_256" name.
                        byte[] img256 = frame.get256ImgArray(tmpBitmap);
                        ByteBuffer buffer = ByteBuffer.wrap(img256);
                        originalBitmap.copyPixelsFromBuffer(buffer);

                        strDestTempFile = frame.getTempFileName(originalBitmap.getWidth(), originalBitmap.getHeight(), mFrameHolder.getColorType()) + "_256";
                        if (frame.writeBitmap2TempFile(originalBitmap, strDestTempFile)) {
                            LOGD("write256Bitmap2TempFile success:" + strDestTempFile);
                        } else {
                            LOGD("write256Bitmap2TempFile failed:" + strDestTempFile);
                        }
                        }

                        // Reply rules, the same as for a cached frame below: ID 0 sends what 2
                        // with the gallery index in arg1; ID 1 sends what 2 with processIndex in
                        // arg1, the frame count in arg2 and the holder in obj; ID 2 sets what 3
                        // only for the last frame.
                        switch (mFrameHolder.getTaskID()) {
                            case 0:
                                Log.d(TAG, "send message MSG_GET_GALLERY_THUMBNAIL");
                                msg.what = 2;
                                msg.arg1 = mFrameHolder.getIndex();
                                break;
                            case 1:
                                Log.d(TAG, "send message MSG_GET_EFFECT_BITMAP");
                                msg.what = 2;
                                msg.arg1 = mFrameHolder.getProcessIndex();
                                msg.arg2 = mFrameHolder.getFrameCount();
                                msg.obj = mFrameHolder;
                                break;
                            case 2: {
                                // Example: with a frame count of 5, only the task whose
                                // processIndex is 4 sets what to 3.
                                if (mFrameHolder.getProcessIndex() == (mFrameHolder.getFrameCount() - 1)) {
                                    Log.d(TAG, "send message MSG_GENERATE_SAVED_BITMAP_COMPLETED");
                                    msg.what = 3;
                                }
                                break;
                            }
                        }
                        // Save tasks (ID 2) send nothing until the last frame, so the handler gets
                        // one completion message for the whole run.
                        if (mFrameHolder.getTaskID() != 2)
                            mFrameHolder.getHandler().sendMessage(msg);
                        else {
                            LOGD("mFrameHolder.getProcessIndex(): " + mFrameHolder.getProcessIndex());
                            if (mFrameHolder.getProcessIndex() == (mFrameHolder.getFrameCount() - 1))
                                mFrameHolder.getHandler().sendMessage(msg);
                        }
                        LOGD("task --- ");
                        // Skips the cached-file reply below so the reply is not sent a second
                        // time.
                        continue;
                    }

                    Log.d(TAG, "temp bitmap is existed: " + strTempFile);

                    // Same reply rules as above, for a frame whose "_256" file was found or whose
                    // color type is 0.
                    switch (mFrameHolder.getTaskID()) {
                        case 0:
                            Log.d(TAG, "send message MSG_GET_GALLERY_THUMBNAIL");
                            msg.what = 2;
                            msg.arg1 = mFrameHolder.getIndex();
                            break;
                        case 1:
                            Log.d(TAG, "send message MSG_GET_EFFECT_BITMAP");
                            msg.what = 2;
                            msg.arg1 = mFrameHolder.getProcessIndex();
                            msg.arg2 = mFrameHolder.getFrameCount();
                            msg.obj = mFrameHolder;
                            break;
                        case 2: {
                            if (mFrameHolder.getProcessIndex() == (mFrameHolder.getFrameCount() - 1)) {
                                Log.d(TAG, "send message MSG_GENERATE_SAVED_BITMAP_COMPLETED");
                                msg.what = 3;
                            }
                            break;
                        }
                    }
                    if (mFrameHolder.getTaskID() != 2)
                        mFrameHolder.getHandler().sendMessage(msg);
                    else {
                        LOGD("mFrameHolder.getProcessIndex(): " + mFrameHolder.getProcessIndex());
                        if (mFrameHolder.getProcessIndex() == (mFrameHolder.getFrameCount() - 1))
                            mFrameHolder.getHandler().sendMessage(msg);
                    }
                    LOGD("task --- ");
                } else {
                    // The queue is empty, so the end flag and the queue are checked again under
                    // this monitor before sleeping. Because the monitor is held from the check
                    // until wait releases it, an add that lands after the check can only notify
                    // once the worker is waiting, and the wake-up is not lost.
                    synchronized (this) {
                        try {
                            if (bIsEndThread)
                                break;
                            synchronized (mFrameHolderInterface) {
                                if (mFrameHolderInterface.size() > 0)
                                    continue;
                            }
                            Log.d(TAG, "wait for new task...");
                            // Woken by addGenerateEffectBitmapTask,
                            // addGenerateGalleryThumbnailTask, triggerThread or terminateThread.
                            this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is only logged; the loop goes on and checks the end
                            // flag again.
                            e.printStackTrace();
                        }
                    }
                }
                } catch (Exception e) {
                    // A failed task is skipped and the loop goes on with the next one.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // An exception outside a task ends the loop and the thread. The finally still releases the pool.
            e.printStackTrace();
        } finally {
            Log.d(TAG, "effect.release()");
            // Balances acquireReference at the start of run, then releases the pool.
            tEffectEnginePoolInstance.releaseReference();
            tEffectEnginePoolInstance.releasePool();
        }
    }

    /**
     * Queues a save task (ID 2) for one frame of a run of nFrameCount frames. Unlike the other add
     * methods it does not notify, so a waiting worker picks the task up only after triggerThread
     * or another notifying call wakes it. The completion message goes out only when processIndex
     * equals nFrameCount - 1.
     */
    public void addGenerateSavedBitmapTask(Frame frame, Handler handler, int colorType, int nWidth, int nHeight, int nFrameCount, int processIndex) {
        LOGD("addGenerateSavedBitmapTask: frame#" + frame.getIndex());
        synchronized (mFrameHolderInterface) {
            FrameHolder frameHolder = new FrameHolder(frame);
            frameHolder.setHandler(handler);
            frameHolder.setColorType(colorType);
            frameHolder.setWidth(nWidth);
            frameHolder.setHeight(nHeight);
            frameHolder.setTaskID(2);
            frameHolder.setFrameCount(nFrameCount);
            frameHolder.setProcessIndex(processIndex);

            // Removes every queued holder for the same frame index and color type, whatever its
            // task ID, so only the newest request runs. The post-decrement keeps the index on the
            // element that shifted into the removed slot: for [f1/c0, f1/c0, f2/c0] and a new
            // f1/c0, both f1 entries go and f2 stays.
            int nFoundIndex = 0;
            while (nFoundIndex < mFrameHolderInterface.size()) {
                if (mFrameHolderInterface.get(nFoundIndex).getFrame().getIndex() == frame.getIndex()
                        && mFrameHolderInterface.get(nFoundIndex).getColorType() == colorType) {
                    mFrameHolderInterface.remove(nFoundIndex--);
                }

                nFoundIndex++;
            }

            mFrameHolderInterface.add(frameHolder);
        }
    }

    /**
     * Queues an effect-bitmap task (ID 1) and wakes the worker; the reply carries processIndex,
     * the frame count and the holder itself.
     */
    public void addGenerateEffectBitmapTask(Frame frame, Handler handler, int colorType, int nWidth, int nHeight, int nFrameCount, int processIndex) {
        Log.d(TAG, "addGenerateEffectBitmapTask: frame# " + frame.getIndex() + ", colorType: " + colorType);
        synchronized (mFrameHolderInterface) {
            FrameHolder frameHolder = new FrameHolder(frame);
            frameHolder.setHandler(handler);
            frameHolder.setColorType(colorType);
            frameHolder.setWidth(nWidth);
            frameHolder.setHeight(nHeight);
            frameHolder.setTaskID(1);
            frameHolder.setFrameCount(nFrameCount);
            frameHolder.setProcessIndex(processIndex);

            int nFoundIndex = 0;
            while (nFoundIndex < mFrameHolderInterface.size()) {
                if (mFrameHolderInterface.get(nFoundIndex).getFrame().getIndex() == frame.getIndex()
                        && mFrameHolderInterface.get(nFoundIndex).getColorType() == colorType) {
                    mFrameHolderInterface.remove(nFoundIndex--);
                }

                nFoundIndex++;
            }

            mFrameHolderInterface.add(frameHolder);
        }
        // The notify runs after the list lock is released and under this monitor, as wait and
        // notify require.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Queues a thumbnail task (ID 0). The reply carries nIndex in arg1.
     */
    public void addGenerateGalleryThumbnailTask(Frame frame, Handler handler, int colorType, int nWidth, int nHeight, int nIndex) {
        LOGD("addGenerateGalleryThumbnailTask: frame#" + frame.getIndex());
        synchronized (mFrameHolderInterface) {
            FrameHolder frameHolder = new FrameHolder(frame);
            frameHolder.setHandler(handler);
            frameHolder.setColorType(colorType);
            frameHolder.setWidth(nWidth);
            frameHolder.setHeight(nHeight);
            frameHolder.setTaskID(0);
            frameHolder.setIndex(nIndex);

            // Same replacement of queued holders for this frame and color type as in
            // addGenerateSavedBitmapTask.
            int nFoundIndex = 0;
            while (nFoundIndex < mFrameHolderInterface.size()) {
                if (mFrameHolderInterface.get(nFoundIndex).getFrame().getIndex() == frame.getIndex()
                        && mFrameHolderInterface.get(nFoundIndex).getColorType() == colorType) {
                    mFrameHolderInterface.remove(nFoundIndex--);
                }

                nFoundIndex++;
            }

            mFrameHolderInterface.add(frameHolder);
        }
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Wakes the worker without queueing anything, as tasks from addGenerateSavedBitmapTask need.
     */
    public void triggerThread() {
        Log.d(TAG, "triggerThread");
        synchronized (this) {
            this.notify();
        }
    }

    public void terminateThread() {
        Log.d(TAG, "terminateThread");
        // The flag is set before the notify so the woken worker sees it at its next check; a task
        // already running still finishes and sends its reply first.
        bIsEndThread = true;
        synchronized (this) {
            this.notify();
        }
    }

    private void LOGD(String log) {
        Log.d(TAG, log);
    }
}
