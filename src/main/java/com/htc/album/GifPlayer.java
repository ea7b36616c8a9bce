/*
 * Full-screen activity that plays an animated GIF from a file path extra or from a content or DRM
 * URI. Frames are decoded on a background thread and shown through the activity's Handler.
 * GifPresenter joins the two sides on its own monitor: the decoder publishes one scaled frame into
 * mBitmap and advances mCurrentBmpPos, while DisplayNextFrame shows that frame, advances
 * mCurrentDispPos and reschedules itself after the frame's duration. Tapping the view toggles
 * Pause and Play along with a centred play indicator, onResume can start playback and onPause
 * stops it, and the activity finishes after the last frame.
 */
package com.htc.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.InputStream;

public class GifPlayer extends Activity {

    private static final boolean DBG = false;

    private ImageGifView mImageView;
    private GifPresenter mGifPresenter;
    private static String TAG = "GIFPlayer";

    private boolean mIsDrm;

    /**
     * Frames are shrunk by an integer divisor toward this edge length in pixels; see
     * countSampling.
     */
    private static final int TARGET_SIZE = 240;
    /**
     * Used only for postDelayed runnables and handles no messages. It is bound to the looper of
     * the thread that constructs the activity, so posted frame updates run there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A URI whose authority is "drm" marks protected content. The presenter reads it through
        // DrmManager, and one image right is consumed below.
        if (uri != null && "drm".equals(uri.getAuthority())) {
            mIsDrm = true;
        }

        // A "path" extra wins over the intent URI; the URI is decoded only when no path is given.
        String path = intent.getStringExtra("path");
        boolean contentUri = false;
        if (path != null)
            contentUri = false; // decode from file path.
        else if (uri != null)
            contentUri = true; // decode from uri.
        mImageView = new ImageGifView(this);
        // requestWindowFeature has to come before setContentView, otherwise the platform throws
        // when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(mImageView);
        this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        // Building the presenter parses the GIF in mode 1 but starts no playback; onResume is what
        // calls Play.
        if (contentUri == false)
            mGifPresenter = new GifPresenter(mImageView, path);
        else {
            mGifPresenter = new GifPresenter(mImageView,
                                    uri, getContentResolver());
        }
        if (mIsDrm) {
            DrmManager.consumeDrmImageRight(this, uri);
        }

        // Pausing shows the play indicator and playing hides it. invalidate makes onDraw pick up
        // the new indicator state at once.
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != mGifPresenter) {

                    if (mGifPresenter.isPlaying()) {
                        mGifPresenter.Pause();
                        mImageView.showIndicator(true);
                    } else {
                        mGifPresenter.Play();
                        mImageView.showIndicator(false);
                    }

                    mImageView.invalidate();
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "low memory");
        // Only asks the VM to collect garbage; no decoded frames are dropped here.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the indicator bitmap first, then frees the parser and frame cache. FreeResource
        // also clears the presenter's own references.
        if (null != mImageView) {
            mImageView.release();
            mImageView = null;
        }
        if (null != mGifPresenter) {
            mGifPresenter.FreeResource();
            mGifPresenter = null;
        }


        if (TAG != null)
            TAG = null;
        Log.i(TAG, "onDestroy");

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
        Log.i(TAG, "onPause");
        Util.memUsageTrace(TAG + "::onPause");
        // Pause blocks until the decode thread has exited, so no decoding goes on while the
        // activity is paused.
        if (mGifPresenter != null) {
            mGifPresenter.Pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0,0);
        Log.i(TAG, "onResume");
        Util.memUsageTrace(TAG + "::onResume");
        // Playback restarts here only while mStop is false, as it is right after construction.
        // Pause, whether from a tap or from onPause, sets it to true.
        if (mGifPresenter != null && !mGifPresenter.mStop) {
            mGifPresenter.Play();
        }
    }

    /**
     * Picks one integer divisor for both edges: the larger of the two edge ratios to TARGET_SIZE,
     * lowered by one for each edge that would otherwise fall below TARGET_SIZE. For example,
     * 1000x600 gives ratios 4 and 2, so the divisor starts at 4. 1000/4=250 is kept, but 600/4=150
     * is under 240, so the divisor drops to 3 and the result is {333, 200}.
     */
    private int[] countSampling(Rect frameRect) {

        System.currentTimeMillis();
        int srcWidth = frameRect.right-frameRect.left;
        int srcHeight = frameRect.bottom-frameRect.top;

        int widthRatio = srcWidth/TARGET_SIZE;
        int heightRatio = srcHeight/TARGET_SIZE;

        int sampleSize = Math.max(widthRatio, heightRatio); //get the smallest scale value.

        // Zero means both edges are already under TARGET_SIZE. Returning here keeps the original
        // size and avoids a division by zero.
        if (sampleSize == 0) {
            return new int[] {srcWidth, srcHeight};
        }

        // Each edge can lower the divisor once, and the sampleSize > 1 guard keeps it at least 1.
        // For 480x480 the divisor 2 gives exactly 240 and is kept.
        if ((sampleSize > 1) && (srcWidth > TARGET_SIZE)) {
            if ((srcWidth/sampleSize) < TARGET_SIZE)
                sampleSize--;
        }
        if ((sampleSize > 1) && (srcHeight > TARGET_SIZE)) {
            if ((srcHeight/sampleSize) < TARGET_SIZE)
                sampleSize--;
        }

        System.currentTimeMillis();
        return new int[] { srcWidth/sampleSize, srcHeight/sampleSize } ;
    }

    /**
     * ImageView that draws the playback_fullscreen icon over the current frame while
     * mShowIndicator is set.
     */
    class ImageGifView extends ImageView {
        private Bitmap mVideoIndicator;
        private boolean mShowIndicator;

        public ImageGifView(Context context) {
            super(context);

            mVideoIndicator = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.playback_fullscreen);
            mShowIndicator = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mShowIndicator)
                drawVideoIndicator(canvas);
        }

        private void drawVideoIndicator(Canvas canvas){
            // Centred by halving the spare space: a 480-pixel-wide view and an 80-pixel-wide icon
            // put the icon at x=200.
            if (!mVideoIndicator.isRecycled())
                canvas.drawBitmap(mVideoIndicator,
                        (getWidth() - mVideoIndicator.getWidth()) / 2,
                        (getHeight() - mVideoIndicator.getHeight()) / 2, null);
        }

        public void showIndicator(boolean bShow){
            mShowIndicator = bShow;
        }

        /**
         * Called from onDestroy and also from GifPresenter.ClearDataMember whenever a view is
         * attached.
         */
        public void release() {
            if (null != mVideoIndicator) {
                mVideoIndicator.recycle();
                mVideoIndicator = null;
            }
        }
    }

    public class GifPresenter {
        public static final String LOG_TAG = "GifPresenter";

        private ImageGifView mGifView;
        private GifView.FrameByFrameData mFrameByFrameData;
        private int mFrameCount;
        /**
         * Count of frames the decode thread has finished, whether decoded or skipped; it is also
         * the index of the frame it decodes next.
         */
        private int mCurrentBmpPos;
        /**
         * Display time of the frame held in mBitmap, as reported by the parser.
         */
        private int mCurrentBmpDuration;
        /**
         * Count of frames already shown; the decoder waits while mCurrentBmpPos is ahead of this.
         */
        private int mCurrentDispPos;
        /**
         * Set by Pause and cleared by Play; the decode loop and the display rescheduling both stop
         * once it is true.
         */
        private boolean mStop;
        private Bitmap mBitmap;
        private DecodeThread mDecodeThread;
        /**
         * Scaled output size, computed from the first frame and reused for every later frame.
         */
        int[] newSize = null;

        /**
         * Both constructors load in mode 1, which parses the data and counts frames; frame pixels
         * come later from decode on the worker thread.
         */
        public GifPresenter( ImageGifView gifView,
                             Uri uri, ContentResolver cr) {

            ClearDataMember();
            mGifView = gifView;
            if ("drm".equals(uri.getAuthority())) {
                Log.d("DRM","gif play uri "+uri);
                InputStream is = DrmManager.getDrmImageContent(GifPlayer.this, uri);
                mFrameByFrameData = new GifView.FrameByFrameData(is);
                mFrameByFrameData.LoadData(1);
                mFrameCount = mFrameByFrameData.getCount();
            }
            else {
                mFrameByFrameData = new GifView.FrameByFrameData(uri, cr);
                mFrameByFrameData.LoadData(1);
                mFrameCount = mFrameByFrameData.getCount();
            }
        }

        public GifPresenter( ImageGifView gifView,
                             String fileName) {

            ClearDataMember();

            mGifView = gifView;
            mFrameByFrameData =new GifView.FrameByFrameData(fileName);
            mFrameByFrameData.LoadData(1);
            mFrameCount = mFrameByFrameData.getCount();
        }

        /**
         * Resets playback to frame 0 and drops the decoder, view and frame data references,
         * releasing the view's icon as it does so. When called from the constructors, mGifView is
         * still null, so nothing is released.
         */
        private void ClearDataMember() {
            mBitmap = null;
            mCurrentBmpPos = 0;
            mCurrentDispPos = 0;
            mFrameCount = 0;
            mCurrentBmpDuration = 0;
            mStop = false;

            mDecodeThread = null;
            if (mGifView != null)
                mGifView.release();
            mGifView = null;
            mFrameByFrameData = null;
        }

        /**
         * Starts a decode thread, creating a new one when Pause has cleared it, because a Thread
         * can be started only once. It then shows the next frame synchronously, which may wait on
         * the monitor until the decoder publishes one.
         */
        public void Play() {
            if (mFrameCount == 0)
                mFrameCount = mFrameByFrameData.getCount();

            mStop = false;
            if (null == mDecodeThread)
                mDecodeThread = new DecodeThread();
            mDecodeThread.start();
            DisplayNextFrame();
        }

        public void FreeResource() {


            if (null != mFrameByFrameData) {
                mFrameByFrameData.FreeResource();
            }

            ClearDataMember();
        }

        public void Pause() {

            if (!mStop) {
                mStop = true;

                // Removing the pending display callback first stops DisplayNextFrame from being
                // posted again. notifyAll then wakes a decoder that is waiting for the screen, so
                // its loop sees mStop and ends before the join.
                mHandler.removeCallbacks(mDispRunnable);

                synchronized(this) {
                    notifyAll();
                }

                try {
                    Log.i(TAG, "before decode thread's join");
                    mDecodeThread.join();
                    Log.i(TAG, "after decode thread join");
                } catch (InterruptedException ie) {
                }
                // Cleared so the next Play builds a fresh thread.
                mDecodeThread = null;
                Log.i(TAG, "End Pause()");
            }
        }

        public boolean isPlaying() {
            return (!mStop);
        }

        /**
         * Posted through mHandler with the current frame's duration, so each frame stays on screen
         * for that long.
         */
        private Runnable mDispRunnable = new Runnable() {
            public void run() {
                DisplayNextFrame();
            }
        };
        /**
         * Shows the frame the decoder last published, notifies the decoder and reschedules itself
         * after that frame's duration. When no new frame is ready, it waits on the monitor unless
         * every frame has already been decoded. Once the shown count reaches mFrameCount, it posts
         * finish() after the last duration instead of rescheduling. With zero frames this happens
         * on the first call.
         */
        private void DisplayNextFrame() {
            long delay = 0;

            synchronized(this) {

                try {

                    if (mCurrentBmpPos <= mCurrentDispPos) {
                        Log.d(LOG_TAG, "[HTCAlbum][GifPresenter][DisplayNextFrame] wait begin");
                        if( mCurrentBmpPos < mFrameCount)
                            wait();

                        Log.d(LOG_TAG, "[HTCAlbum][GifPresenter][DisplayNextFrame] wait end");
                    }

                    mGifView.setImageBitmap(mBitmap);

                    delay = mCurrentBmpDuration;
                    ++mCurrentDispPos;
                    if (mCurrentDispPos >= mFrameCount) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, delay);
                        // Only the presenter's reference is cleared; the view keeps showing the
                        // last frame until the activity finishes.
                        mBitmap = null;
                        return;
                    }

                    // Wakes the decode thread, which waits while it is one frame ahead.
                    notify();
                } catch (InterruptedException e) {
                }
            }

            // Not rescheduled once paused; Play starts the chain again.
            if (!mStop) {
                mHandler.postDelayed(mDispRunnable, delay);
            }
        }

        /**
         * Decodes frames in order into the parser's shared bitmap, scales each one to newSize and
         * publishes it under the presenter monitor. It waits whenever a published frame has not
         * been shown yet, and ends when all frames are done or mStop is set.
         */
        private class DecodeThread extends Thread {
            @Override
            public void run() {

                int[] nDurations = new int[2];
                boolean bRes = true;
                Bitmap[] bitmapRes = new Bitmap[1];
                while (GifPresenter.this.mCurrentBmpPos < GifPresenter.this.mFrameCount && !mStop) {
                    // Decoding runs outside the lock, so the display side can show the previous
                    // frame at the same time.
                    bRes = mFrameByFrameData.decode( GifPresenter.this.mCurrentBmpPos,
                                                     bitmapRes,
                                                     nDurations);
                    if (bRes) {
                        synchronized(GifPresenter.this) {
                            try {
                                if (GifPresenter.this.mCurrentBmpPos > GifPresenter.this.mCurrentDispPos &&
                                    !mStop) {
                                    Log.d(LOG_TAG, "[HTCAlbum][GifPresenter][DecodeThread::run] wait begin");
                                    GifPresenter.this.wait();
                                    Log.d(LOG_TAG, "[HTCAlbum][GifPresenter][DecodeThread::run] wait end");
                                }

                                // The output size comes from frame 0's rectangle in the parser. If
                                // that rectangle is unavailable, the first decoded bitmap's size
                                // is used instead.
                                if( 0 == GifPresenter.this.mCurrentBmpPos) {
                                    Rect frameRect = mFrameByFrameData.getFrameRect(GifPresenter.this.mCurrentBmpPos);
                                    if (frameRect != null)
                                        newSize = countSampling(frameRect);
                                }
                                if (newSize == null)
                                    newSize = countSampling(new Rect(0, 0, bitmapRes[0].getWidth(), bitmapRes[0].getHeight()));
                                
                                GifPresenter.this.mBitmap = Bitmap.createScaledBitmap(bitmapRes[0],
                                                                                      newSize[0],
                                                                                      newSize[1], false);
                                // createScaledBitmap can hand back the source itself. Because
                                // decode reuses one bitmap for every frame, the copy keeps the
                                // frame on screen from being overwritten by the next decode.
                                if (GifPresenter.this.mBitmap == bitmapRes[0])
                                    GifPresenter.this.mBitmap = bitmapRes[0].copy(bitmapRes[0].getConfig(), false);
                                // The duration is stored with the bitmap, so the display side
                                // delays by the frame it has just shown.
                                GifPresenter.this.mCurrentBmpDuration = nDurations[0];
                                ++GifPresenter.this.mCurrentBmpPos;

                                GifPresenter.this.notify();
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        // The frame is skipped, so the previous bitmap stays on screen for one
                        // more frame.
                        Log.d(GifPlayer.TAG, "Fail to decode the " + GifPresenter.this.mCurrentBmpPos + "frame.");
                        synchronized(GifPresenter.this) {
                            try {
                                // Same one-frame-ahead wait as on success. The counter still
                                // advances, so both the loop and the display side move past the
                                // failed frame.
                                if (GifPresenter.this.mCurrentBmpPos > GifPresenter.this.mCurrentDispPos &&
                                    !mStop) {
                                    GifPresenter.this.wait();
                                }
                                ++GifPresenter.this.mCurrentBmpPos;
                                GifPresenter.this.notify();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
    }
}
