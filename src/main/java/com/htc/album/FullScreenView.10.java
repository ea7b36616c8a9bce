package com.htc.album;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;
import com.htc.album.onlineAlbum.OnlineDataCenter;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent,OnMenuCallback{

    public static class ImageViewTouch extends ImageViewTouchBase {
        private float[] mTopLeft;
        private float[] mBotRight;
        private String mMimeType;
        private boolean mDoScrollBounce;
        private boolean mDoPinchZoomBounce;
        private float mPinchZoomBounceInterval = 0.07f;
		String mFileName;
        private int mOnlineLoadingIndicator = 6;
        /**
         * For "next", maps the bitmap's left edge and reports true once it sits more than diffX
         * right of the view's left side. For "previous", maps the right edge and reports true once
         * that edge plus diffX is still left of the view's right side.
         */
        protected boolean isShiftedToNextImage(boolean isNext, int diffX) {
            Bitmap lastBitmap = mBitmapDisplayed;
            Matrix m = getImageViewMatrix();
            if (isNext) {
                float[] mapPoint = { 0, 0 };
                m.mapPoints(mapPoint);
                return mapPoint[0] > diffX;
            } else {
                int lastBitmapWidth = 0;
                // With no bitmap the view width stands in for the bitmap width, so the check still
                // gives an answer.
                if (lastBitmap != null) {
                    lastBitmapWidth = lastBitmap.getWidth();
                } else {
                    lastBitmapWidth = getWidth();
                }
                float[] mapPoint = { lastBitmapWidth, 0 };
                m.mapPoints(mapPoint);
                return mapPoint[0] + diffX < getWidth();
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (mViewImage != null) {
                drawDrmFileName(canvas);
                // Type 2 draws only the corrupt indicator and never the bitmap.
                if ( mType == 2) {
                    drawCorruptIndicator(canvas);
                } else if (!disableDrawing && mViewImage != null) {
                    if (mBitmapDisplayed != null && !mBitmapDisplayed.isRecycled()) {
                        // When fast drawing is on, the bounce steps are skipped. The bitmap is
                        // drawn straight through mDisplayMatrix, with super.onDraw as the
                        // fallback.
                        if (ScaleFastBitmapDrawble.mUsingFastDrawble == 0) {
                            // Both bounce steps change the matrix before super.onDraw, so each
                            // frame draws with the adjusted position.
                            doPinchZoomBouceBack();
                            doScrollBounceBack(canvas);
                            super.onDraw(canvas);
                        } else {
                            boolean bFastBitmap = drawZoomImgDirectlyByMatrix(canvas,mBitmapDisplayed, mDisplayMatrix);
                            if (!bFastBitmap) {
                                super.onDraw(canvas);
                            }
                        }
                        if (!mViewImage.mIsOnlineAlbum) {
                            drawVideoIndicator(canvas);
                            drawDrmSmallIndicator(canvas);
                        } else {
                            drawLoadedIndicator(canvas);
                        }
                    } else {
                        if (mbDrm) {
                            drawDrmBigIndicator(canvas);
						}
						if ( mViewImage.mIsOnlineAlbum ) {
							drawLoadedIndicator(canvas);
						}
                    }
                }
            }
        }

        private boolean drawZoomImgDirectlyByMatrix(Canvas canvas, Bitmap bitmp, Matrix mx) {
            boolean result = false;
            if (bitmp != null && canvas != null && mx != null) {
                canvas.drawBitmap(bitmp, mx, null);
                result = true;
            }
            return result;
        }

        private void drawIndexNumber(Canvas canvas){
		}

        private void drawDrmFileName(Canvas canvas) {
			if (mbDrm && mViewImage != null && mViewImage.mDrmMsgPaint != null) {
				canvas.drawText(mFileName, 10, 30, mViewImage.mDrmMsgPaint);
			}
        }

        private void drawCorruptIndicator(Canvas canvas) {
            ImageViewTouch v = this;
            FullScreenView imageView = v.mViewImage;
            if (imageView != null) {
                Bitmap b = imageView.mCorruptIndicator;
                if ((b != null) && (!b.isRecycled())) {
                    canvas.drawBitmap(b,
                            ((v.getWidth() - b.getWidth()) / 2),
                            ((v.getHeight() - b.getHeight()) / 2), null);
                }
            }
        }

        private void drawVideoIndicator(Canvas canvas) {
            ImageViewTouch v = this;
            if (v.mType == 1) {
                FullScreenView imageView = v.mViewImage;
                if (imageView != null) {
                    Bitmap b = imageView.mVideoIndicator;
                    if ((b != null) && (!b.isRecycled())) {
                        canvas.drawBitmap(b,
                                ((v.getWidth() - b
                                        .getWidth()) / 2),
                                ((v.getHeight() - b
                                        .getHeight()) / 2), null);
                    }
                }
            }
        }

        private void drawDrmSmallIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null && mbDrm) {
                Bitmap b = imageView.mDrmSmallLock;
                if ((b != null) && (!b.isRecycled())) {
                    // The small lock sits 40 px from the right edge and 10 px from the top.
                    canvas.drawBitmap(b, this.getWidth() - 40, 10, null);
                    if ( mbDrmThumb ) {
                        // Portrait is chosen when screen height exceeds width. The message lines
                        // are spaced 20 px apart, starting 70 px below the view's vertical centre.
                        if (mScreenH > mScreenW) {
							for (int i = 0; i < imageView.mDrmTapToViewMsgPortrait.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgPortrait[i], imageView.mDrmTapViewPortraitX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						} else {
							for (int i = 0; i < imageView.mDrmTapToViewMsgLandscape.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgLandscape[i], imageView.mDrmTapViewLandscapeX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						}
                    }
                }
            }
        }

        private void drawDrmBigIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null && mbDrm) {
                Bitmap b = imageView.mDrmBigLock;
                if ((b != null) && (!b.isRecycled())) {
					// The big lock and its message are drawn only for expired items.
					if ( mbExpire ) {
						canvas.drawBitmap(b, ((this.getWidth() - b.getWidth()) / 2), ((this.getHeight() - b.getHeight()) / 2), null);
	                    if (mScreenH > mScreenW) {
							for (int i = 0; i < imageView.mDrmTapToViewMsgPortrait.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgPortrait[i], imageView.mDrmTapViewPortraitX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						} else {
							for (int i = 0; i < imageView.mDrmTapToViewMsgLandscape.length; i++)
								canvas.drawText((String) imageView.mDrmTapToViewMsgLandscape[i], imageView.mDrmTapViewLandscapeX, (this.getHeight() / 2) + 70 + i * 20, imageView.mDrmMsgPaint);
						}
					}
                }
            }
        }

        private void drawLoadedIndicator(Canvas canvas) {
            FullScreenView imageView = mViewImage;
            if (imageView != null) {
                Bitmap b = imageView.mLoadingIndicator;
                // A value of 8 hides the indicator, 6 shows the loading bitmap, and any other
                // value shows the corrupt bitmap.
                if ((b != null) && (!b.isRecycled())
                        && (mOnlineLoadingIndicator != 8)) {
                    Bitmap indicator;
                    if (mOnlineLoadingIndicator == 6) {
                        indicator = imageView.mLoadingIndicator;
                    } else {
                        indicator = imageView.mCorruptIndicator;
                    }
                    // Position is always taken from the loading indicator's size
                    canvas.drawBitmap(indicator,
                            ((this.getWidth() - b.getWidth()) / 2),
                            ((this.getHeight() - b.getHeight()) / 2), null);
                }
            }
        }

        /**
         * Corrects only the vertical offset. Each frame moves 40% of the remaining distance, cut
         * to whole pixels. Example: 100 px gives moves of 40, then 24. Once less than 2.5 px
         * remain, the move rounds to 0.
         */
        private void doScrollBounceBack(Canvas canvas) {
            Matrix mat = getImageViewMatrix();
            mTopLeft = new float[] { 0, 0 };
            // Callers reach this only with a non-null, unrecycled mBitmapDisplayed.
            mBotRight = new float[] { mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight() };
            mat.mapPoints(mTopLeft);
            mat.mapPoints(mBotRight);
            if (mDoScrollBounce) {
                float skewX = getSkewX(mat);
                float skewY = getSkewY(mat);
                float diff = 0;
                float viewH = getHeight();
                if (skewX == 0 && skewY == 0) {
                    mCurBitmapHeight = mBotRight[1] - mTopLeft[1];
                    mCurBitmapWidth = mBotRight[0] - mTopLeft[0];
                    // Shorter than the view: centre it. Taller: pull the top edge up to 0, or pull
                    // the bottom edge down to the view height.
                    if (mCurBitmapHeight < viewH) {
                        diff = (viewH - mCurBitmapHeight) / 2 - mTopLeft[1];
                    } else if (mTopLeft[1] > 0) {
                        diff = -mTopLeft[1];
                    } else if (mBotRight[1] < viewH) {
                        diff = (viewH - mBotRight[1]);
                    }
                } else {
                    // With skew, the mapped corners swap roles, so mBotRight is treated as the top
                    // edge and heights are taken as absolute values.
                    mCurBitmapWidth = Math.abs(mBotRight[0] - mTopLeft[0]);
                    mCurBitmapHeight = Math.abs(mBotRight[1] - mTopLeft[1]);
                    if (mCurBitmapHeight < viewH) {
                        diff = (viewH - mCurBitmapHeight) / 2 - mBotRight[1];
                    } else if (mBotRight[1] > 0) {
                        diff = -mBotRight[1];
                    } else if (mTopLeft[1] < viewH) {
                        diff = (viewH - mTopLeft[1]);
                    }
                }
                if (diff != 0) {
                    if (diff > 0) {
                        diff *= 0.4f;
                        diff = (int) (diff < 0 ? 1 : diff);
                        panBy(0, diff);
                    } else {
                        diff *= 0.4f;
                        diff = (int) (diff > 0 ? 1 : diff);
                        panBy(0, diff);
                    }
                }
            }
        }

        /**
         * Below scale 1, scale grows 7% per frame and stops at 1. Example: 0.5 goes to 0.535, then
         * about 0.572. Above max zoom, scale shrinks 7% per frame and stops at max. Example: with
         * max 3, scale 4 goes to 3.72.
         */
        private void doPinchZoomBouceBack() {
            if (mDoPinchZoomBounce) {
                float toScale = 1;
                if (getScale() < 1) {
                    toScale = getScale() + getScale() * mPinchZoomBounceInterval;
                    if (toScale >= 1) {
                        toScale = 1;
                        mDoPinchZoomBounce = false;
                    }
                    // setScale replaces the whole supplementary matrix around the screen centre,
                    // discarding any earlier pan.
                    mSuppMatrix.setScale(toScale, toScale, mScreenW / 2, mScreenH / 2);
                    center(false, true, false);
                } else if (getScale() > getMaxZoom()) {
                    toScale = getScale();
                    toScale = toScale - mPinchZoomBounceInterval * toScale;
                    if (toScale <= getMaxZoom()) {
                        toScale = getMaxZoom();
                        mDoPinchZoomBounce = false;
                    }
                    float deltaScale = toScale / getScale();
                    float origScale = getScale() * deltaScale;
                    // postScale by a ratio keeps the current pan and shrinks about the last zoom
                    // centre.
                    mSuppMatrix.postScale(deltaScale, deltaScale,
                            mLastZoomCenterX, mLastZoomCenterY);
                    center(false, true, false);
                }
            }
        }

        private class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mViewImage == null) {
                    return true;
                }
                if (mViewImage.mIsOnlineAlbum) {
                    return false;
                }
                return playContent((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fullscreen is left only when no scroll is in progress and mSingleTapUp is false.
                // Online albums with click cancelling on ignore the tap but still consume it.
                if (mViewImage != null) {
					if (mViewImage.mIsOnlineAlbum && mViewImage.mCancelImgViewTouchClick) {
					} else if ((scrollHandler() == null || !scrollHandler()
							.isScrolling()) && !mSingleTapUp) {
						Tap2LeaveFullscreen();
					}
				}
				return true;
            }
        }

        private int mTouchState = 0;
        private int mTouchSubState = 0;
        private float mCurBitmapHeight;
        private float mCurBitmapWidth;
        private FullScreenView mViewImage;
        private boolean mSingleTapUp = false;

        class MyGestureListener implements Gesture.GestureListener {
            @Override
            public boolean onClick(Gesture.ClickBehavior click) {
                return false;
            }
            @Override
            public boolean onDoubleTap(Gesture.DoubleClickBehavior doubleTap) {
                // Touch states are reset before the double-tap zoom so no earlier gesture state
                // carries over.
                mTouchState = 0;
                mTouchSubState = 0;
                // Only for online albums at or below scale 1, and only when a data centre exists.
                if (getScale() <= 1.f && mViewImage.mIsOnlineAlbum && mViewImage.mDataCenter!=null) {
                    FullScreenView.showCommentPanel(mViewImage, false);
                }
                onDoubleClick(doubleTap.getX(), doubleTap.getY());
                return true;
            }

            @Override
            public boolean onDown(Gesture.DefaultBehavior none) {
                return false;
            }

            @Override
            public boolean onDrag(Gesture.DragBehavior drag) {
                return false;
            }

            @Override
            public boolean onSecondFingerDown(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onSecondFingerUp(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onUp(Gesture.DefaultBehavior none) {
                return false;
            }

            @Override
            public boolean onZoomIn(Gesture.ZoomBehavior zoom) {
                return false;
            }

            @Override
            public boolean onZoomOut(Gesture.ZoomBehavior zoom) {
                return false;
            }

			@Override
			public boolean onBothFingerUp(Gesture.ZoomBehavior zoomBehavior) {
				return false;
			}

        }

        boolean mbDrm;
        boolean mbDrmThumb;
        boolean mbExpire;
        String mFilePath;
        int mType = 0;
        boolean disableDrawing = false;

        public void setPath(String path) {
            mFilePath = path;
        }

        public boolean isTurnOffRotate() {
            // View mode 1 always turns rotation off. Otherwise rotation is off only in landscape.
            if ( mViewMode == 1 )
                return true;
            else
                return mNewOrientation == Configuration.ORIENTATION_LANDSCAPE;

        }

        @Override
        public void release() {
            super.release();
            if (mViewImage != null) {
                mViewImage = null;
            }

            if (mMimeType != null) {
                mMimeType = null;
            }
        }
    }

    static class AlbumImage {
        boolean bVideo;
        boolean bDrm;
        boolean bGif;
        boolean bCorrupt;
        boolean bOtherDecoder;
        int index;
        String mime;
        Uri uri;
        int degree;
        int gifFrame;
        int width;
        int height;
        int mNative;
        Bitmap b;
		boolean bOnline;
		int drmType;

        /**
         * drmType and gifFrame are set only for DRM items, and gifFrame only for DRM GIFs. For
         * other items they keep any earlier value. A DRM item with a null mime type throws here.
         */
        void setInfo(ImageManager.IImage image, int pos) {
            index = pos;
            bVideo = image.isVideo();
            mime = image.getMimeType();
            uri = image.fullSizeImageUri();
            degree = image.getDegreesRotated();
            bDrm = image.isDrm();
            if ( bDrm ) {
				drmType = ((ImageManager.DrmMedia)image).getDrmType();
				if ( mime.equals("image/gif") )
					gifFrame = ((ImageManager.DrmMedia)image).getFrameCount();
			}
        }

        @Override
        public String toString() {
            return " index=" + index + " bVideo=" + bVideo + " mime=" + mime
                    + " degree=" + degree + " bDrm=" + bDrm + " bGif=" + bGif
                    + " gifFrame=" + gifFrame + " width=" + width + " height="
                    + height + " bOtherDecoder=" + bOtherDecoder + " mNative="
                    + mNative;
        }

        public void release() {
            Log.d("FullScreenView", "release index " + index);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
            // A positive native handle is released through ScaladoLib. Zero or negative means
            // there is no native handle.
            if (mNative > 0) {
                ScaladoLib.sInstance().Release(mNative);
            }
            mime = null;
            uri = null;
        }
    }

    class PartialDecodeCB implements Runnable {
        Bitmap b;

        /**
         * Runs off the UI thread and hands the bitmap to mHandler. Without a handler the bitmap is
         * dropped.
         */
        public void execute(Bitmap b) {
            this.b = b;
            if (mHandler != null) {
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            // Partial and HQ decodes always target slot 1 of the three views.
            if (mImageViews != null && mImageViews[1] != null) {
                mImageViews[1].setPartialDecodeBitmap(b);
            }
        }
    }

    class HQDecodeCB implements Runnable {
        Bitmap b;

        /**
         * Removing any pending post first means only the most recent bitmap is applied when the
         * handler runs.
         */
        public void execute(Bitmap b) {
            this.b = b;
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            // The HQ bitmap is applied only while the centre view is zoomed past 1 and no fast
            // zoom is running. In any other case the decoder task is cancelled.
            if (mImageViews != null && mImageViews[1] != null
                    && mImageViews[1].getScale() > 1F
                    && ! ScaleFastBitmapDrawble.isInFlags(ScaleFastBitmapDrawble.ScaleFastType.ZOOM)) {
                mImageViews[1].setHQBitmap(b);
            } else {
                if (mHQDecodeTh != null) {
                    mHQDecodeTh.cancel();
                }
            }
        }
    }

    /**
     * Starts cancelled, so the loop waits until the first addTask. Each pass recycles the last
     * bitmap, so a bitmap handed to mHQDecodeCB stays valid only until the next decode starts.
     */
    class HQDecodeThread extends Thread {
        String path;
        boolean cancel = true;
        boolean mDone = false;
        Bitmap b;
        int degrees;
        private int mTid;

        HQDecodeThread() {
            super("DecodeHQThread");
            cancel = true;
        }

        public void addTask(String path, int degrees) {
            if (path == null) {
                Log.e("FullScreenView", "path not specify, return");
                return;
            }
            // The run loop sets cancel to true as soon as it takes a task. Until cancel() clears
            // path, every later task is refused, even one for a different path.
            if (this.path != null) {
                if (cancel) {
                    Log.e("FullScreenView", "operation have canceled");
                    return;
                }
                if (this.path.equals(path)) {
                    Log.e("FullScreenView", "this path already loaded, return");
                    return;
                }
            }

            // Path and degrees are set before cancel is cleared and before notify. The woken loop
            // then reads the new task, not the old one.
            this.path = path;
            cancel = false;
            this.degrees = degrees;
            synchronized (this) {
                notify();
            }
        }

        public void cancel() {
            ScaladoLib.sInstance().AbortHQDecode();
            cancel = true;
            path = null;
            degrees = 0;
        }

        /**
         * mDone is set before the final notify, so a loop waiting in wait() wakes, sees mDone and
         * ends.
         */
        public void preStop() {
            synchronized (this) {
                mDone = true;
            }
            cancel();
            synchronized (this) {
                notify();
            }
        }

        public void exit() {
            recycledHQBitmap();
            cancel();
        }

        private void recycledHQBitmap() {
            if (b != null && !b.isRecycled()) {
                b.recycle();
                b = null;
            }
        }

        @Override
        public void run() {
            if (mTid <= 0) {
                mTid = Process.myTid();
                Process.setThreadPriority(mTid, Process.THREAD_PRIORITY_BACKGROUND);
            }
            int res;
            while (mDone == false) {
                // The loop notifies at the top of every pass. While cancelled it waits and then
                // loops again, so mDone is checked after each wake-up.
                synchronized (this) {
                    notify();
                    if (cancel) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                }
                recycledHQBitmap();
                b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                // Cleared before decoding, so a finished task is not decoded again unless addTask
                // supplies a new one.
                cancel = true;
                res = ScaladoLib.sInstance().DecodeHQImage(b, path, degrees);
                // Only a result of -1 is handed to the UI callback. Any other result drops the
                // bitmap until the next pass recycles it.
                if (res == -1) {
                    mHQDecodeCB.execute(b);
                }
            }
        }

        /**
         * Raises the run priority of the decoder thread.
         */
        public void raisePriorityToTop() throws IllegalArgumentException {
            // Does nothing until run() has recorded the thread id, and nothing after the thread
            // has ended.
            if (mTid <= 0 )
                return;
            if (!this.isAlive()) {
                return;
            }
            Process.setThreadPriority(mTid, -16);
        }
    }

    static int mScreenH;
    static int mScreenW;
    private boolean mIsOnlineAlbum;
    private OnlineDataCenter mDataCenter;
    private Bitmap mCorruptIndicator;
    private Bitmap mDrmBigLock;
    private Bitmap mDrmSmallLock;
    private Bitmap mLoadingIndicator;
    private Bitmap mVideoIndicator;
    private Paint mDrmMsgPaint = new Paint();
    private HQDecodeThread mHQDecodeTh;
    private HQDecodeCB mHQDecodeCB = new HQDecodeCB();
    private Object[] mDrmTapToViewMsgLandscape;
    private int mDrmTapViewLandscapeX;
    private Object[] mDrmTapToViewMsgPortrait;
    private int mDrmTapViewPortraitX;
    protected static int mNewOrientation = -1;
    private boolean mViewSingleImage;
    private boolean mCancelImgViewTouchClick = false;
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];
    class ChangeExifToFitRunnable implements Runnable {
		/**
		 * Posted at the front of the queue, so the re-oriented bitmap is applied before other
		 * pending work.
		 */
		public void execute(Bitmap b, int position) {
			mBitmap = b;
			mPostPosition = position;
			if (mHandler != null)
				mHandler.postAtFrontOfQueue(this);
		}

		@Override
		public void run() {
			if (mImageViews != null) {
				// With several views, every view showing the same position gets the bitmap. In
				// single-image mode only slot 1 is checked.
				if (!mViewSingleImage) {
					for (ImageViewTouch imageView : mImageViews) {
						if ((imageView == null)
								|| (imageView.mIndex != mPostPosition))
							continue;
						imageView.setImageBitmapResetBase(this.mBitmap, false, true);
						imageView.mbExif = false;
					}
				} else {
					if ((mImageViews[1] == null)
							|| (mImageViews[1].mIndex != mPostPosition))
						return;
					mImageViews[1].setImageBitmapResetBase(this.mBitmap, false, true);
					mImageViews[1].mbExif = false;
				}
			}
		}

		private Bitmap mBitmap;
		private int mPostPosition;
	}
}
