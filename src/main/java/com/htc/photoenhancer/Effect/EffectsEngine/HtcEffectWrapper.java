/*
 * Runs one HtcEffect on its own HandlerThread, so preparing, transforming and releasing the effect
 * all happen on that thread. prepare starts the thread and posts the effect's creation. transform
 * posts the work and blocks the caller on a ConditionVariable until it ends. release posts
 * cleanup, quits the looper safely and joins the thread. The looper runs posts in order, so a
 * transform posted after prepare runs after the effect is prepared.
 */
package com.htc.photoenhancer.Effect.EffectsEngine;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.htc.photoenhancer.vh.htcvheffects.HtcEffect;
import com.htc.htcvheffects.formats.ColorFormat;

import java.nio.ByteBuffer;

public class HtcEffectWrapper extends EffectWrapper {
    /**
     * Non-null from prepare until release; transform returns false while it is null.
     */
    private HandlerThread mEffectThread = null;
    private Handler mEffectHandler = null;
    /**
     * Touched only on the handler thread; null if preparation failed, and transform then reports
     * false.
     */
    private HtcEffect mHtcEffect = null;
    private ConditionVariable mConditionVariable = null;

    public HtcEffectWrapper(Context context) throws Exception{
        super(context);
        // Set after the super constructor, so the setup hooks cannot see the type.
        mType = EffectEngine.EffectType.HtcEffect;
    }

    @Override
    public void setupInitTask() {
        mInitTask = new initEffectTask() {
            @Override
            public void run() throws Exception {
                Log.d("HtcEffectWrapper", "run initTask");
                // prepare only posts the work and never throws, so initEffectEngine marks the
                // wrapper initialized even if HtcEffect.prepare later fails on the handler thread.
                prepare(mContext);
            }
        };
    }

    @Override
    public void setupReleaseTask() {
        mReleaseTask = new releseEffectTask() {
            @Override
            public void run() {
                Log.d("HtcEffectWrapper", "run releaseTask");
                release();
            }
        };
    }

    synchronized public void prepare(final Context context) {
        Log.d("HtcEffectWrapper", "[prepare]");
        if (mConditionVariable == null) {
            mConditionVariable = new ConditionVariable();
        }

        // While the thread is alive, repeated prepare calls do nothing.
        if (mEffectThread == null) {
            mEffectThread = new HandlerThread("HtcEffect Handler Thread");
            mEffectThread.start();
            //do init in processing thread
            mEffectHandler = new Handler(mEffectThread.getLooper());
            mEffectHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("HtcEffectWrapper", "  [prepare] Run");
                    mHtcEffect = new HtcEffect(context);
                    try {
                        mHtcEffect.prepare();
                    } catch (Exception e) {
                        mHtcEffect = null;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    synchronized public void release() {
        Log.d("HtcEffectWrapper", "[release]");
        if (mEffectHandler != null && mEffectThread != null) {
            // The cleanup is posted before quitSafely, which still runs messages already due, so
            // the effect is released before the looper stops.
            mEffectHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("HtcEffectWrapper", "[release] No one is usning. Release HtcEffect");
                    if (mHtcEffect != null) {
                        mHtcEffect.release();
                        mHtcEffect = null;
                    }
                }
            });
            mEffectThread.quitSafely();
            try {
                // Joining makes release return only after the handler thread has freed the effect.
                mEffectThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            // Clearing both fields lets a later prepare start a new thread.
            mEffectThread = null;
            mEffectHandler = null;
        }
    }

    synchronized public boolean transform(final ByteBuffer image, final ByteBuffer resultImage,
                                          final int nWidth, final int nHeight, final ColorFormat colorFormat) {
        boolean isTransformSuccess = false;
        Log.d("HtcEffectWrapper", "[transform]");
        // Without a prepared thread, nothing is posted and the result is false.
        if (mEffectHandler != null && mEffectThread != null) {
            HtcEffectTransformRunnable htcEffectTransformRunnable = new HtcEffectTransformRunnable(image, resultImage,
                                                                                        nWidth, nHeight, colorFormat);
            mEffectHandler.removeCallbacks(null);
            mEffectHandler.post(htcEffectTransformRunnable);
            if (mConditionVariable != null) {
                //wait here, if it is processing
                Log.d("HtcEffectWrapper", "[transform] sConditionVariable.block()");
                // block(3000) returns on open or after a timeout, so the flag is checked again
                // each time. A seven-second transform takes three block calls.
                while (htcEffectTransformRunnable.isProcessing()) {
                    Log.d("HtcEffectWrapper", "[transform] Wait for processing");
                    mConditionVariable.block(3000);
                }
                // Resets the condition so the next transform's block waits instead of returning at
                // once because of this open.
                mConditionVariable.close();
            }
            isTransformSuccess = htcEffectTransformRunnable.isTransformSuccess();
        }
        return isTransformSuccess;
    }

    private class HtcEffectTransformRunnable implements Runnable {
        private boolean mmIsSuccess = false;
        /**
         * Starts as true, so transform waits even before the handler has begun running this task.
         */
        private boolean mmIsProcessing = true;
        private ByteBuffer mmInputByteBuffer;
        private ByteBuffer mmOutputByteBuffer;
        private int mmWidth, mmHight;
        private ColorFormat mmColorFormat;

        private HtcEffectTransformRunnable(final ByteBuffer image, final ByteBuffer resultImage,
                                          final int nWidth, final int nHeight, final ColorFormat colorFormat) {
            mmInputByteBuffer = image;
            mmOutputByteBuffer = resultImage;
            mmWidth = nWidth;
            mmHight = nHeight;
            mmColorFormat = colorFormat;
        }

        @Override
        public void run() {
            Log.d("HtcEffectWrapper", "[HtcEffectTransformRunnable]");
            mmIsProcessing = true;
            mmIsSuccess = false;
            // With no effect (preparation failed or already released), the task ends at once with
            // success false.
            if (mHtcEffect != null) {
                try {
                    mHtcEffect.setColor(mmColorFormat);
                    mHtcEffect.transform(mmInputByteBuffer, mmOutputByteBuffer, mmWidth, mmHight);
                    Log.d("HtcEffectWrapper", "Transform success, mmColorFormat: " +
                            mmColorFormat.getColorType());
                    mmIsSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared before open, so the woken caller's loop sees the work as finished.
            mmIsProcessing = false;
            Log.d("HtcEffectWrapper", "[HtcEffectTransformRunnable] prcoessing done");
            if (mConditionVariable != null) {
                Log.d("HtcEffectWrapper", " [HtcEffectTransformRunnable] sConditionVariable.open()");
                mConditionVariable.open();
            }
        }
        public boolean isProcessing() {
            return mmIsProcessing;
        }

        public boolean isTransformSuccess() {
            return mmIsSuccess;
        }
    }
}
