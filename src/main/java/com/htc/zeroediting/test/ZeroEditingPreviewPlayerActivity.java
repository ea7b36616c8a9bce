/*
 * Plays a video editor project preview full-screen into either a TextureView or a
 * PreviewSurfaceView, whichever the layout supplies. Playback starts only when two conditions
 * hold: the player reports the project loaded through the listener set in onResume, and a surface
 * or surface texture callback has fired. Whichever of the two arrives last calls
 * startPreviewPlayback. The inner PreviewThread runs a looper thread that drains a queue of
 * runnables, so player calls run there, while its start outcome is posted back to the main looper.
 * onPause stops the player and resets the preview state, and onDestroy joins the thread before
 * deinitializing the player.
 */
package com.htc.zeroediting.test;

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

import com.android.media.videoeditor.VideoEditor;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.widgets.PreviewSurfaceView;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ZeroEditingPreviewPlayerActivity extends VideoHighlightBaseActivity
		implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

	private static final String			TAG = "ZeroEditingPreviewPlayerActivity";
	ZeroEditingPreviewPlayerInterfaceV2	mPlayer	= null;
	PreviewThread						mPreviewThread;
	TextureView							mTextureView	= null;

	private PreviewSurfaceView			mSurfaceView;
	private SurfaceHolder				mSurfaceHolder;
	/**
	 * These readiness flags are read by startPreviewThread and the listener's onLoad; playback
	 * begins only when mProjectLoaded and at least one surface flag are true.
	 */
	boolean								mHaveSurface;
	boolean								mHaveSurfaceTexture;
	boolean								mProjectLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");


		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android rejects window features requested
		// after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.vh_zero_project_layout_textureview);

		View v = findViewById(R.id.video_view);
		// The layout decides the rendering path. Only the matching branch registers for surface
		// callbacks, so the other view field stays null, and later code uses that null to tell
		// which path is active.
		if (v instanceof TextureView) {
			mTextureView = (TextureView) v;
			mTextureView.setSurfaceTextureListener(this);
			// Draws the preview half-transparent, tilted 5 degrees and at half its laid-out size.
			mTextureView.setAlpha(0.5f);
			mTextureView.setRotation(5f);
			mTextureView.setScaleX(0.5f);
			mTextureView.setScaleY(0.5f);
			Log.d(TAG, "TextureView used");

		} else if(v instanceof PreviewSurfaceView) {
			mSurfaceView = (PreviewSurfaceView)v;
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			Log.d(TAG, "SurfaceView used");
		}

		mPlayer = HighlightViewManager.getPlayer(this);
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume");
		super.onResume();

		// This is registered again on each resume; onLoad records the project-loaded half of the
		// start condition.
		mPlayer.setListener(new ZeroEditingPreviewPlayerListenerV2(){

			@Override
			public void onLoad() {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onLoad");
				mProjectLoaded = true;
				// A surface flag is only set in callbacks that also call startPreviewThread, which
				// creates the thread if it is absent, so a thread exists once either flag is true.
				if(mHaveSurface || mHaveSurfaceTexture) {
					mPreviewThread.startPreviewPlayback();
				}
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
			public void onProgress(long videoMs) {
			}

			@Override
			public void onMusicTime(long videoMs, long musicMs) {
			}

			@Override
			public int onCallback(int msg, Bundle args) {
				return 0;
			}

			@Override
			public void onError(int err) {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onError:" + err);
			}

			@Override
			public void onDurationFinished() {
			}

			@Override
			public void onSetAspectRatio(int value) {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");
				// Resizes the active view's width from its current layout height.
				setAspectRatio(value);
			}
		});

		String []eventList = new String[2];
		eventList[0] = "-454262631";
		eventList[1] = "-454262631";
		int []versions = new int[1];
		versions[0] = 3947;
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		if(mPlayer != null) {
			// Stops playback before releasing the current video.
			mPlayer.stopPreview();
			mPlayer.releaseCurrentVideo();
		}
		if(mPreviewThread != null) {
			// Forcing STOPPED lets a later startPreviewPlayback run again, since it only starts
			// from STOPPED or PAUSED.
			mPreviewThread.mPreviewState = mPreviewThread.PREVIEW_STATE_STOPPED;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if(mPreviewThread != null) {
			// quit joins the looper thread, so its running task has ended before the player is
			// deinitialized below.
			mPreviewThread.quit();
			mPreviewThread = null;
		}
		if(mPlayer != null) {
			mPlayer.deInit();
			mPlayer = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "onSurfaceTextureAvailable");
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
		mHaveSurfaceTexture = false;
		// Returning false leaves releasing the SurfaceTexture to the app rather than to the
		// TextureView.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureUpdated");
	}

	private int mSurfaceWidth;
	private int mSurfaceHeight;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		mHaveSurface = true;
		// -1 marks the width as unknown until surfaceChanged reports it; the height keeps its
		// previous value.
		mSurfaceWidth = -1;
		startPreviewThread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged, format=" + format + ", width=" + width + ", height=" + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		mHaveSurface = false;
	}

	private Handler mHandler = new Handler();

	/**
	 * Keeps the view's layout height and recomputes its width, multiplying before the integer
	 * division. For example, height 720 with code 2 gives 720*16/9 = 1280, and with code 3 gives
	 * 960. Codes outside 1 to 5 leave the width unchanged, but the params are still reapplied.
	 * This requires that onCreate found one of the two view types and that the view's params are
	 * FrameLayout params.
	 */
	final void setAspectRatio(int value) {
		FrameLayout.LayoutParams params = null;
		if(mSurfaceView != null)
			params = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
		else if(mTextureView != null) {
			params = (FrameLayout.LayoutParams)mTextureView.getLayoutParams();
		}

		final int height = params.height;

		// Widen the view to match the project's aspect ratio
		switch (value) {
		case 3:
			params.width = height * 4 / 3;
			break;
		case 2:
			params.width = height * 16 / 9;
			break;
		case 1:
			params.width = height * 3 / 2;
			break;
		case 4:
			params.width = height * 5 / 3;
			break;
		case 5:
			params.width = height * 11 / 9;
			break;
		default:
			break;
		}
		Log.d(TAG, "setAspectRatio: " + value + ", size: " + params.width + "x" + params.height);


		// Setting the params again requests a new layout pass with the changed width.
		if(mSurfaceView != null)
			mSurfaceView.setLayoutParams(params);
		else if(mTextureView != null) {
			mTextureView.setLayoutParams(params);
		}
	}

	/**
	 * Creates the preview thread at most once, on the first surface callback. The TextureView path
	 * passes a null holder, since mSurfaceHolder is only set on the SurfaceView path.
	 */
	private void startPreviewThread() {
		if(mPreviewThread == null) {
			mPreviewThread = new PreviewThread(mSurfaceHolder);
		}
		// The same condition as in onLoad, so the start fires on whichever of load or surface
		// arrives last.
		if(mProjectLoaded && (mHaveSurface || mHaveSurfaceTexture)) {
			mPreviewThread.startPreviewPlayback();
		}
	}

	/**
	 * Runs queued preview tasks on its own looper thread.
	 */
	class PreviewThread extends Thread {
		// used for player thread queue management
		private volatile Handler mThreadHandler;
		// ui handler on ui thread's preview activity
		final Handler mMainHandler;
		// preview states
		private final int PREVIEW_STATE_STOPPED	= 0;
		/**
		 * STARTING, STOPPING and PAUSING are transitional states; the stop and pause methods poll
		 * until a STARTING state resolves.
		 */
		private final int PREVIEW_STATE_STARTING= 1;
		private final int PREVIEW_STATE_STARTED	= 2;
		private final int PREVIEW_STATE_STOPPING= 3;
		private final int PREVIEW_STATE_PAUSING	= 4;
		private final int PREVIEW_STATE_PAUSED	= 5;
		int mPreviewState;
		// used to queue runnable for post by processor thread handler
		final Queue mQueue;
        private final SurfaceHolder mSurfaceHolder;
		/**
		 * Pool of 16 preallocated overlay data objects, filled in the constructor.
		 */
		private final Queue mOverlayDataQueue;
		private final int OVERLAY_DATA_COUNT	= 16;

		/**
		 * Creates and starts the preview thread.
		 *
		 * @param holder - The surface holder used for the preview
		 */
		public PreviewThread(final SurfaceHolder holder) {

			// Bound to the main looper, so state updates posted from the preview thread run on the
			// UI thread.
			mMainHandler = new Handler(Looper.getMainLooper());
			mQueue = new LinkedBlockingQueue();
            mSurfaceHolder = holder;
            mPreviewState = PREVIEW_STATE_STOPPED;
			mOverlayDataQueue = new LinkedBlockingQueue();
			for(int i = 0; i < OVERLAY_DATA_COUNT; i++) {
				mOverlayDataQueue.add(new VideoEditor.OverlayData());
			}

			// Started last, after every final field is assigned, so run() sees a fully built
			// object.
			start();
		}

		// runnable to process the processQueue
		private final Runnable mProcessQueueRunnable = new Runnable() {
			@Override
			public void run() {
				while (true) {
					// poll returns null when the queue is empty rather than blocking. The runnable
					// then returns and the looper stays free, so each new task needs another post
					// of this runnable.
					final Runnable r = (Runnable)mQueue.poll();
					if (r == null) {
						return;
					}

					r.run();
				}
			}
		};

		@Override
		public void run() {
			this.setPriority(Thread.MAX_PRIORITY); // give the java more priority
			// Looper.prepare must come before the no-argument Handler below, which binds to this
			// thread's looper.
			Looper.prepare();

			// Set up a handler for posting processing tasks
			mThreadHandler = new Handler();
			// Drains any tasks queued before mThreadHandler existed, which startPreviewPlayback
			// could not post itself.
			mThreadHandler.post(mProcessQueueRunnable);

			// Blocks here, processing messages until quit() stops the looper.
			Looper.loop();
		}

		public void previewFrame(final VideoEditorProject project, final long timeMs, final boolean showOverlay) {
		}

		/**
		 * Starts the preview of the video in this preview thread.
		 */
		final void startPreviewPlayback() {
			if(mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED) {
				// Clearing first drops any start task still waiting, so at most one start is
				// pending.
				mQueue.clear();

				mQueue.add(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the preview thread. startPreview is only called on the
							// TextureView path.
							mPlayer.makeCurrentThread();
							if(mTextureView != null)
								mPlayer.startPreview(mTextureView, 0);
							// The state is written on the main looper only after startPreview
							// returns without throwing.
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									mPreviewState = PREVIEW_STATE_STARTED;
								}
							});
						} catch (Exception e) {
							Log.w(TAG, "Cannot start preview: " + e);
							// On any exception the state returns to STOPPED, so a later start is
							// accepted again, and the stop is reported as user-caused.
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

				// If run() has not yet created the handler, its own initial post will drain this
				// task.
				if (mThreadHandler != null) {
					mThreadHandler.post(mProcessQueueRunnable);
				}
			} else {
				Log.d(TAG, "Preview did not start: " + mPreviewState);
			}
		}

		/**
		 * Stops the video preview from continuing.
		 */
		private void stopPreviewPlayback() {
			// Stopping from STARTED or PAUSED is immediate. From STARTING it waits for the pending
			// start to finish, and from STOPPED or STOPPING it does nothing.
			switch(mPreviewState) {
			case PREVIEW_STATE_STOPPED:
				Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPED");
				/* Nothing to do */
				break;

			case PREVIEW_STATE_STARTED:
				Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTED");
				previewStopped(false);
				break;
			case PREVIEW_STATE_STARTING:
				/**
				 * Let the state machine complete the start and then stop it
				 */
				Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STARTING" + " now" + " PREVIEW_STATE_STOPPING");

				mPreviewState = PREVIEW_STATE_STOPPING;

				// poll until the start has completed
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

			case PREVIEW_STATE_STOPPING:
				Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_STOPPING");
				/**
				 * Do nothing
				 */
				break;

			case PREVIEW_STATE_PAUSED:
				Log.d(TAG, "stopPreviewPlayback: State was PREVIEW_STATE_PAUSED");
				previewStopped(false);
				break;

			// PAUSING has no case here, so calling stop while a pause is pending reaches this
			// throw.
			default:
				throw new IllegalArgumentException("stopPreviewPlayback state: " + mPreviewState);
			}
		}

		/**
		 * Pauses the video preview from continuing.
		 */
		private void pausePreviewPlayback() {
			switch(mPreviewState) {
			case PREVIEW_STATE_STOPPED:
				Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPED");
				/* Nothing to do */
				break;
			case PREVIEW_STATE_STARTED:
				Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTED");
				previewPaused(false);
				break;

			case PREVIEW_STATE_STARTING:
				Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTING" + " now" + " PREVIEW_STATE_STOPPING");

				// Marks the pending start so the poller below can act once it completes.
				mPreviewState = PREVIEW_STATE_PAUSING;
				// Polls like the stop path: after 50 ms it handles STARTED by calling
				// previewStopped, and it polls again only on STOPPING. If the state is still
				// PAUSING at the first check, the polling ends.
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

			case PREVIEW_STATE_STOPPING:
				Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPING");
				/**
				 * Do nothing
				 */
				break;

			case PREVIEW_STATE_PAUSED:
				Log.d(TAG, "pausePreviewPlayback: State was PREVIEW_STATE_PAUSED");
				/* Nothing to do */
				break;

			default:
				throw new IllegalArgumentException("pausePreviewPlayback state: " + mPreviewState);
			}
		}

		/**
		 * Called when the preview is stopped. The user information is passed in.
		 * @param user - Set to true if the user caused the preview to exit
		 */
		final void previewStopped(boolean user) {
			Log.d(TAG, "previewStopped");
		}

		/**
		 * Called when the preview is paused. The user information is passed in.
		 * @param user - Set to true if the user caused the preview to exit
		 */
		private void previewPaused(boolean user) {
			Log.d(TAG, "previewPaused");
		}

		/**
		 * Report the playing status for the project being previewed
		 *
		 * @return boolean - true means the project is currently previewing
		 */
		private boolean isPlaying() {
			// STARTING counts as playing, so a start that is still queued already reports true.
			return (mPreviewState == PREVIEW_STATE_STARTING) || (mPreviewState == PREVIEW_STATE_STARTED);
		}

		/**
		 * Report the preview player is stopped
		 *
		 * @return boolean - true means the preview player is stopped
		 */
		private boolean isStopped() {
			return mPreviewState == PREVIEW_STATE_STOPPED;
		}

		/**
		 * Stops the looper, then joins the thread so its current task has finished before the
		 * queue is cleared; an interrupt during the join is ignored. If run() never created the
		 * handler, only the queue is cleared.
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

	/**
	 * Selection clause with two '?' placeholders, one in each media_type branch, so a query using
	 * it must bind two bucket_id values in order.
	 */
	private static final String testM7
	= "(media_type=1 AND  ( bucket_id = ? ) AND  (is_drm != 1 OR is_drm IS NULL) AND  ((( favorite IS NULL ) OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 )) AND ( htc_type IS NULL OR (htc_type&2>>1=0 AND htc_type&4>>2=0 )))  AND ( ( favorite IS NULL ) OR( favorite&16>>4=0 ) OR( favorite&16>>4=1 AND favorite&32>>5=1 ) ) AND  ( ( NOT _display_name LIKE 'cover%' ) AND ( NOT _display_name LIKE 'front.jpg') AND ( NOT _display_name LIKE 'back.jpg') AND ( NOT _display_name LIKE 'CD.jpg') AND ( NOT _display_name LIKE '~htc%') AND ( NOT _display_name LIKE 'folder%') AND ( NOT _display_name LIKE 'AlbumArt%') AND ( NOT _data LIKE '%/My Music/%') AND ( NOT _data LIKE '%/Music/%') AND ( NOT bucket_id IN ('-2018518343', '-567536916', '274119892')) )) OR (media_type=3 AND  ( bucket_id = ? ) AND  (is_drm != 1 OR is_drm IS NULL) AND ( ( favorite IS NULL ) OR( favorite&64>>6<>1 ) ) AND ( NOT bucket_id IN ('274119892')) ) ";

	private static final String testSQLEvita = "_data LIKE '%/storage/sdcard0/DCIM/100MEDIA%'";

	private static final String testSQLM7 = "_data LIKE '%/storage/sdcard0/Demo/Pobow%'";

	private static final String testeventid = "-0375125889";
}
