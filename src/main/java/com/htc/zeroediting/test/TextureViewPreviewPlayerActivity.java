/*
 * Plays a preview of the first video highlight collection on a full-screen TextureView. onCreate
 * sets up the layout, registers for surface-texture callbacks and creates the player; onResume
 * sets a listener and loads the collection at 1920x1080. Playback starts only once the project has
 * loaded and a surface exists, so onLoad and the surface callbacks each check the other's flag
 * before calling startPreviewPlayback. PreviewThread runs its own Looper and drains queued start
 * tasks there, then posts state changes back to the main thread. onPause stops playback and resets
 * the state; onDestroy deinitializes the player and quits the thread's Looper.
 */
package com.htc.zeroediting.test;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerLoaderV2;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements both surface callbacks, so either a SurfaceHolder surface or a SurfaceTexture counts
 * as a render target.
 */
public class TextureViewPreviewPlayerActivity extends VideoHighlightBaseActivity implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
	protected static final Logger LOG = Logger.getLogger(TextureViewPreviewPlayerActivity.class.getName());
	private static final String TAG = "TextureActivityD";

	private SurfaceHolder mSurfaceHolder;

	/**
	 * Set true and false by the surface callbacks; together with mProjectLoaded they decide
	 * whether playback may start.
	 */
	boolean mHaveSurface;
	boolean mHaveSurfaceTexture;
	/**
	 * Set only by onLoad and never cleared here, so after a later resume a new surface can start
	 * playback before the reload completes.
	 */
	boolean mProjectLoaded;

	ZeroEditingPreviewPlayerInterfaceV2 mPlayer = null;
	TextureView mTextureView = null;
	/**
	 * Created on the first surface callback through startPreviewThread and dropped in onDestroy.
	 */
	PreviewThread mPreviewThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,  "onCreate");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.vh_zero_project_layout_textureview);
		View player = findViewById(R.id.video_view);
		// If the view is not a TextureView, mTextureView stays null and the start task skips
		// startPreview.
		if (player instanceof TextureView) {
			mTextureView = (TextureView)player;
			TextureView textureView = (TextureView) player;
			textureView.setSurfaceTextureListener(this);
			Log.d(TAG, "TextureView used");
		}
        mPlayer = getPlayer(getApplicationContext());
	}

	/**
	 * Creates and initializes the player only while mPlayer is null, so repeated calls return the
	 * same instance; after onDestroy nulls it, the next call fetches and initializes again.
	 */
	public ZeroEditingPreviewPlayerInterfaceV2 getPlayer(Context context) {
		if (mPlayer == null) {
			mPlayer = ZeroEditingPreviewPlayerLoaderV2.getInstance(context);
			mPlayer.init(context);
		}
		return mPlayer;
	}

	@Override
	public void onResume() {
		Log.d(TAG,  "onResume");
		super.onResume();
        // The listener is set before load so that onLoad can mark the project loaded and trigger
        // playback.
        mPlayer.setListener(new ZeroEditingPreviewPlayerListenerV2() {
            @Override
            public void onLoad() {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onLoad");
                mProjectLoaded = true;
                // If a surface already exists, the thread was created by startPreviewThread and
                // playback starts here; otherwise the later surface callback starts it, because
                // mProjectLoaded is now true.
                if (mHaveSurface || mHaveSurfaceTexture)
                    mPreviewThread.startPreviewPlayback();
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
            public void onProgress(long timestampMsec) {
            }

            @Override
            public void onError(int error) {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onError:" + error);
            }

            @Override
            public void onDurationFinished() {
            }

            @Override
            public void onMusicTime(long musicTime, long duration) {
            }

            @Override
            public int onCallback(int type, Bundle data) {
                return 0;
            }

            @Override
            public void onSetAspectRatio(int aspectRatio) {
                Log.d(TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");
                setAspectRatio(aspectRatio);
            }
        });

        VHMediaCollectionManager vcmngr = new VHMediaCollectionManager(getApplicationContext());
        // Only the first returned collection is used; if the list is empty nothing is loaded,
        // onLoad never fires and the preview never starts.
        ArrayList eventCollections =
                vcmngr.getVideoHighlightCollectionList(1, 255, new Bundle());
        if (eventCollections.size() > 0) {
            VideoHighlightCollection event = (VideoHighlightCollection)eventCollections.get(0);
            // Requests 1920x1080 output, the same 16:9 shape that setAspectRatio imposes on the
            // view.
            mPlayer.load(event, new Point(1920, 1080));
        } else
            LOG.log(Level.WARNING, "No event collections");
	}

	@Override
	public void onPause() {
		Log.d(TAG,  "onPause");
		super.onPause();
		// Stops playback and releases the video, then resets the state so a later onLoad or
		// surface callback can start again; a STARTED state would make startPreviewPlayback only
		// log.
		if(mPlayer != null) {
			mPlayer.stopPreview();
			mPlayer.releaseCurrentVideo();
		}
		if (mPreviewThread != null)
			mPreviewThread.mPreviewState = mPreviewThread.PREVIEW_STATE_STOPPED;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,  "onDestroy");
		super.onDestroy();
		if(mPlayer != null){
			// deInit runs before the reference is cleared, so getPlayer would build a fresh
			// player.
			mPlayer.deInit();
			mPlayer = null;
		}
		if (mPreviewThread != null) {
			if (mPreviewThread.mThreadHandler != null)
				mPreviewThread.mThreadHandler.getLooper().quit();
			mPreviewThread = null;
		}
	}

	// ********************************************************************
	// SurfaceTextureListener
	// ********************************************************************
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface,
			int width, int height) {
		Log.d(TAG,  "onSurfaceTextureAvailable");
		mHaveSurfaceTexture = true;
		startPreviewThread();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
			int width, int height) {
		Log.d(TAG,  "onSurfaceTextureSizeChanged");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG,  "onSurfaceTextureDestroyed");
		mHaveSurfaceTexture = false;
		// Returning false means the TextureView does not release the SurfaceTexture itself, per
		// the TextureView contract.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.d(TAG,  "onSurfaceTextureUpdated");
	}

	// ********************************************************************
	// SurfaceHolder.Callback
	// ********************************************************************
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,  "surfaceCreated");
		mHaveSurface = true;
		startPreviewThread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG,  "surfaceChanged, format=" + format + ", width=" + width + ", height=" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG,  "surfaceDestroyed");
		// Only clears the flag; a preview that is already running is not stopped here.
		mHaveSurface = false;
	}

	// ********************************************************************
	// Other
	// ********************************************************************
	final void setAspectRatio(int aspectRatio) {
		// Width comes from the current layout height: 1080 gives 17280 / 9 = 1920, and 1000 gives
		// 16000 / 9 = 1777 after integer truncation.
		FrameLayout.LayoutParams params = null;
		if (mTextureView != null)
			params = (FrameLayout.LayoutParams)mTextureView.getLayoutParams();
		// Always forces a 16:9 width, whatever ratio is reported
		params.width = params.height * 16 / 9;
		Log.d(TAG, "setAspectRatio: " + aspectRatio + ", size: " + params.width + "x" + params.height);
		if (mTextureView != null)
			mTextureView.setLayoutParams(params);
	}

	/**
	 * Render thread with its own Looper; start requests go through mQueue and are drained by
	 * mProcessQueueRunnable on this thread.
	 */
	class PreviewThread extends Thread {
        final TextureViewPreviewPlayerActivity activity;

        private final int PREVIEW_STATE_STOPPED = 0;
        private final int PREVIEW_STATE_STARTING = 1;
        private final int PREVIEW_STATE_STARTED = 2;
        private final int PREVIEW_STATE_STOPPING = 3;
        private final int PREVIEW_STATE_PAUSING = 4;
        private final int PREVIEW_STATE_PAUSED = 5;

        private final int OVERLAY_DATA_COUNT = 16;
        /**
         * Runs every queued task in order until poll returns null, so one post handles however
         * many tasks are waiting.
         */
        private final Runnable mProcessQueueRunnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Runnable task = (Runnable) mQueue.poll();
                    if (task == null) {
                        break;
                    } else {
                        task.run();
                    }
                }
            }
        };
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        /**
         * A thread-safe queue, because the main thread adds tasks while the preview thread polls
         * them.
         */
        final Queue mQueue = new LinkedBlockingQueue();
        /**
         * Written in run on the preview thread and read on the caller's thread; it stays null
         * until run creates the Handler.
         */
        private volatile Handler mThreadHandler;
        int mPreviewState;

        public PreviewThread(final TextureViewPreviewPlayerActivity activity, SurfaceHolder holder) {
            this.activity = activity;
            mPreviewState = PREVIEW_STATE_STOPPED;
            // The thread starts as soon as it is constructed, so run may not have created
            // mThreadHandler yet when startPreviewPlayback is first called.
            this.start();
        }

        final void startPreviewPlayback() {
            // Only a stopped or paused preview can start. Once a start task has succeeded, the
            // state is STARTED and later calls only log until onPause.
            if (mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED) {
                // While a start task is still pending the state remains STOPPED, so a second call
                // clears the old task and queues a new one; only the latest runs.
                mQueue.clear();
                mQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The player is bound to this thread before startPreview is called
                            // from it.
                            activity.mPlayer.makeCurrentThread();
                            if (activity.mTextureView != null)
                                activity.mPlayer.startPreview(activity.mTextureView, 0);

                            // State changes are posted to the main thread, where onPause also
                            // writes mPreviewState.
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
                                    mPreviewState = PREVIEW_STATE_STOPPED;
                                    previewStopped(true);
                                }
                            });
                        }
                    }
                });

                // If the handler does not exist yet, the task stays queued and the first drain in
                // run picks it up.
                if (mThreadHandler != null) {
                    mThreadHandler.post(mProcessQueueRunnable);
                }
            } else {
                Log.d(TAG, "Preview did not start: " + mPreviewState);
            }
        }

        final void previewStopped(boolean sync) {
            Log.d(TAG, "previewStopped");
        }

        @Override
        public void run() {
            // Gives the render thread the highest Java thread priority.
            setPriority(Thread.MAX_PRIORITY);
            Looper.prepare();
            mThreadHandler = new Handler();
            // This first drain runs any tasks queued before the Handler existed.
            mThreadHandler.post(mProcessQueueRunnable);
            Looper.loop();
        }
    }

	private void startPreviewThread() {
		if (mPreviewThread == null)
			mPreviewThread = new PreviewThread(this, mSurfaceHolder);
		// Both a loaded project and a surface are needed; a surface that arrives before the
		// project only creates the thread.
		if (mProjectLoaded && (mHaveSurface || mHaveSurfaceTexture)) {
			mPreviewThread.startPreviewPlayback();
		}
	}
}
