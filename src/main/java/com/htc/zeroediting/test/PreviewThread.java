/*
 * Runs preview start work on a dedicated looper thread and keeps the preview state on the main
 * thread. The constructor fills a pool of 16 OverlayData objects and starts the thread. run()
 * prepares a looper, creates mThreadHandler and drains mQueue. startPreviewPlayback queues one
 * Runnable that starts the player's preview on the activity's SurfaceTexture and then posts the
 * new state back to the main looper. Stop and pause requests switch on mPreviewState, and quit()
 * ends the looper and joins the thread.
 */
package com.htc.zeroediting.test;

import static com.htc.zeroediting.test.SurfaceTextureDemoActivity.TAG;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.android.media.videoeditor.VideoEditor.OverlayData;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/* package */
class PreviewThread extends Thread {

    /**
     * This is volatile because run() assigns it on this thread, while startPreviewPlayback and
     * quit read it from other threads. It stays null until run() has created it.
     */
    private volatile Handler mThreadHandler;

    private final int PREVIEW_STATE_STOPPED                 = 0;
    private final int PREVIEW_STATE_STARTING                = 1;
    private final int PREVIEW_STATE_STARTED                 = 2;
    private final int PREVIEW_STATE_STOPPING                = 3;
    private final int PREVIEW_STATE_PAUSING                 = 4;
    private final int PREVIEW_STATE_PAUSED                 = 5;    
    /**
     * Holds one of the PREVIEW_STATE values. Work running on this thread never writes it directly;
     * it posts the change to mMainHandler instead.
     */
    int mPreviewState;

    /**
     * Pool of OverlayData objects, filled with OVERLAY_DATA_COUNT entries in the constructor.
     */
    private final Queue mOverlayDataQueue;

    private final int OVERLAY_DATA_COUNT = 16;
    /**
     * Work waiting for this thread. startPreviewPlayback clears it and then adds one start
     * Runnable, and mProcessQueueRunnable drains it.
     */
    final Queue mQueue;

    /**
     * Bound to the main looper, so state changes made from this thread's work are applied on the
     * main thread.
     */
    final Handler mMainHandler;

    final SurfaceTextureDemoActivity activity;

    public PreviewThread(SurfaceTextureDemoActivity arg, SurfaceHolder holder) {
        super();
        activity = arg;
        mMainHandler = new Handler(Looper.getMainLooper());
        mQueue = new LinkedBlockingQueue();
        // The holder is written into the activity's field rather than kept here.
        activity.mSurfaceHolder = holder;

        mPreviewState = PREVIEW_STATE_STOPPED;

        mOverlayDataQueue = new LinkedBlockingQueue();
        for (int i = 0; i < OVERLAY_DATA_COUNT; ++i) {
            mOverlayDataQueue.add(new OverlayData());
        }
        // The thread starts before the constructor returns, so mThreadHandler may still be null
        // when the caller continues.
        start();
    }

    final void startPreviewPlayback() {
        // Only STOPPED or PAUSED accept a start; any other state just logs. Clearing first leaves
        // exactly one start Runnable queued.
        if (mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED) {
            mQueue.clear();
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no SurfaceTexture nothing is started, and the STARTED state is
                        // still posted below.
                        if (activity.mSurfaceTexture != null) {
                            activity.mSurfaceTexture.setDefaultBufferSize(1024, 768);
                            // makeCurrentThread is called on the preview thread just before
                            // startPreview, so both calls run on the same thread.
                            activity.mPlayer.makeCurrentThread();
                            activity.mPlayer.startPreview(activity.mSurfaceTexture, 0, null);
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPreviewState = PREVIEW_STATE_STARTED;
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "Cannot start preview: " + e);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the state goes back to STOPPED, so a later start
                                // request is accepted, before previewStopped(true) is reported.
                                mPreviewState = PREVIEW_STATE_STOPPED;
                                previewStopped(true);
                            }
                        });
                    }
                }
            });

        // If run() has not created the handler yet, the queued Runnable is picked up by the first
        // drain that run() posts.
        if (mThreadHandler != null) {
            mThreadHandler.post(mProcessQueueRunnable);
        }
        } else {
            Log.d(TAG, "Preview did not start: " + mPreviewState);
        }
    }

    void stopPreviewPlayback() {
        switch (mPreviewState) {
            case PREVIEW_STATE_STOPPED:
                Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPED");
                break;

            case PREVIEW_STATE_STOPPING:
                Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPING");
                break;
            case PREVIEW_STATE_PAUSED:
                Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_PAUSED");
                previewStopped(false);
                break;
            case PREVIEW_STATE_STARTING:
                Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTING now"
                        + " PREVIEW_STATE_STOPPING");
                mPreviewState = PREVIEW_STATE_STOPPING;
                // A stop during STARTING waits for the start to finish. The state is checked on
                // the main looper after 50 ms, then every 100 ms, for example at 50, 150 and 250
                // ms, until it is no longer STOPPING.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (mPreviewState == PREVIEW_STATE_STARTED) {
                            Log.d(TAG, "stopPreviewPlayback: Now PREVIEW_STATE_STARTED");
                            previewStopped(false);
                        } else if (mPreviewState == PREVIEW_STATE_STOPPING) {
                            mMainHandler.postDelayed(this, 100);
                            Log.d(TAG, "stopPreviewPlayback: Waiting for PREVIEW_STATE_STARTED");
                        } else {
                            Log.d(TAG, "stopPreviewPlayback: PREVIEW_STATE_STOPPED while waiting");
                        }
                    }
                };
                mMainHandler.postDelayed(r, 50);
                break;

            case PREVIEW_STATE_STARTED:
                Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTED");
                previewStopped(false);
                break;

            default:
                // Any other value throws, including PAUSING, which has no case in this switch.
                throw new IllegalArgumentException("stopPreviewPlayback state: " + mPreviewState);
        }
    }

    /**
     * Only STARTED moves straight to PAUSED. STOPPED, STOPPING and PAUSED just log, and PAUSING
     * falls to the default and throws.
     */
    private void pausePreviewPlayback() {
        switch (mPreviewState) {
            case PREVIEW_STATE_STOPPED:
                Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPED");
                break;

            case PREVIEW_STATE_STOPPING:
                Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPING");
                break;
            case PREVIEW_STATE_PAUSED:
                Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_PAUSED");
                break;
            case PREVIEW_STATE_STARTING:
                Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTING now "
                        + "PREVIEW_STATE_STOPPING");
                // Moves to PAUSING and checks the state again on the main looper after 50 ms.
                mPreviewState = PREVIEW_STATE_PAUSING;
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (mPreviewState == PREVIEW_STATE_STARTED) {
                            Log.d(TAG, "stopPreviewPlayback: Now PREVIEW_STATE_STARTED");
                            previewStopped(false);
                        } else if (mPreviewState == PREVIEW_STATE_STOPPING) {
                            mMainHandler.postDelayed(this, 100);
                            Log.d(TAG, "stopPreviewPlayback: Waiting for PREVIEW_STATE_STARTED");
                        } else {
                            Log.d(TAG, "stopPreviewPlayback: PREVIEW_STATE_STOPPED while waiting");
                        }
                    }
                };
                mMainHandler.postDelayed(r, 50);
                break;

            case PREVIEW_STATE_STARTED:
                Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTED");
                previewPaused(false);
                break;

            default:
                throw new IllegalArgumentException("pausePreviewPlayback state: " + mPreviewState);
        }
    }

    /**
     * Setting STOPPED lets startPreviewPlayback accept the next start request.
     */
    final void previewStopped(boolean error) {
        Log.d(TAG, "previewStopped");
        mPreviewState = PREVIEW_STATE_STOPPED;
    }

    /**
     * PAUSED is also a state from which startPreviewPlayback accepts a start.
     */
    private void previewPaused(boolean error) {
        Log.d(TAG, "previewPaused");
        mPreviewState = PREVIEW_STATE_PAUSED;
    }


    /**
     * Runs every queued Runnable in order until poll returns null. Because it is posted to
     * mThreadHandler, the queued work runs on this thread.
     */
    private final Runnable mProcessQueueRunnable = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                final Runnable r = (Runnable) mQueue.poll();
                if (r == null) {
                    break;
                }
                r.run();
            }
        }
    };

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);

        // Looper.prepare must come before new Handler(), which binds to this thread's looper.
        Looper.prepare();

        mThreadHandler = new Handler();
        // This first drain runs anything queued before mThreadHandler existed.
        mThreadHandler.post(mProcessQueueRunnable);

        // Blocks, processing posted Runnables, until quit() stops the looper.
        Looper.loop();
    }

    /**
     * Stops the looper and waits for the thread to end, ignoring an interrupt during the join. If
     * run() has not yet set mThreadHandler, only the queue is cleared.
     */
    public void quit() {
        if (mThreadHandler != null) {
            mThreadHandler.getLooper().quit();
            try {
                mThreadHandler.getLooper().getThread().join();
            } catch (InterruptedException e) {
            }
        }

        mQueue.clear();
      
    }
}
