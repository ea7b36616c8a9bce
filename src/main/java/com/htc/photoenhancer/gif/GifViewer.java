/*
 * Plays a sequence of frames, taken from the FrameController singleton, as an animation on a
 * SurfaceView. A producer HandlerThread renders frame bitmaps into a shared queue of at most ten.
 * A consumer HandlerThread polls that queue and draws one bitmap every mDuration milliseconds,
 * recycling each one after use. A handler on the constructing thread's looper creates both threads
 * once the surface exists, and calls stop() when the consumer reports that every pass has been
 * drawn. Callers must call init() before start(), stop() or deinit() take effect; whenever
 * playback is idle, the first frame is drawn instead.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.htc.photoenhancer.gif.control.Frame;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.gif.effect.PresetXML;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class GifViewer extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Context mContext;
	private PresetXML mPresetXML;
	/**
	 * Shared by both worker threads. The producer checks the size before calling add, because add
	 * on a full ArrayBlockingQueue throws rather than waits.
	 */
	private BlockingQueue<Bitmap> mBitmapQueue = new ArrayBlockingQueue<Bitmap>(10);
	private Paint mPaint = new Paint();
	private boolean mbSurfaceCreated = false;

	private ArrayList<Frame> mFrames;
	private Rect mSrcRect = new Rect(0, 0, 0, 0);
	private Rect mDstRect = new Rect(0, 0, 0, 0);
	private int mVHColorType = -1;

	private int mWidth = 480;
	private int mHeight = 272;
	private int mDuration = 80;
	private FrameController.Loop mLoop = FrameController.Loop.FORWARD;
	/**
	 * Number of passes over the frames; zero or a negative value keeps the producer looping until
	 * stop().
	 */
	private int mRunTimes = 5;

	private HandlerThread mBitmapThread;
	private BitmapHandler mBitmapHandler;
	private HandlerThread mPlayingThread;
	private PlayingHandler mPlayingHandler;
	/**
	 * Written by the producer after its last pass and read by the consumer, which ends playback
	 * only when this is set and the queue is empty.
	 */
	private boolean mbGetBitmapFinish = false;
	private boolean mbInit = false;
	private boolean mbPlaying = false;

	private static final int MAX_BITMAP_QUEUE_SIZE = 10;
	private static final int MSG_START_BITMAP_THREAD = 1;
	private static final int MSG_STOP_ALL_THREADS = 2;
	private static final int MSG_GET_BITMAP_FOR_QUEUE = 3;
	private static final int MSG_PLAY_BITMAP = 4;
	private static final int MSG_SHOW_FIRST_BITMAP = 5;
	private static final String TAG = "GifViewer";

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructed the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_BITMAP_THREAD:
				// If the surface does not exist yet, the message reposts itself every 300 ms until
				// it does, or until playback or init is cancelled.
				if (mbInit && mbPlaying) {
					if (mbSurfaceCreated) {
						// The null checks stop a repeated start message from creating a second
						// pair of threads.
						if (mBitmapThread == null) {
							mBitmapThread = new HandlerThread("Bitmap Handler Thread");
							mBitmapThread.start();
							mBitmapHandler = new BitmapHandler(mBitmapThread.getLooper());
							mbGetBitmapFinish = false;
							mBitmapHandler.sendEmptyMessage(MSG_GET_BITMAP_FOR_QUEUE);
						}
						if (mPlayingThread == null) {
							mPlayingThread = new HandlerThread("Playing Handler Thread");
							mPlayingThread.start();
							mPlayingHandler = new PlayingHandler(mPlayingThread.getLooper());
							// The first draw is delayed 300 ms to give the producer time to fill
							// the queue.
							mPlayingHandler.sendEmptyMessageDelayed(MSG_PLAY_BITMAP, 300);
						}
					} else {
						// Surface not ready yet, retry later
						removeMessages(MSG_START_BITMAP_THREAD);
						sendEmptyMessageDelayed(MSG_START_BITMAP_THREAD, 300);
					}
				}
				break;
			case MSG_STOP_ALL_THREADS:
				stop();
				break;
			case MSG_SHOW_FIRST_BITMAP: {
				// The first frame is shown only while idle, so it never overwrites running
				// playback.
				if (mbPlaying) {
					Log.d(TAG, "PlayingHandler:  First bitmap: Break. Playing");
					break;
				}

				Log.d(TAG, "MSG_SHOW_FIRST_BITMAP: mLoop == " + mLoop);
				ArrayList<Frame> frames = FrameController.getInstance().getSelectedFrames(mLoop);
				if (frames == null || frames.size() == 0) {
					Log.d(TAG, "PlayingHandler:  First bitmap: Break. Frame is empty");
					break;
				}
				Frame frame = frames.get(0);
				if (frame == null) {
					Log.d(TAG, "PlayingHandler:  First bitmap: Break. frame is null.");
					break;
				}
				Bitmap bitmap;
				// Both context and preset must be set to render with the effect; otherwise the
				// plain 256-colour bitmap is used, as in the producer.
				if (mContext != null && mPresetXML != null) {
					bitmap = frame.get256BitmapFromHtcVHEffect(mContext, mWidth, mHeight, mVHColorType);
				} else {
					bitmap = frame.get256Bitmap(mWidth, mHeight);
				}
				if (bitmap != null && bitmap.isRecycled() == false) {
					Canvas canvas = mHolder.lockCanvas(null);
					if (canvas != null) {
						canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
						mHolder.unlockCanvasAndPost(canvas);
					} else {
						Log.d(TAG, "PlayingHandler:  First bitmap: Break. canvas is null");
					}
					bitmap.recycle();
				} else {
					Log.d(TAG, "PlayingHandler:  First bitmap: Break. bitmap is null.");
				}
				break;
			}
			}
		}
	};

	/**
	 * Consumer running on mPlayingThread: it draws one queued bitmap per message and reschedules
	 * itself.
	 */
	private class PlayingHandler extends Handler {
		/**
		 * Once set, this handler never reposts, even if a message is already being handled when
		 * stop() runs.
		 */
		private boolean mbStop = false;

		public PlayingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mbInit == false) {
				Log.d(TAG, "PlayingHandler: Break when deinit");
				return;
			} else if (mbSurfaceCreated == false) {
				Log.d(TAG, "PlayingHandler: Break. No surface exist");
				// While the surface is gone, playback waits by rechecking every 300 ms instead of
				// dropping frames.
				if (msg.what == MSG_PLAY_BITMAP && mbStop == false && mbPlaying) {
					// Check again later so playback continues once the surface is back.
					removeMessages(MSG_PLAY_BITMAP);
					sendEmptyMessageDelayed(MSG_PLAY_BITMAP, 300);
				}
				return;
			}

			switch (msg.what) {
			case MSG_PLAY_BITMAP: {
				if (mbPlaying == false) {
					Log.d(TAG, "PlayingHandler: Break when stop");
					break;
				}

				if (mBitmapQueue.isEmpty() == false) {
					Bitmap bitmap = mBitmapQueue.poll();
					if (bitmap != null && bitmap.isRecycled() == false) {
						Canvas canvas = mHolder.lockCanvas(null);
						if (canvas != null) {
							canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
							mHolder.unlockCanvasAndPost(canvas);
						} else {
							Log.d(TAG, "PlayingHandler: Break. canvas is null");
						}

						bitmap.recycle();
					} else {
						Log.d(TAG, "PlayingHandler: bitmap is null");
					}

					// The next draw is scheduled mDuration later; with the default 80 ms that
					// gives about 12 frames per second.
					if (mbStop == false && mPlayingThread != null && mPlayingThread.isInterrupted() == false) {
						removeMessages(MSG_PLAY_BITMAP);
						sendEmptyMessageDelayed(MSG_PLAY_BITMAP, mDuration);
					}
				} else {
					// An empty queue with the producer finished means all passes were drawn; the
					// flag is cleared so a later run starts fresh. Otherwise the consumer waits
					// 300 ms for the producer.
					if (mbGetBitmapFinish) {
						mbGetBitmapFinish = false;
						Log.d(TAG, "PlayingHandler: Play bitmap completed. " + mRunTimes);
						mHandler.sendEmptyMessage(MSG_STOP_ALL_THREADS);
					} else if (mbStop == false && mPlayingThread != null && mPlayingThread.isInterrupted() == false) {
						removeMessages(MSG_PLAY_BITMAP);
						sendEmptyMessageDelayed(MSG_PLAY_BITMAP, 300);
					}
				}
				break;
			}
			}
		}

		public void doStop() {
			mbStop = true;
		}
	}

	/**
	 * Producer running on mBitmapThread: each message renders the next frame and queues it.
	 */
	private class BitmapHandler extends Handler {
		private boolean mbStop = false;
		/**
		 * runTimes is the current pass, counting from 1. Example: with 3 frames and mRunTimes 2,
		 * indices 0 to 2 fill pass 1; index 3 wraps to pass 2; the next wrap makes runTimes 3,
		 * which is greater than 2, so the producer finishes after 6 bitmaps.
		 */
		private int runTimes = 1;
		private int frameIndex = 0;

		public BitmapHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mbInit == false) {
				Log.d(TAG, "BitmapHandler: Break when deinit");
				return;
			}

			switch (msg.what) {
			case MSG_GET_BITMAP_FOR_QUEUE: {
				if (mbPlaying == false) {
					Log.d(TAG, "BitmapHandler: Break when stop");
					break;
				}

				if (frameIndex >= mFrames.size()) {
					frameIndex = 0;
					runTimes++;
					if (mRunTimes > 0 && runTimes > mRunTimes) {
						mbGetBitmapFinish = true;
						Log.d(TAG, "BitmapHandler: Get bitmap completed. " + mRunTimes);
						break;
					}
				}

				Bitmap bitmap = null;
				// When the queue is full, the producer retries in 300 ms instead of blocking its
				// thread.
				if (mBitmapQueue.size() >= MAX_BITMAP_QUEUE_SIZE) {
					if (mbStop == false && mBitmapThread != null && mBitmapThread.isInterrupted() == false) {
						removeMessages(MSG_GET_BITMAP_FOR_QUEUE);
						sendEmptyMessageDelayed(MSG_GET_BITMAP_FOR_QUEUE, 300);
					}
					break;
				}

				Frame frame = mFrames.get(frameIndex);
				if (frame == null) {
					Log.d(TAG, "BitmapHandler: Break. frame is null. " + frameIndex);
					break;
				}

				if (mContext != null && mPresetXML != null) {
					bitmap = frame.get256BitmapFromHtcVHEffect(mContext, mWidth, mHeight, mVHColorType);
				} else {
					bitmap = frame.get256Bitmap(mWidth, mHeight);
				}

				// A null bitmap is skipped, but frameIndex still advances, so that frame is
				// missing from the playback.
				if (bitmap != null) {
					mBitmapQueue.add(bitmap);
				}

				frameIndex++;
				// The next frame is requested at once, so the queue fills as fast as rendering
				// allows until it is full.
				if (mbStop == false && mBitmapThread != null && mBitmapThread.isInterrupted() == false) {
					removeMessages(MSG_GET_BITMAP_FOR_QUEUE);
					sendEmptyMessage(MSG_GET_BITMAP_FOR_QUEUE);
				}
				break;
			}
			}
		}

		public void doStop() {
			mbStop = true;
		}
	}

	public GifViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated +++");
		// Both worker handlers read this flag before touching mHolder.
		mbSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed +++");
		mbSurfaceCreated = false;
	}

	/**
	 * Fits the frame into the surface with its aspect ratio kept. Example: a 480x272 frame on a
	 * 1080x1920 surface gives newHeight 272*1080/480 = 612, which fits, so the frame is centred at
	 * top 654 and mDstRect becomes (0, 654, 1080, 1266).
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "surfaceChanged +++");

		// Fit the image into the surface keeping its aspect ratio
		int newHeight = mHeight * w / mWidth;
		if (newHeight <= h) {
			int top = (h - newHeight) / 2;
			int bottom = top + newHeight;
			mDstRect.set(0, top, w, bottom);
		} else {
			int newWidth = mWidth * h / mHeight;
			int left = (w - newWidth) / 2;
			int right = left + newWidth;
			mDstRect.set(left, 0, right, h);
		}

		Log.d(TAG, "surfaceChanged: mDstRect.left = " + mDstRect.left + ", top = " + mDstRect.top + ", right = "
				+ mDstRect.right + ", bottom = " + mDstRect.bottom);
		
		// When idle, the first frame is redrawn so it matches the new destination size.
		if (mbPlaying == false) {
			Log.d(TAG, "surfaceChanged: mLoop == " + mLoop);
			mHandler.sendEmptyMessage(MSG_SHOW_FIRST_BITMAP);
		}
	}

	/**
	 * Variant without effect rendering: context and preset are null and the colour type is -1.
	 */
	public boolean init(int width, int height, int duration, FrameController.Loop loop, int rumTimes) {
		return init(null, null, width, height, duration, loop, rumTimes, -1);
	}

	/**
	 * Fails and changes nothing if already initialised, if width, height or duration is not
	 * positive, or if the loop mode selects no frames. The source rect covers the full width by
	 * height of each rendered bitmap.
	 */
	public boolean init(Context context, PresetXML presetXML, int width, int height, int duration,
			FrameController.Loop loop, int rumTimes, int vhColorType) {
		boolean ret = false;

		Log.d(TAG, "init() +++, loop == " + loop);
		if (mbInit) {
			Log.w(TAG, "init() fail. Initialized");
		} else if (width <= 0 || height <= 0 || duration <= 0) {
			Log.w(TAG, "init() fail. Argument is wrong");
		} else {
			ArrayList<Frame> frames = FrameController.getInstance().getSelectedFrames(loop);
			if (frames != null && frames.size() != 0) {
				mFrames = frames;
				mContext = context;
				mPresetXML = presetXML;
				mVHColorType = vhColorType;
				mWidth = width;
				mHeight = height;
				mDuration = duration;
				mLoop = loop;
				mRunTimes = rumTimes;
				mSrcRect.set(0, 0, width, height);
				mbInit = true;
				ret = true;
				Log.d(TAG, "init() --- " + mWidth + ", " + mHeight + ", " + mLoop + ", " + mDuration);
			} else {
				Log.w(TAG, "init() fail. Frame is empty");
			}
		}

		return ret;
	}

	/**
	 * Calls stop() and then empties the queue as well, since stop() does nothing when playback is
	 * not running.
	 */
	public boolean deinit() {
		boolean ret = false;

		Log.d(TAG, "deinit() +++");
		if (mbInit == false) {
			Log.w(TAG, "deinit() fail. No initialize");
		} else {
			stop();

			while (mBitmapQueue.isEmpty() == false) {
				Bitmap bitmap = mBitmapQueue.poll();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			Log.w(TAG, "deinit() mBitmapQueue.size = " + mBitmapQueue.size());

			mbInit = false;
			ret = true;
			Log.d(TAG, "deinit() ---");
		}

		return ret;
	}

	/**
	 * Only sets the flag and posts the start message; the threads are created later on the main
	 * handler, after the surface exists.
	 */
	public boolean start() {
		boolean ret = false;

		Log.d(TAG, "start() +++");
		if (mbInit == false) {
			Log.w(TAG, "start() fail. No initialize");
		} else if (mbPlaying) {
			Log.w(TAG, "start() fail. Running");
		} else {
			mbPlaying = true;
			mHandler.removeMessages(MSG_START_BITMAP_THREAD);
			mHandler.sendEmptyMessage(MSG_START_BITMAP_THREAD);
			ret = true;
		}

		return ret;
	}

	public boolean stop() {
		boolean ret = false;

		Log.d(TAG, "stop() +++");
		if (mbInit == false) {
			Log.w(TAG, "stop() fail. No initialize");
		} else if (mbPlaying == false) {
			Log.w(TAG, "start() fail. No run");
		} else {
			// The flag is cleared first, so any message already running in a worker breaks out
			// instead of drawing or rendering.
			mbPlaying = false;

			if (mBitmapHandler != null) {
				mBitmapHandler.doStop();
				mBitmapHandler.removeCallbacksAndMessages(null);
			}
			if (mPlayingHandler != null) {
				mPlayingHandler.doStop();
				mPlayingHandler.removeCallbacksAndMessages(null);
			}

			// HandlerThread.quit returns false once the thread has stopped, so each reference is
			// cleared only after its thread ends. The loop waits at most 10 x 300 ms, sleeping on
			// the calling thread, and references to threads still alive after that stay set.
			if (mBitmapThread != null || mPlayingThread != null) {
				if (mBitmapThread != null) {
					mBitmapThread.quit();
				}
				if (mPlayingThread != null) {
					mPlayingThread.quit();
				}
				// Wait until both threads report that they have exited
				int retryNum = 10;
				while (retryNum > 0) {
					if (mBitmapThread != null && mBitmapThread.quit() == false) {
						mBitmapThread = null;
					}
					if (mPlayingThread != null && mPlayingThread.quit() == false) {
						mPlayingThread = null;
					}
					if (mBitmapThread == null && mPlayingThread == null) {
						break;
					} else {
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (--retryNum == 0) {
							Log.e(TAG, "stop() fail. Bitmap thread or Playing thread stop fail.");
						}
					}
				}
			}

			// Bitmaps rendered but never drawn are recycled here.
			while (mBitmapQueue.isEmpty() == false) {
				Bitmap bitmap = mBitmapQueue.poll();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}

			// Queues the first frame to be drawn again as the idle view.
			mHandler.sendEmptyMessage(MSG_SHOW_FIRST_BITMAP);

			ret = true;
		}

		return ret;
	}

	public boolean isPlaying() {
		return mbPlaying;
	}
}
