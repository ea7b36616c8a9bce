/*
 * Shows a full-screen preview of the first video highlight collection, drawn into a SurfaceTexture
 * supplied by a GL-backed view. Playback needs two events that can arrive in either order: the
 * player's onLoad callback, which sets mProjectLoaded, and onSurfaceTextureAvailable, which sets
 * mHaveSurfaceTexture. Whichever arrives second triggers startPreviewThread, and
 * mWaitSurfaceTextureToPlay records that the load came first. PreviewThread runs a Looper thread
 * that drains a queue of Runnables, so the player's startPreview runs off the main thread, while
 * preview-state changes are posted back through a main-looper Handler. onPause stops the player
 * and the preview state, and onDestroy ends the thread and deinitialises the player.
 */
package com.htc.zeroediting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.media.videoeditor.VideoEditor;
import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.zeroediting.gl.BasicGLSurfaceView;
import com.htc.zeroediting.widgets.PreviewSurfaceView;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SurfaceTextureDemoActivity extends VideoHighlightBaseActivity implements SurfaceHolder.Callback,
    TextureView.SurfaceTextureListener {
    static final String TAG = SurfaceTextureDemoActivity.class.getName();
    protected static final Logger LOG = Logger.getLogger(SurfaceTextureDemoActivity.class.getName());
    
    ZeroEditingPreviewPlayerInterfaceV2 mPlayer = null;
    private BasicGLSurfaceView mTextureView = null;
    boolean mHaveSurfaceTexture = false;
    final AtomicBoolean mWaitSurfaceTextureToPlay = new AtomicBoolean(false);
    SurfaceTexture mSurfaceTexture;
    boolean mProjectLoaded;
    
    /* Preview */
    private PreviewThread mPreviewThread;
    private PreviewSurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;

    /**
     * Builds the GL view, makes the window full screen, registers for surface texture callbacks
     * and prepares the player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        mTextureView = new BasicGLSurfaceView(this);
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(mTextureView);

        // The renderer reports its SurfaceTexture through this listener; that texture is the one
        // later passed to startPreview.
        mTextureView.getRenderer().setSurfaceTextureListener(this);
        mPlayer = getPlayer(this);
        try {
            mPlayer.init(this);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            LOG.log(Level.SEVERE, null, e);
        }
        mPlayer.setDuration(10);
    }

    /**
     * Creates and initialises the player lazily; once mPlayer is set, later calls return the same
     * instance without calling init again.
     */
    public ZeroEditingPreviewPlayerInterfaceV2 getPlayer(Context activity) {
        if (mPlayer == null) {
            mPlayer = new ZeroEditingPreviewPlayerImpl();
            mPlayer.init(activity);
        }
        return mPlayer;
    }
   
    /**
     * Installs the player listener and requests a load on every resume, so each resume repeats the
     * wait for both the load and the surface.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Cleared so playback waits for a new onSurfaceTextureAvailable after each resume.
        mHaveSurfaceTexture = false;
        
        mPlayer.setListener(new ZeroEditingPreviewPlayerListener() {

            @Override
            public void onLoad() { 
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onLoad");
                mProjectLoaded = true;
                // If the texture already exists, start now; otherwise set the flag so
                // onSurfaceTextureAvailable starts playback when the texture arrives.
                if (mHaveSurfaceTexture) {
                    mWaitSurfaceTextureToPlay.set(false);
                    startPreviewThread();
                } else {
                    mWaitSurfaceTextureToPlay.set(true);
                }
            }

            @Override
            public void onError(int error) {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onError:" + error);
            }

            @Override
            public void onStart() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onStart");
            } 

            @Override
            public void onStop() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onStop");
            }

            @Override
            public void onSetAspectRatio(int aspectRatio) {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");
                // The player's aspect-ratio code goes straight to setAspectRatio, which rewrites
                // the view's layout width.
                setAspectRatio(aspectRatio);
            }

            @Override
            public int onCallback(int type, Bundle data) {
                return 0;
            }
            
            @Override
            public void onDurationFinished() {
                LOG.log(Level.INFO,"Duration finished!!");
            }


        }); 
        
        ArrayList<VideoHighlightCollection> eventCollections = new VHMediaCollectionManager(getApplicationContext()).getVideoHighlightCollectionList(
                    1, 255, new Bundle());
        // Only the first returned collection is loaded; with an empty list no load is requested,
        // and a warning is logged instead.
        if (eventCollections.size() > 0) {
            // Render the first collection only
            VideoHighlightCollection selectedEventCollection = eventCollections.get(0);
            // The load is requested at 1920x1080, while the preview task later sets the texture's
            // default buffer size to 1024x768.
            mPlayer.load(selectedEventCollection, new Point(1920,1080));
        } else {
            LOG.log(Level.WARNING,"No event collections");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        
        // The player is stopped and its video released here; stopPreviewPlayback only updates the
        // preview thread's state bookkeeping.
        if (mPlayer != null) {
            mPlayer.stopPreview();
            mPlayer.releaseCurrentVideo();
        }
        if (mPreviewThread != null) {
            mPreviewThread.stopPreviewPlayback();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        
        // quit stops the thread's Looper and waits for the thread to end before the player is
        // deinitialised.
        if (mPreviewThread != null) {
            mPreviewThread.quit();
            mPreviewThread = null;
        }
        if (mPlayer != null) {
            mPlayer.deInit();
            mPlayer = null;
        }
    }
    
    /* -- SurfaceTextureListener implementation */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int hight) {
        // Second half of the load/surface handshake: this starts playback only if onLoad already
        // ran and set the wait flag.
        Log.d(TAG, "onSurfaceTextureAvailable");

        mHaveSurfaceTexture = true;
        mSurfaceTexture = surface;

        if (mWaitSurfaceTextureToPlay.get()) {
            mWaitSurfaceTextureToPlay.set(false);
            startPreviewThread();
        }
    }
    
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int hight) {
        Log.d(TAG, "onSurfaceTextureSizeChanged");
    }
    
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        
        // Only the flag is cleared; mSurfaceTexture keeps its reference.
        mHaveSurfaceTexture = false;
        
        return false;
    }
    
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureUpdated");
    }

    /* -- SurfaceHolder.Callback implementation */
    
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // startPreviewThread creates the thread if needed, but it starts playback only when both
        // the project and the texture are ready.
        startPreviewThread();
    } 

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(TAG, "surfaceChanged, format=" + format + ", width=" + width + ", height=" + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    /* -- other */

    static class PreviewThread extends Thread {
        /**
         * Assigned on the preview thread inside run() and read on the main thread, so volatile
         * makes the write visible there; it stays null until run() has started.
         */
        private volatile Handler mThreadHandler;
        private final SurfaceTextureDemoActivity activity;

        /**
         * Preview states: a successful start task moves STOPPED to STARTED, a failed one moves
         * back to STOPPED, and previewStopped resets to STOPPED.
         */
        private final int PREVIEW_STATE_STOPPED = 0;
        private final int PREVIEW_STATE_STARTING = 1;
        private final int PREVIEW_STATE_STARTED = 2;
        private final int PREVIEW_STATE_STOPPING = 3;
        private final int PREVIEW_STATE_PAUSING = 4;
        private final int PREVIEW_STATE_PAUSED = 5;
        /**
         * Number of OverlayData objects preallocated into mOverlayDataQueue by the constructor.
         */
        private final int OVERLAY_DATA_COUNT = 16;

        /**
         * Written on the main thread; the preview thread changes it only by posting Runnables to
         * mMainHandler.
         */
        int mPreviewState;

        /**
         * Starts the thread itself, so a PreviewThread is running as soon as it is constructed.
         */
        public PreviewThread(SurfaceTextureDemoActivity activity, SurfaceHolder holder) {
            this.activity = activity;
            // startPreviewThread passes activity.mSurfaceHolder here, so this stores back the
            // value that was read from that field.
            this.activity.mSurfaceHolder = holder;
            mPreviewState = PREVIEW_STATE_STOPPED;

            mOverlayDataQueue = new LinkedBlockingQueue<VideoEditor.OverlayData>();
            for (int i = 0; i < OVERLAY_DATA_COUNT; i++) {
                mOverlayDataQueue.add(new VideoEditor.OverlayData());
            }

            // Field initialisers such as mQueue, mMainHandler and mProcessQueueRunnable run before
            // the constructor body, so they are already set when run() begins.
            start();
        }

        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        final Queue mQueue = new LinkedBlockingQueue();
        final private Queue mOverlayDataQueue;

        /**
         * Accepts a start only from STOPPED or PAUSED; in any other state it logs and returns, so
         * a repeated call while STARTED has no effect.
         */
        final void startPreviewPlayback() {
            if (mPreviewState != PREVIEW_STATE_STOPPED &&
                    mPreviewState != PREVIEW_STATE_PAUSED) {
                Log.d(TAG, "Preview did not start: " + mPreviewState);
                return;
            }

            // Pending tasks are dropped so that only this start task remains queued.
            mQueue.clear();
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity.mSurfaceTexture != null) {
                            // Sets the default size of the buffers the texture's producer receives
                            // to 1024x768.
                            activity.mSurfaceTexture.setDefaultBufferSize(1024, 768);
                            
                            // Both calls run on the preview thread, with makeCurrentThread first.
                            activity.mPlayer.makeCurrentThread();  
                            activity.mPlayer.startPreview(activity.mSurfaceTexture, 0, null);
                        }                           
                        // The state change is posted to the main thread rather than written here,
                        // keeping mPreviewState's writes on that thread.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPreviewState = PREVIEW_STATE_STARTED;
                            }
                        });
                    } catch (final Exception ex) {
                        Log.w(TAG, "Cannot start preview: " + ex);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPreviewState = PREVIEW_STATE_STOPPED;
                                previewStopped(true);
                            }
                        });
                    }
                }
            });

            // If run() has not yet created the handler, the task stays queued and run()'s own
            // initial post of mProcessQueueRunnable executes it.
            if (mThreadHandler != null) {
                mThreadHandler.post(mProcessQueueRunnable);
            }

        }

        /**
         * From STARTED or PAUSED it goes straight to STOPPED. From STARTING it moves to STOPPING
         * and checks back after 50 ms, then every 100 ms. For example, the stop is called at 0 ms
         * and the start task posts STARTED at 120 ms: the check at 50 ms still sees STOPPING and
         * reposts, and the check at 150 ms sees STARTED and calls previewStopped. PAUSING has no
         * case and reaches the default, which throws.
         */
        private void stopPreviewPlayback() {
            switch (mPreviewState) {
                case PREVIEW_STATE_STOPPED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPED");
                    break;
                case PREVIEW_STATE_STARTING:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTING now PREVIEW_STATE_STOPPING");
                    mPreviewState = PREVIEW_STATE_STOPPING;
                    mMainHandler.postDelayed(new Runnable() {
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
                    }, 50);
                    break;
                case PREVIEW_STATE_STARTED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTED");
                    previewStopped(false);
                    break;
                case PREVIEW_STATE_STOPPING:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPING");
                    break;
                case PREVIEW_STATE_PAUSED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_PAUSED");
                    previewStopped(false);
                    break;
                default:
                    throw new IllegalArgumentException("stopPreviewPlayback state: " + mPreviewState);
            }
 
        }

        /**
         * From STARTED this calls previewPaused, which only logs, so mPreviewState stays STARTED.
         * From STARTING it sets PAUSING and schedules one check after 50 ms.
         */
        private void pausePreviewPlayback() {
            switch (mPreviewState) {
                case PREVIEW_STATE_STOPPED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPED");
                    break;
                case PREVIEW_STATE_STARTING:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTING now PREVIEW_STATE_STOPPING");
                    mPreviewState = PREVIEW_STATE_PAUSING;
                    mMainHandler.postDelayed(new Runnable() {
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
                    }, 50);
                    break;
                case PREVIEW_STATE_STARTED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTED");
                    previewPaused(false);
                    break;
                case PREVIEW_STATE_STOPPING:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPING");
                    break;
                case PREVIEW_STATE_PAUSED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_PAUSED");
                    break;
                default:
                    throw new IllegalArgumentException("pausePreviewPlayback state: " + mPreviewState);
            }
 
        }
        
        /**
         * Resets the state to STOPPED so that startPreviewPlayback accepts a new start; the player
         * itself is not touched here.
         */
        final void previewStopped(final boolean stopGetFrames) {
            Log.d(TAG, "previewStopped");
            mPreviewState = PREVIEW_STATE_STOPPED;
        }

        private void previewPaused(final boolean stopGetFrames) {
            Log.d(TAG, "previewPaused");

        }

        // Runs every queued task on the preview thread until the queue is empty
        private final Runnable mProcessQueueRunnable = new Runnable() {
            @Override
            public void run() {
                // Tasks run one by one in the order they were queued, and the loop ends when poll
                // returns null on an empty queue.
                do {
                    final Runnable r = (Runnable)mQueue.poll();
                    if (r == null) {
                        return;
                    }

                    r.run();
                } while(true);
            }
        };

        /**
         * Looper.prepare must come before new Handler(), because the no-argument Handler binds to
         * the calling thread's Looper. The first post drains tasks queued before the handler
         * existed, and loop() blocks until quit() stops the Looper.
         */
        public void run() {

            setPriority(Thread.MAX_PRIORITY);
            Looper.prepare();

            mThreadHandler = new Handler();
            mThreadHandler.post(mProcessQueueRunnable);

            Looper.loop();
        }

        /**
         * Stops the Looper and then joins the thread, ignoring an interrupt, so the thread
         * normally ends before this returns. If run() has not created the handler yet, the call
         * only clears the queue.
         */
        public void quit() {
            if (mThreadHandler != null) {
                mThreadHandler.getLooper().quit();
                try {
                    mThreadHandler.getLooper().getThread().join();
                } catch (InterruptedException ex) {
                }
            }
            mQueue.clear();
        }
    }

    /**
     * Keeps the view's height and sets width = height × ratio using integer division. For height
     * 1080: code 2 gives 1920, code 1 gives 1620, code 3 gives 1440, code 4 gives 1800 and code 5
     * gives 1320. Any other code leaves the width unchanged.
     */
    final void setAspectRatio(int setrenderMode) {
        FrameLayout.LayoutParams lp = null;

        if (mSurfaceView != null) {
            lp = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
            // A negative height is MATCH_PARENT or WRAP_CONTENT, not pixels, so the measured
            // height is used instead once the view has been laid out.
            if (lp.height < 0 && mSurfaceView.getHeight() > 0) {
                lp.height = mSurfaceView.getHeight();
            }
        } else if (mTextureView != null) {
            lp = (FrameLayout.LayoutParams)mTextureView.getLayoutParams();
            if (lp.height < 0 && mTextureView.getHeight() > 0) {
                lp.height = mTextureView.getHeight();
            }
        }
        switch (setrenderMode) {
            case 2: // 16:9
                lp.width = (lp.height * 16) / 9;

                break;
            case 1: // 3:2
                lp.width = (lp.height * 3) / 2;

                break;
            case 3: // 4:3
                lp.width = (lp.height * 4) / 3;

                break;
            case 4: // 5:3
                lp.width = (lp.height * 5) / 3;
                
                break;
            case 5: // 11:9
                lp.width = (lp.height * 11) / 9;

                break;
            default:
                break;
        }
        Log.d(TAG, "setAspectRatio: " + setrenderMode + ", size: " + lp.width + "x" + lp.height);    

        if (mSurfaceView != null) {
            mSurfaceView.setLayoutParams(lp);
        } else if (mTextureView != null) {
            mTextureView.setLayoutParams(lp);
        }
    }

    /**
     * Creates the preview thread at most once and reuses it afterwards; playback starts only when
     * both the load and the surface texture flags are set.
     */
    final void startPreviewThread() {
        
        if (mPreviewThread == null) {
            mPreviewThread = new PreviewThread(this, mSurfaceHolder);
        }
        if (mProjectLoaded && mHaveSurfaceTexture) {
            mPreviewThread.startPreviewPlayback();
        }
    }

}
