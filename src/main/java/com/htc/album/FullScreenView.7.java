package com.htc.album;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.htc.widget.EaseOutCubic;
import com.htc.widget.EasingFunction;
import com.htc.widget.HtcScroller;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent,OnMenuCallback {
	private static int sPadding = 5;
	private static int sBaseScrollDuration = 1200;
	private ImageManager.IImageList mAllImages;
	private Activity mContext;
	private boolean mIsOnlineAlbum;
	static class ScrollHandler extends LinearLayout {
		private static EaseLinear mEaseFunction = new EaseLinear();

		private HtcScroller  mScrollerHelper;

		private Runnable  mStartListener;
		private Runnable  mFinishListener;
		private Runnable  mFirstLayoutCompletedCallback = null;
		private int mWidth = -1;
		private int	mCurrentX = 0;
		private int	mCurrentY = 0;
		private int mPreX = 0;
		private int mPreY = 0;

		private int   mDiff = 0;
		private boolean       mIsStart = false;
		private int       mFrameCount = 0;
		private int mTotalFrame = 0;
		private int mDeviceFPS = 50;
		private boolean      mIsByFrame = true;
		private long   mStartTime = 0;

		public ScrollHandler(Context context) {
			super(context);
			mScrollerHelper = new HtcScroller(context);
			InitParam();
		}

		public ScrollHandler(Context context, AttributeSet attrs) {
			super(context, attrs);
			mScrollerHelper = new HtcScroller(context);
			InitParam();
		}

		private void InitParam()
		{
			// The context must be an Activity, or the cast below throws. Only a longest side of
			// exactly 480 px selects 65 fps. Every other size uses 50.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int biggestResolution = dm.heightPixels < dm.widthPixels ? dm.widthPixels : dm.heightPixels;

			switch(biggestResolution){
			case 800:
				mDeviceFPS = 50;
				break;
			case 480:
				mDeviceFPS = 65;
				break;
			case 400:
				mDeviceFPS = 50;
				break;
			case 320:
				mDeviceFPS = 50;
				break;
			 default :
				 mDeviceFPS = 50;
				 break;
			}
		}

		public int getCurX() {
			return  mScrollerHelper.getCurrX();
		}

		public int getCurY() {
			return  mScrollerHelper.getCurrY();
		}

		/**
		 * The finish listener runs on every call, even when no scroll was active.
		 */
		public void abortAnimation() {
			 mScrollerHelper.abortAnimation();
			if ( mFinishListener != null) {
				mFinishListener.run();
			}
		}

		public int getFinalX() {
			return  mScrollerHelper.getFinalX();
		}

		public int getFinalY() {
			return  mScrollerHelper.getFinalY();
		}

		public void setLayoutCompletedCallback(Runnable runnable) {
			mFirstLayoutCompletedCallback = runnable;
		}

		public void startScroll(int startX, int startY, int dx, int dy, int duration, EaseOutCubic ease) {
			 mFrameCount = 0;
			 mCurrentX = startX;
			 mPreX = startX;
			 mCurrentY = startY;
			 mPreY = startY;
			 // The frame budget comes from the requested duration. For example, 1200 ms at 50 fps
			 // gives 60 frames.
			 mTotalFrame = duration * mDeviceFPS / 1000;
			// In by-frame mode the frame count ends the animation. The long scroller duration only
			// keeps computeScrollOffset() returning true until then.
			if (true ==  mIsByFrame) {
				duration = 5000;
			}

			// dx and dy are compared with and subtracted from the start, so here they act as
			// absolute target positions. If the target equals the start, nothing runs and no
			// finish listener fires.
			if ((dx != startX) || (dy != startY))
			{
				if (Math.abs(dx - startX) <= 2 && Math.abs(dy-startY) <=2 )
				{

					scrollTo(dx, dy);

					if ( mFinishListener != null) {
						mFinishListener.run();
					}
				}
				else
				{
				 mIsStart = false;
				 mScrollerHelper.startScroll(startX, startY, dx - startX, dy - startY, duration, ease);
				}
			}
		}

		public void startScrollTo(int finalX, int finalY) {
			int startX = getScrollX();
			int startY = getScrollY();
			 mFrameCount = 0;
			 mCurrentX = startX;
			 mPreX = startX;
			 mCurrentY = startY;
			 mPreY = startY;
			int diffX = finalX - startX;
			int diffY = finalY - startY;
			// The width is read once and cached. A 0 read before layout is cached too, which
			// leaves every later duration at 0, and the first computeScroll then snaps to the end.
			if ( mWidth == -1 )
				 mWidth = findViewById(R.id.image2).getWidth();
			int duration = 0;
			int width = mWidth;
			// The duration scales with the horizontal distance in page widths. For example, width
			// 480 and diffX 485 give 1200 * 485 / 480 = 1212 ms, which is 60 frames at 50 fps. A
			// vertical-only move gets 0.
			if (width > 0)
				duration =  sBaseScrollDuration * Math.abs(diffX) / width;

			 mTotalFrame = duration * mDeviceFPS / 1000;

			if (diffX != 0 || diffY != 0)
			{
				if (true ==  mIsByFrame) {
					duration = 5000;
				}

				if (Math.abs(diffX) <= 2 && Math.abs(diffY) <=2 )
				{

					scrollTo(finalX, finalY);

					if ( mFinishListener != null) {
						mFinishListener.run();
					}
				}
				else
				{

				 mIsStart = false;
				 mScrollerHelper.startScroll(startX, startY, diffX, diffY, duration);
				 invalidate();
				}
			}
		}

		public void setFinalXY(int finalX, int finalY)
		{
			mScrollerHelper.setFinalX(finalX);
			mScrollerHelper.setFinalY(finalY);
		}
		@Override
		public void computeScroll() {
			if ( mScrollerHelper != null && mScrollerHelper.computeScrollOffset()) {
				// In by-frame mode only X is eased. Y keeps its start value until the last frame,
				// where it jumps to the final Y.
				if (true ==  mIsByFrame) {
					 mFrameCount++;
					 mCurrentX = (int)mEaseFunction.currentResult(0, mFrameCount,
							 mScrollerHelper.getStartX(),  mScrollerHelper.getFinalX() - mScrollerHelper.getStartX(), mTotalFrame);
				} else {
					 mCurrentX = mScrollerHelper.getCurrX();
					 mCurrentY = mScrollerHelper.getCurrY();
				}


				 // Keep X moving toward the target by at least 1 px per frame and never backward.
				 // A rounded ease step of 0 is bumped by one, and a step in the wrong direction is
				 // held at the previous X.
				 mDiff =  mCurrentX -  mPreX;

				if ( mScrollerHelper.getFinalX() >  mCurrentX) {
					if ( mDiff == 0)
						 mCurrentX++;
					else if ( mDiff < 0)
						 mCurrentX =  mPreX;
				} else {
					if ( mDiff == 0)
						 mCurrentX--;
					else if ( mDiff > 0)
						 mCurrentX =  mPreX;
				}

                // On the last planned frame, snap exactly to the scroller's final position so
                // rounding cannot leave X a pixel short.
                if ( mFrameCount >=  mTotalFrame) {
                    mCurrentX =  mScrollerHelper.getFinalX();
                    mCurrentY =  mScrollerHelper.getFinalY();
                }
				scrollTo( mCurrentX,  mCurrentY);

				 mPreX =  mCurrentX;
				 mPreY =  mCurrentY;

				postInvalidate();// Keep on drawing until the animation has
				// finished.
				if ( mScrollerHelper.getFinalX() ==  mPreX) {
					abortAnimation();
					 mFrameCount = 0;
				}
				else if ( mFrameCount >=  mTotalFrame) {
					abortAnimation();
					 mFrameCount = 0;
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int curPos = 0;

			View posts[] = new View[3];

			posts[0] = findViewById(R.id.image1);

			posts[1] = findViewById(R.id.image2);

			posts[2] = findViewById(R.id.image3);


			// The pages sit side by side, each one view wide with sPadding gaps between them. For
			// width 480: image1 spans 0-480, padding1 480-485, image2 485-965, padding2 965-970
			// and image3 970-1450. All five child ids must exist.
			for (View child : posts) {
				child.layout(curPos, 0, curPos + width, b );

				curPos += width + sPadding;
			}

			findViewById(R.id.padding1)
					.layout(width, 0, width + sPadding, b);
			findViewById(R.id.padding2).layout(width+width + sPadding, 0,
					width+width + sPadding + sPadding, b);

			// This runs on every layout where changed is true, not only the first one.
			if (changed) {
				if (mFirstLayoutCompletedCallback != null) {
					mFirstLayoutCompletedCallback.run();
				}
			}
		}

		public void setOnFinishAnimationListener(Runnable r) {
			 mFinishListener = r;
		}

		public void setOnStartListener(Runnable r) {
			 mStartListener = r;
		}

		public boolean isScrolling() {
			return ! mScrollerHelper.isFinished();
		}

		@Override
		public void onDraw(Canvas canvas) {
			if ( mScrollerHelper != null) {
				// Start and finish listeners fire once per change in the scroller's state, as seen
				// at draw time.
				if (! mIsStart && ! mScrollerHelper.isFinished() ) {
					 mIsStart = true;
					if ( mStartListener != null) {
						 mStartListener.run();
					}
				} else if (true ==  mIsStart &&  mScrollerHelper.isFinished() ) {
					 mIsStart = false;
					if ( mFinishListener != null) {
						 mFinishListener.run();
					}
				}
			}
		}

		/**
		 * After this, only computeScroll and onDraw tolerate the null scroller. The other scroller
		 * methods dereference it.
		 */
		public void release(){
			if ( mFirstLayoutCompletedCallback != null ){
				 mFirstLayoutCompletedCallback = null ;
			}
			if ( mScrollerHelper != null ){
				 mScrollerHelper = null ;
			}
			 mFinishListener = null ;
			 mStartListener = null ;
			destroyDrawingCache();
		}
	}

	static class EaseLinear implements EasingFunction {
		@Override
		public float currentResult(float delta, float tt, float b, float c, float d) {

			// The result is b + c * (1 - (1 - tt/d)^5), so the curve runs from b at tt = 0 to b +
			// c at tt = d and moves fastest at the start. For example, with d = 10 and tt = 5 it
			// gives 1 - 0.5^5 = 0.96875, so about 97% of the distance is covered after half the
			// frames. A d of 0 gives a non-finite value, but computeScroll then replaces it with
			// the final X.
			tt /= d;
			return c*(((((1.f * tt  - 5.f) * tt + 10.f) * tt  - 10.f)* tt + 5.f) * tt ) + b;
		}
	}

	public static class ImageViewTouch extends ImageViewTouchBase{
		@SuppressWarnings("unused")
		private static final int TYPE_NONE = -1;
		private static final int TYPE_GENERAL_IMG = 0;
		private static final int TYPE_ANIMATED = 1;
		private static final int TYPE_CORRUPT = 2;
		private static final int TOUCH_STATE_REST = 0;
		private static final int TOUCH_STATE_LEFT_PRESS = 1;
		private static final int TOUCH_STATE_RIGHT_PRESS = 2;
		private static final int TOUCH_STATE_PANNING = 3;
		private static final int TOUCH_STATE_ZOOM = 4;

		private static final int TOUCH_STATE_SCROLL = 5;
		private static final int TOUCH_STATE_BACK_TO_CENTER = 6;

		private static final int TOUCH_SUB_STATE_NONE = 0;
		private static final int TOUCH_SUB_STATE_LEFT_PRESS_HIGHLIGHT = 1;
		private static final int TOUCH_SUB_STATE_RIGHT_PRESS_HIGHLIGHT = 2;
		private static final int TOUCH_SUB_STATE_PANNING_DIMISS_ON_SCREEN_CONTROL = 3;
		private static final int TOUCH_SUB_STATE_SECOND_FINGER_UP = 4;
		private static final int TOUCH_SUB_STATE_SECOND_FINGER_DOWN = 5;
		private static final int TOUCH_SUB_STATE_X_NONE = 0;
		private static final int TOUCH_SUB_STATE_SCROLL_NEXT = 10001;
		private static final int TOUCH_SUB_STATE_SCROLL_PREVIOUS = 10002;
		private static final int TOUCH_SUB_STATE_PANNING_X = 10005;
		private static final int EDGE_STICKY_THRESHOLD = 10;
		private static final int TOUCH_AREA_WIDTH = 60;
		private int mTouchState = TOUCH_STATE_REST;
		private int mTouchSubState = TOUCH_SUB_STATE_NONE;
		private Gesture mGesture = new Gesture();

		private MyGestureListener mMyGestureListener = new MyGestureListener();
		private GestureDetector mGestureDetector;
		private GestureDetector.OnGestureListener mGestureListener;
		private boolean mUsedMultiTouchDetector = false;
		private int mSubTouchStateX = TOUCH_SUB_STATE_X_NONE;
		private int mScrollerStartX = 0;
		private float mCurBitmapWidth = 0.0f;
		private float mCurBitmapHeight = 0.0f;
		private float mTopLeft[];
		private float mBotRight[];
		int mIndex = -1; // -1 means no bitmap, need to load picture.
		private String mMimeType;
		private static final int EAT_DRAG_COUNT=30;
		String mFileName;
		String mFilePath;
		boolean mbDrm; // is drm file
		int mDrmType; // drm type.
		int mType = 0;

		AlbumImage mAlbumImage;
		private int mOnlineLoadingIndicator = 6;
		boolean mbDrmThumb;
		boolean mbCorrupt = false;
		boolean mbExif;
		boolean mbExpire;
		private boolean mDoScrollBounce = false;
		private boolean mDoPinchZoomBounce = false;

		private int DEBUGID = 0;
		Paint mDebugPaint;
		static final int DRAW_MODE_NORMAL = 0;
		static final int DRAW_MODE_PARTIAL = 1;
		static final int DRAW_MODE_HQ = 2;
		private static final float sBounceBackInterval = 0.4F;

		private FullScreenView mViewImage;
		private float mDeltaZoomRate = 0.0f;
		boolean disableDrawing = false;
		private boolean mSingleTapUp = false;

		private float mPinchZoomBounceInterval = 0.07F;
		private boolean mEnableTrackballScroll;
		private boolean mScrollImage = false;
		private int mDrawMode= DRAW_MODE_NORMAL;
		private Bitmap mPartialDecodeBitmap;
		private boolean mOnDown = false;
		private int mPanStartX = 0;
		private int mPanStartY = 0;
		private int mDelta = 0;
		private float[] mPanCurrLeftTop = {0.0f, 0.0f};
		private float[] mPanCurrRightBottom = new float[2];
		private int mPanDist = 0;
		private int mEatDragEvt = 0;
		Rect mPartialRect = new Rect();

		public ImageViewTouch(Context context) {
			super(context);
			initMultiTouchDetector();
			setup();
		}

		public ImageViewTouch(Context context, AttributeSet attrs) {
			super(context, attrs);
			initMultiTouchDetector();
			setup();
		}
		private void caculateZoomDelta() {
			double maxLnValue = Math.log(getMaxZoom());
			// mDeltaZoomRate is the tenth root of the maximum zoom, so ten steps multiply to the
			// maximum. For example, a maximum of 4 gives about 1.1487.
			mDeltaZoomRate = (float) Math.pow(Math.E, maxLnValue / 10.0);
		}

		public void changeDrawMode(int mode) {
			// Once HQ is set it sticks here. Only reset() or copyFrom puts the view back to normal
			// mode.
			if (mDrawMode != DRAW_MODE_HQ) {
				mDrawMode = mode;
			}
		}
		public void setHQBitmap(Bitmap bitmap) {
			Log.d("FullScreenView","------  load HQ(1:1) Bitmap  -----");
			changeDrawMode(DRAW_MODE_HQ);
			setImageBitmapResetBase(bitmap, false, false);
			mHQLoaded = true;
		}
		public void setPartialDecodeBitmap(Bitmap bitmap) {
			// Partial-decode results are ignored while a finger is down or when the image is not
			// zoomed past 1.0.
			if (mOnDown == false && getScale() > 1.0f) {
				changeDrawMode(DRAW_MODE_PARTIAL);
				mPartialDecodeBitmap = bitmap;
				invalidate();
			}
		}

		private void initMultiTouchDetector()
		{
			if (!mUsedMultiTouchDetector) {
			}
		}

		private void setup() {
			mGestureListener = new ClickGestureListener();
			mGestureDetector = new GestureDetector(mContext, mGestureListener);
			mGesture.setListener(mMyGestureListener);
		}

		public void setEnableTrackballScroll(boolean enableTrackballScroll) {
			mEnableTrackballScroll = enableTrackballScroll;
		}

		public void setView(FullScreenView view)
		{
			mViewImage = view;
		}


		protected void postTranslate(float deltaX, float deltaY, boolean check) {
			super.postTranslate(deltaX, deltaY);
			center(true, false, false);
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
		}

		protected ScrollHandler scrollHandler()
		{
			if (mViewImage != null && mViewImage.mScroller != null) {
				return mViewImage.mScroller;
			}
			return null;
		}

		public void setDebugId(int id) {
			DEBUGID = id;
		}
		private boolean isDebug() {
			return false;
		}
		@Override
		public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean isLowQualityMode) {
			if (isLowQualityMode && mbExif) {
				// Recycle the previous thumbnail only when it is a different object. Recycling the
				// bitmap being set would invalidate it.
				if (mThumbBitmap != bitmap && mThumbBitmap != null) {
					mThumbBitmap.recycle();
					mThumbBitmap = null;
				}
				mThumbBitmap = bitmap;
			}
			super.setImageBitmapResetBase(bitmap, resetSupp, isLowQualityMode);
		}

		public void reset() {
			mIndex = -1;
			mMimeType = null;
			mBitmapOriH = 0;
			mBitmapOriW = 0;
			mFileName = null;
			mFilePath = null;
			mbDrm = false;
			mDrmType = -1;
			mType = -1;
			mAlbumImage = null;
			mOnlineLoadingIndicator = 8;
			mbExpire = false;
			mbDrmThumb = false;
			mbCorrupt = false;
			mbExif = false;
			mDrawMode = DRAW_MODE_NORMAL;
		}

		@Override
		public void copyFrom(ImageViewTouchBase src) {
			// Moves the image state from src into this view and clears src, so only one of the two
			// holds the index and file info afterwards. An index outside the current photo count
			// clears both views instead.
			ImageViewTouch imageView = (ImageViewTouch)src;
			FullScreenView view = mViewImage;
			mIndex = imageView.mIndex;
			// Without a parent view only mIndex is taken over, and super.copyFrom is skipped.
			if (view == null) {
				Log.e("FullScreenView", "[copyFrom] not assign full screen view to image view touch");
			} else {
				int count = 0;
				if (view.mIsOnlineAlbum)
					count = view.getPhotosCountOnline();
				else
					count = view.mAllImages.getCount();
				if (mIndex < 0 || mIndex >= count) {
					reset();
					imageView.mbCorrupt = false;
					imageView.mIndex = -1;
					imageView.mMimeType = null;
					imageView.mFileName = null;
					imageView.mFilePath = null;
					imageView.mbDrm = false;
					imageView.mDrmType = -1;
					imageView.mType = -1;
					imageView.mOnlineLoadingIndicator = 6;
					imageView.mbDrmThumb = false;
					imageView.mDrawMode = DRAW_MODE_NORMAL;
					imageView.mbExpire = false;
					imageView.mbExif = false;
					mDrawMode = DRAW_MODE_NORMAL;
				} else {
					// DRM thumbnails are recycled rather than carried over: first this view's old
					// one before its fields are overwritten, then src's one after copying.
					if (mbDrm) {
						if (mThumbBitmap != null && mThumbBitmap.isRecycled() == false) {
							mThumbBitmap.recycle();
							mThumbBitmap = null;
						}
					}

					mMimeType = imageView.mMimeType;
					mBitmapOriH = imageView.mBitmapOriH;
					mBitmapOriW = imageView.mBitmapOriW;
					mFileName = imageView.mFileName;
					mFilePath = imageView.mFilePath;
					mbDrm = imageView.mbDrm;
					mDrmType = imageView.mDrmType;
					mType = imageView.mType;
					mAlbumImage = imageView.mAlbumImage;
					mOnlineLoadingIndicator = imageView.mOnlineLoadingIndicator;
					mbExpire = imageView.mbExpire;
					mbDrmThumb = imageView.mbDrmThumb;
					mbCorrupt = imageView.mbCorrupt;
					mbExif = imageView.mbExif;

					if (imageView.mbDrm) {
						if (imageView.mThumbBitmap != null && imageView.mThumbBitmap.isRecycled() == false) {
							imageView.mThumbBitmap.recycle();
							imageView.mThumbBitmap = null;
						}
					}

					imageView.mbCorrupt = false;
					imageView.mIndex = -1;
					imageView.mMimeType = null;
					imageView.mFileName = null;
					imageView.mFilePath = null;
					imageView.mbDrm = false;
					imageView.mDrmType = -1;
					imageView.mType = -1;
					imageView.mOnlineLoadingIndicator = 6;
					imageView.mbDrmThumb = false;
					imageView.mDrawMode = DRAW_MODE_NORMAL;
					imageView.mbExpire = false;
					imageView.mbExif = false;
					mDrawMode = DRAW_MODE_NORMAL;
				}
				super.copyFrom(src);
			}
		}

		public void setOnlineIndicator(int indicator) {
			mOnlineLoadingIndicator = indicator;
		}

		public void setDrmInfo(boolean bdrm, int drmType, boolean bExpire,
				boolean bDrmThumb, int gifFrameCount) {
			mbDrm = bdrm;
			mbExpire = bExpire;
			mDrmType = drmType;
			mbDrmThumb = bDrmThumb;
			// mFilePath must be set before a DRM call, because the file name is derived from it.
			// For example, "/sdcard/a/b.jpg" becomes "b.jpg".
			if (mbDrm) {
				// Keep only the last path segment as the file name.
				mFileName = mFilePath;
				int i;

				while ((i = mFileName.indexOf("/")) != -1)
					mFileName = mFileName.substring(i + 1);
			}
			// The GIF check needs the mime type, so setImageInfo must run first. A frame count of
			// 1 or less never clears an earlier animated type.
			if (mMimeType != null) {
				if (mMimeType.equals("image/gif") && gifFrameCount>1)
					mType = TYPE_ANIMATED;
			}
		}

		public void setImageInfo(String mimeType, int index, int width,
				int height, boolean corrupted, boolean exif, AlbumImage albumImage) {
			if (albumImage == null) {
				mIndex = index;
				mMimeType = mimeType;
				mBitmapOriW = width;
				mBitmapOriH = height;
				mbExif = exif;

				if (corrupted) {
					mType = TYPE_CORRUPT;
					mbCorrupt = true;
				} else {
					mType = TYPE_GENERAL_IMG;
					if (mMimeType != null) {

						if (mMimeType.startsWith("video")) {
							mType = TYPE_ANIMATED;
						} else if (mMimeType.equals("image/gif") && albumImage == null) {
							int gifFrameCount = 0;
							if (mFilePath != null) {

								Uri uri = Uri.parse(mFilePath);
								// Content URIs outside the "media" authority are read through the
								// content resolver. Anything else is decoded from the path.
								// Without a file path the frame count stays 0 and the GIF is
								// treated as a still image.
								if (uri != null && uri.isAbsolute() && uri.getScheme().equals("content") && ! uri.getAuthority().equals("media")) {
									InputStream is = null ;
										try {
											is = this.getContext().getContentResolver().openInputStream(uri);
											GifView.FrameByFrameData fbfd = new GifView.FrameByFrameData(is);
											fbfd.LoadData( 1 ) ;
											gifFrameCount = fbfd.getCount() ;
											fbfd.FreeResource();
									} catch(FileNotFoundException e ) {
										e.printStackTrace();
									}
								} else {
									GifView.FrameByFrameData fbfd = new GifView.FrameByFrameData( mFilePath);
									fbfd.LoadData( 1 ) ;
									gifFrameCount = fbfd.getCount() ;
									fbfd.FreeResource();
								}
							}
							if (gifFrameCount > 1) {
								mType = TYPE_ANIMATED;
							}
						}
					}
				}
			} else if (albumImage != null) {
				// On this path mType and mbCorrupt are only ever raised, never reset, so a plain
				// image keeps whatever type was there before.
				mAlbumImage = albumImage;
				mIndex = albumImage.index;
				mMimeType = albumImage.mime;
				mBitmapOriW = width;
				mBitmapOriH = height;
				if (albumImage.bCorrupt) {
					mType = TYPE_CORRUPT;
					mbCorrupt = true;
				}else if (albumImage.bVideo || (albumImage.bGif && albumImage.gifFrame > 1)) {
					mType = TYPE_ANIMATED;
				}
			}
		}

		public void orientationCompensation() {
			if(mBitmapDisplayed != null){
				Matrix rotateMatrix = getImageViewMatrix();
				float [] topAndLeft = {0,0};
				float [] bottomAndRight = {0,0};

				if (rotateMatrix == null || rotateMatrix.isIdentity())
					return;

				topAndLeft[0] = 0;
				topAndLeft[1] = 0;
				bottomAndRight[0] = mBitmapDisplayed.getWidth();
				bottomAndRight[1] = mBitmapDisplayed.getHeight();
				rotateMatrix.mapPoints(topAndLeft);
				rotateMatrix.mapPoints(bottomAndRight);

				int width = getWidth();
				int height = getHeight();
				int bitmapWidth = (int) (bottomAndRight[0] - topAndLeft[0]);
				int bitmapHeight = (int) (bottomAndRight[1] - topAndLeft[1]);
				int deltaX = 0;
				int deltaY = 0;

				// When the mapped image is taller than the view, close any gap at the top or
				// bottom edge. When it is shorter, center it.
				if (bitmapHeight > height) {
					if (topAndLeft[1] > 0)
						deltaY = (int) topAndLeft[1];
					else if (bottomAndRight[1] < height)
						deltaY = Math.min((int) bottomAndRight[1] - height, 0);
				} else {
					// For example, height 800, a mapped height of 600 and a top at 50 give newY
					// 100 and deltaY -50, so the pan moves the image down 50 px.
					int newY = (height - bitmapHeight) / 2;
					deltaY = (int) topAndLeft[1] - newY;
				}

				if (bitmapWidth > width) {
					if (topAndLeft[0] > 0)
						deltaX = (int) topAndLeft[0];
					else if (bottomAndRight[0] < width)
						deltaX = Math.min((int) bottomAndRight[0] - width, 0);
				} else {
					int newX = (width - bitmapWidth) / 2;
					deltaX = (int) topAndLeft[0] - newX;
				}

				if (deltaX != 0 || deltaY != 0) {
					panBy(-deltaX, -deltaY);
				}
			}
		}


	}

}
