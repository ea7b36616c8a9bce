/*
 * Shows a full-screen video preview on either a TextureView or a PreviewSurfaceView, whichever the
 * layout supplies, and drives a player obtained from HighlightViewManager. Playback starts only
 * when two conditions hold together: the player listener reports the project loaded, and a surface
 * or surface texture exists. Whichever of these arrives last calls startPreviewPlayback. The
 * nested PreviewThread runs its own Looper and executes queued start tasks off the main thread,
 * posting the resulting state changes back to the main looper. onPause stops the player and marks
 * the thread stopped, while onDestroy quits and joins the thread before deinitialising the player.
 */
package com.htc.zeroediting;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.media.videoeditor.VideoEditor;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.widgets.PreviewSurfaceView;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ZeroEditingPreviewPlayerActivity extends VideoHighlightBaseActivity implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    private static final String TAG = "ZeroEditingPreviewPlayerActivity";
    private static final String testM7 = "(media_type=1 AND  ( bucket_id = ? ) AND  " +
            "(is_drm != 1 OR is_drm IS NULL) AND  " +
                "((( favorite IS NULL ) OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 )) AND ( htc_type IS NULL OR (htc_type&2>>1=0 AND htc_type&4>>2=0 ))) " +
                " AND ( ( favorite IS NULL ) OR( favorite&16>>4=0 ) OR( favorite&16>>4=1 AND favorite&32>>5=1 ) ) AND  " +
                "( ( NOT _display_name LIKE 'cover%' ) AND ( NOT _display_name LIKE 'front.jpg') AND ( NOT _display_name LIKE 'back.jpg') AND ( NOT _display_name LIKE 'CD.jpg') AND ( NOT _display_name LIKE '~htc%') " +
                    "AND ( NOT _display_name LIKE 'folder%') AND ( NOT _display_name LIKE 'AlbumArt%') AND ( NOT _data LIKE '%/My Music/%') " +
                    "AND ( NOT _data LIKE '%/Music/%') AND ( NOT bucket_id IN ('-2018518343', '-567536916', '274119892')) )) " +
                    "OR (media_type=3 AND  ( bucket_id = ? ) AND  (is_drm != 1 OR is_drm IS NULL) " +
                    "AND ( ( favorite IS NULL ) OR( favorite&64>>6<>1 ) ) AND ( NOT bucket_id IN ('274119892')) ) ";
    private static final String testSQLEvita = "_data LIKE '%/storage/sdcard0/DCIM/100MEDIA%'";
    private static final String testSQLM7 = "_data LIKE '%/storage/sdcard0/Demo/Pobow%'";
    private static final String testeventid = "-0375125889";
    /**
     * Shared with PreviewThread, whose queued tasks call into this player from the preview thread.
     */
    ZeroEditingPreviewPlayerInterfaceV2 mPlayer = null;
    /**
     * Non-null only when the layout's video_view is a TextureView; the start task passes the
     * player a view only in that case.
     */
    TextureView mTextureView = null;
    private Handler mHandler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout decides which rendering path is used. The instanceof checks below pick it,
        // and only one of mTextureView or mSurfaceView is ever set.
        setContentView(R.layout.vh_zero_project_layout_textureview);
        View videoView = findViewById(R.id.video_view);

        // Each branch registers this activity as the callback. The surface callbacks, not
        // onCreate, are what later create the preview thread.
        if (videoView instanceof TextureView) {
            mTextureView = (TextureView) videoView;
            mTextureView.setSurfaceTextureListener(this);
            // Half opacity, a 5 degree tilt and half scale are applied to the TextureView only;
            // the SurfaceView path gets none of them.
            mTextureView.setAlpha(0.5f);
            mTextureView.setRotation(5f);
            mTextureView.setScaleX(0.5f);
            mTextureView.setScaleY(0.5f);
            Log.d(TAG, "TextureView used");
        } else if (videoView instanceof PreviewSurfaceView) {
            mSurfaceView = (PreviewSurfaceView) videoView;

            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            Log.d(TAG, "SurfaceView used");
        }

        // Fetched before any surface callback can run, so the surface callbacks and the listener
        // below can both rely on mPlayer being set.
        mPlayer = HighlightViewManager.getPlayer(this);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        
        // The listener is installed on every resume. onLoad is the half of the start condition
        // that comes from the player.
        mPlayer.setListener(new ZeroEditingPreviewPlayerListenerV2() {
            
            @Override
            public void onStop() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onStop");
            }
            
            @Override
            public void onStart() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onStart");
            }
            
            @Override
            public void onProgress(long currentTime) {
            }
            
            @Override
            public void onMusicTime(long musicTime, long totTime) {
            }
            
            @Override
            public void onLoad() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onLoad");
                // Mirrors startPreviewThread: the flag is recorded first, so a surface that
                // appears later still triggers playback. If a surface already exists, starting
                // here covers the case where loading finished last. mPreviewThread is non-null in
                // that case, because each surface flag is set just before startPreviewThread
                // creates it.
                mProjectLoaded = true;
                if (mHaveSurface || mHaveSurfaceTexture) {
                	mPreviewThread.startPreviewPlayback();
                }
            }
            
            @Override
            public void onError(int err) {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onError:" + err);
            }
            
            @Override
            public void onDurationFinished() {
            }
            
            @Override
            public int onCallback(int msg, Bundle b) {
                return 0;
            }

			@Override
			public void onSetAspectRatio(int ratio) {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");
				// Forwards the player's ratio code to setAspectRatio, which resizes the video
				// view.
				setAspectRatio(ratio);
			}
        });
        
        String bucket = "-454262631";

		String[] durations = new String[] { bucket, bucket };
		int[] pickerMusicTracks = new int[] { 3947 };
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if (mPlayer != null) {
            // Stops the player directly from the main thread rather than through the preview
            // thread's queue.
            mPlayer.stopPreview();
			mPlayer.releaseCurrentVideo();
        }
        if (mPreviewThread != null) {
            // Written directly, so a later onLoad or surface callback can pass the STOPPED check
            // in startPreviewPlayback and start again. The thread itself is kept alive until
            // onDestroy.
            mPreviewThread.mPreviewState = mPreviewThread.PREVIEW_STATE_STOPPED;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        if (mPreviewThread != null) {
            // The thread is quit and joined before deInit. After that, no queued task on the
            // preview thread can still call into the player.
            mPreviewThread.quit();
            mPreviewThread = null;
        }

        if (mPlayer != null) {
            mPlayer.deInit();
            mPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");
        // The flag is set before startPreviewThread, which reads it to decide whether playback can
        // begin now.
        mHaveSurfaceTexture = true;
        startPreviewThread();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        // Clearing the flag stops later onLoad calls from starting playback on a texture that is
        // gone. Returning false tells TextureView not to release the SurfaceTexture itself.
        mHaveSurfaceTexture = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureUpdated");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        mHaveSurface = true;
        // Reset to -1 until surfaceChanged reports the real size.
        mSurfaceWidth = -1;
        startPreviewThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged, format=" + format + ", width=" + width + ", height=" + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
        Log.d(TAG, "surfaceDestroyed");
        mHaveSurface = false;
    }
    
    /**
     * Runs a Looper on its own thread. Callers on the main thread add Runnables to mQueue, and
     * mProcessQueueRunnable drains them here. Work that must touch the player runs on this thread,
     * while mPreviewState transitions are posted back through mMainHandler.
     */
    static class PreviewThread extends Thread {
        private final int PREVIEW_STATE_STOPPED = 0;
        private final int PREVIEW_STATE_STARTING = 1;
        private final int PREVIEW_STATE_STARTED = 2;
        private final int PREVIEW_STATE_STOPPING = 3;
        private final int PREVIEW_STATE_PAUSING = 4;
        private final int PREVIEW_STATE_PAUSED = 5;
        private final int OVERLAY_DATA_COUNT = 16;
        private final SurfaceHolder mSurfaceHolder;
        /**
         * Volatile because it is assigned on this thread in run() but read by startPreviewPlayback
         * on the main thread. It stays null until the looper is prepared.
         */
        private volatile Handler mThreadHandler;
        /**
         * A pool filled with 16 preallocated OverlayData objects in the constructor.
         */
        private final Queue mOverlayDataQueue;
        private final Runnable mProcessQueueRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable r;
                // Runs every queued task in FIFO order until the queue is empty.
                // LinkedBlockingQueue allows the main thread to add tasks while this loop polls.
                while ((r = (Runnable) mQueue.poll()) != null) {
                    r.run();
                }
            }
        };
        final Queue mQueue;
        /**
         * Bound to the main looper, so Runnables posted here change mPreviewState on the UI
         * thread.
         */
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        final ZeroEditingPreviewPlayerActivity activity;

        public PreviewThread(ZeroEditingPreviewPlayerActivity act, SurfaceHolder surfaceholder) {
            super();
        	activity = act;
            mQueue = new LinkedBlockingQueue();
            // Null when the layout supplied a TextureView, because mSurfaceHolder is only set on
            // the SurfaceView path.
            mSurfaceHolder = surfaceholder;
            mPreviewState = PREVIEW_STATE_STOPPED;
            mOverlayDataQueue = new LinkedBlockingQueue();
            for (int i = 0; i < OVERLAY_DATA_COUNT; i++) {
                mOverlayDataQueue.add(new VideoEditor.OverlayData());
            }
            // Constructing the object launches the thread. The state and queues are initialised
            // above, before run() can see them.
            start();
        }

        int mPreviewState;

        public void previewFrame(final VideoEditorProject videoEditorProject,
                final long timeMs, final boolean startFromBeginning) {
            
        }

        final void startPreviewPlayback() {
            // Starting is accepted only from STOPPED or PAUSED; any other state is just logged.
            // Clearing the queue first drops earlier unprocessed tasks, so only this start request
            // runs.
            if (mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED) {
            	mQueue.clear();
            	mQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	// Runs on the preview thread, so the player is made current and
                        	// started from this thread rather than from the UI thread.
                        	activity.mPlayer.makeCurrentThread();
                            if (activity.mTextureView != null) {
                                activity.mPlayer.startPreview(activity.mTextureView, 0);
                            }
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Set on the main thread via mMainHandler. This is the STARTED
                                    // value that the polling runnables in stopPreviewPlayback wait
                                    // for.
                                    mPreviewState = PREVIEW_STATE_STARTED;
                                }
                            });
                        } catch (final Exception ex) {
                            Log.w(TAG, "Cannot start preview: " + ex);
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the state returns to STOPPED, which lets a later
                                    // startPreviewPlayback call try again.
                                    mPreviewState = PREVIEW_STATE_STOPPED;
                                    previewStopped(true);
                                }
                            });
                        }
                    }
                });
                // If run() has not created the handler yet, the task stays in mQueue. run() drains
                // the queue as soon as its looper is ready, so the request is not lost.
                if (mThreadHandler != null) {
                    mThreadHandler.post(mProcessQueueRunnable);
                }
            } else {
                Log.d(TAG, "Preview did not start: " + mPreviewState);
            }
        }

        private void stopPreviewPlayback() {
            switch (mPreviewState) {
                case PREVIEW_STATE_PAUSED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_PAUSED");
                    previewStopped(false);
                    break;
                case PREVIEW_STATE_STARTED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTED");
                    previewStopped(false);
                    break;
                case PREVIEW_STATE_STARTING:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTING" +
                            " now PREVIEW_STATE_STOPPING");
                    // A stop that arrives during STARTING cannot act yet. The state becomes
                    // STOPPING, and a check is posted 50 ms later. It re-posts itself every 100 ms
                    // while still STOPPING, calls previewStopped once the start task has set
                    // STARTED, and gives up for any other state, such as STOPPED after a failed
                    // start.
                    mPreviewState = PREVIEW_STATE_STOPPING;
                    mMainHandler.postDelayed(new Runnable() {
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
                    }, 50);
                    break;
                case PREVIEW_STATE_STOPPED:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPED");
                    break;
                case PREVIEW_STATE_STOPPING:
                    Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPING");
                    break;
                default:
                    throw new IllegalArgumentException("stopPreviewPlayback state: " + mPreviewState);
            }
        }

        private void pausePreviewPlayback() {
            switch (mPreviewState) {
                case PREVIEW_STATE_PAUSED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_PAUSED");
                    break;
                case PREVIEW_STATE_STARTED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTED");
                    previewPaused(false);
                    break;
                case PREVIEW_STATE_STARTING:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTING" +
                            " now PREVIEW_STATE_STOPPING");
                    // A pause that arrives during STARTING marks PAUSING and posts a check 50 ms
                    // later. That check calls previewStopped if the start task has set STARTED by
                    // then.
                    mPreviewState = PREVIEW_STATE_PAUSING;
                    mMainHandler.postDelayed(new Runnable() {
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
                    }, 50);
                    break;
                case PREVIEW_STATE_STOPPED:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPED");
                    break;
                case PREVIEW_STATE_STOPPING:
                    Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPING");
                    break;
                default:
                    throw new IllegalArgumentException("pausePreviewPlayback state: " + mPreviewState);
            }
        }

        final void previewStopped(boolean error) {
            Log.d(TAG, "previewStopped");
            
        }

        private void previewPaused(boolean error) {
            Log.d(TAG, "previewPaused");
            
        }

        private boolean isPlaying() {
            // STARTING counts as playing, even though the start task may not have reached the
            // player yet.
            return mPreviewState == PREVIEW_STATE_STARTING ||
                    mPreviewState == PREVIEW_STATE_STARTED;
        }

        private boolean isStopped() {
            return mPreviewState == PREVIEW_STATE_STOPPED;
        }

        @Override
        public void run() {
            // Looper.prepare must precede new Handler() so the handler binds to this thread's
            // looper. The immediate post drains any tasks queued before the handler existed.
            setPriority(Thread.MAX_PRIORITY);
            Looper.prepare();
            mThreadHandler = new Handler();
            mThreadHandler.post(mProcessQueueRunnable);
            Looper.loop();
        }

        public void quit() {
            if (mThreadHandler != null) {
                // Quitting the looper lets run() return from Looper.loop. The join then waits for
                // the thread to end, so mQueue is cleared only after no task can still be running.
                mThreadHandler.getLooper().quit();
                try {
                    mThreadHandler.getLooper().getThread().join();
                } catch (InterruptedException e) {
                }
            }
            mQueue.clear();
        }
    }

	/**
	 * Created lazily by startPreviewThread on the first surface callback, and set back to null in
	 * onDestroy.
	 */
	PreviewThread mPreviewThread;
	boolean mHaveSurface;
	boolean mHaveSurfaceTexture;
	/**
	 * Set by the listener's onLoad. Together with either surface flag, it forms the condition for
	 * starting playback.
	 */
	boolean mProjectLoaded;
	private SurfaceHolder mSurfaceHolder;
	private PreviewSurfaceView mSurfaceView;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	/**
	 * Keeps the current height and derives the width from the ratio code. Multiplying before
	 * dividing keeps integer precision. With a height of 720, code 2 gives 720*16/9 = 1280, code 4
	 * gives 1200, code 1 gives 1080, code 3 gives 960 and code 5 gives 880. With a height of 100,
	 * code 2 truncates 1600/9 to 177. Unknown codes leave the width unchanged, but the params are
	 * still reapplied.
	 */
	final void setAspectRatio(int ratio) {
		ViewGroup.LayoutParams p = null;
		if (mSurfaceView != null) {
			p = mSurfaceView.getLayoutParams();
		} else if (mTextureView != null) {
			p = mTextureView.getLayoutParams();
		}
		// The cast requires the video view's parent to supply FrameLayout params.
		FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)p;
		// Width follows the height for the requested aspect ratio
		switch (ratio) {
		case 2:
			fl.width = fl.height * 16 / 9;
			break;
		case 4:
			fl.width = fl.height * 5 / 3;
			break;
		case 1:
			fl.width = fl.height * 3 / 2;
			break;
		case 3:
			fl.width = fl.height * 4 / 3;
			break;
		case 5:
			fl.width = fl.height * 11 / 9;
			break;
		default:
			break;
		}
		Log.d(TAG, "setAspectRatio: " + ratio + ", size: " + fl.width + "x" + fl.height);
		if (mSurfaceView != null) {
			mSurfaceView.setLayoutParams(fl);
		} else if (mTextureView != null) {
			mTextureView.setLayoutParams(fl);
		}
	}
	/**
	 * Called from both surface-created callbacks. Creating the thread only when it is null means
	 * repeated surface events reuse one thread. Playback starts here only if the project has
	 * already loaded; otherwise onLoad starts it later.
	 */
	private void startPreviewThread() {
		if (mPreviewThread == null) {
			mPreviewThread = new PreviewThread(this, mSurfaceHolder);
		}
		if (mProjectLoaded && (mHaveSurface || mHaveSurfaceTexture)) {
			mPreviewThread.startPreviewPlayback();
		}
	}
}
