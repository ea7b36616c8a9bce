package com.htc.album;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.htc.album.onlineAlbum.OnlineDataCenter;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {
	private static int sScrollOffset = 0;
	static int mScreenW = 0, mScreenH = 0;

	private static int sPadding = 5;

	private Activity mContext;
	private ImageManager.IImageList mAllImages;

	int mCurrentPosition = 0;
	private boolean mFirst = true;
	/**
	 * Slot 0 is the left neighbour, 1 the current image and 2 the right neighbour.
	 */
	private ImageViewTouch[] mImageViews = new ImageViewTouch[3];
	private OnlineDataCenter mDataCenter;
	private SharedPreferences mPrefs;
	private boolean mIsOnlineAlbum;

	/**
	 * The value -1 means no DRM request is pending. It is reset on every page switch.
	 */
	private int mDrmRequestPos = -1;
	private HQDecodeThread mHQDecodeTh;
	private boolean mLeaveFullScreen = false;

	public static class ImageViewTouch extends ImageViewTouchBase {
		private FullScreenView mViewImage;
		private int mTouchState = 0;
		private int mTouchSubState = 0;
		private float[] mTopLeft;
		private float[] mBotRight;
		private Gesture mGesture = new Gesture();
		private GestureDetector mGestureDetector;
		private boolean mUsedMultiTouchDetector = false;
		private float mCurBitmapWidth;
		private int mScrollerStartX;
		private boolean mDoScrollBounce = false;
		private boolean mDoPinchZoomBounce = false;
		private int mSubTouchStateX;
		int mIndex = -1;
		String mFilePath;
		int mType = 0;
		boolean mbDrm, mbExpire, mbDrmThumb;
		AlbumImage mAlbumImage;
		boolean mbCorrupt = false;

		private boolean mSingleTapUp = false;
		private boolean mScrollImage = false;
		private boolean mOnDown = false;
		private int mPanStartX = 0, mPanStartY = 0;
		private int mDelta = 0;
		private float[] mPanCurrLeftTop = {
				0, 0
		};
		private float[] mPanCurrRightBottom = new float[2];
		private int mPanDist = 0;
		private int mOnlineLoadingIndicator = 6;
		private int mEatDragEvt = 0;

		private boolean detectTapIn(Bitmap bm, float fx, float fy) {
			if (bm == null || (bm != null && bm.isRecycled())) {
				return false;
			}
			// The bitmap is assumed centred on the screen, and the bounds are exclusive. Example:
			// on a 480x800 screen a 100x100 bitmap is hit for x in (190, 290) and y in (350, 450).
			if (fx > mScreenW / 2 - bm.getWidth() / 2
					&& fx < mScreenW / 2 + bm.getWidth() / 2
					&& fy > mScreenH / 2 - bm.getHeight() / 2
					&& fy < mScreenH / 2 + bm.getHeight() / 2) {
				return true;
			}
			return false;
		}

		private boolean Tap2LeaveFullscreen() {
			if (mContext instanceof MainActivity) {
				if (mViewImage != null) {
					// The flag is set before leaving, so handleTouchEvent consumes every later
					// event.
					mViewImage.mLeaveFullScreen = true;
					mViewImage.resetDrmState();
				}
				((MainActivity) mContext).backFromFullScreen(true);
				return true;
			}
			return false;
		}
		
		private boolean playContent(int x, int y) {
			com.htc.album.ImageManager.IImage item = mViewImage.mAllImages.getImageAt(mViewImage.mCurrentPosition);
			if (item == null) {
				return false;
			}
			
			if (item.isDrm()) {
				boolean playable = false;
				String mime = item.getMimeType();
				// While a DRM request is pending for this position, only a multi-frame DRM image
				// continues. A known MIME type other than GIF stops here.
				if (mViewImage.mDrmRequestPos == mViewImage.mCurrentPosition) {
					if (mime != null && !mime.equals("image/gif")) {
						return false;
					}
					if (((ImageManager.DrmMedia) item).getFrameCount() <= 1) {
						return false;
					}
				}

				if (mType == 1 && !mbExpire) {
					if (detectTapIn(mViewImage.mVideoIndicator, x, y)) {
						int state = ((ImageManager.DrmMedia) item).updateDrmState(false);
						Log.d("FullScreenView", "DRM file " + item.fullSizeImageUri() + " state = " + state);
						int drmType = ((ImageManager.DrmMedia) item).getDrmType();
						
						// State -1 or DRM type 1 opens the player. Any other state shows a DRM
						// message. Either way the tap is consumed.
						if (state == -1 || drmType == 1) {
							
							mSingleTapUp = true;
							playable = true;
							if (item.isVideo()) {
								mViewImage.changeToVideoView(item);
							} else {
								mViewImage.changeToGifPlayer(item, true);
							}
						} else {
							mSingleTapUp = true;
							playable = true;
							DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
						}
					}
					
				} else if (mbDrmThumb && !mbExpire) {
					if (detectTapIn(mThumbBitmap, x, y) && mbDrmThumb) {
						// A thumbnail tap acts only when the centre slot is missing or also shows
						// a DRM thumbnail.
						if (mViewImage.mImageViews == null 
							|| mViewImage.mImageViews[1] == null
							|| mViewImage.mImageViews[1].mbDrmThumb) {
							
							int state = DrmManager.getDrmState(mContext, item.fullSizeImageUri(), false);
							if (state != -1) {
								mSingleTapUp = true;
								playable = true;
								DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
							} else {
								playable = false;
							}
						} else {
							playable = false;
						}
					}
					
				} else if (mbExpire) {
					if (detectTapIn(mViewImage.mDrmBigLock, x, y)) {
						if (mBitmapDisplayed != null) {
							if (item.getMimeType().equals("image/gif")) {
								mSingleTapUp = true;
								mViewImage.changeToGifPlayer(item, true);
							} else if (item.getMimeType().startsWith("video")) {
								mSingleTapUp = true;
								mViewImage.changeToVideoView(item);
							}
						} else {
							int state = DrmManager.getDrmState(mContext, item.fullSizeImageUri(), false);
							Log.d("FullScreenView", "DRM file " + item.fullSizeImageUri() + " state = " + state);
							if (state != -1) {
								mSingleTapUp = true;
								DrmManager.showMessage(mContext, state, item, mViewImage.mDrmClickListener);
							}
						}
						// a tap on the lock is always consumed
						playable = true;
					}
				}
				return playable;

			} else {
				if (mType == 1) {
					if (detectTapIn(mViewImage.mVideoIndicator, x, y)) {
						if (item.getMimeType().startsWith("video")) {
							mSingleTapUp = true;
							mViewImage.changeToVideoView(item);
							return true;
						} else if (item.getMimeType().equals("image/gif")) {
							mSingleTapUp = true;
							mViewImage.changeToGifPlayer(item, false);
							return true;
						}
					}
				}
			}
			
			return false;
		}

		private String action2Str(int action) {
			String str = null;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				str = "action down";
				break;
			case MotionEvent.ACTION_UP:
				str = "action up";
				break;
			case MotionEvent.ACTION_MOVE:
				str = "action move";
				break;
			case MotionEvent.ACTION_CANCEL:
				str = "action cancel";
				break;
			case MotionEvent.ACTION_OUTSIDE:
				str = "action outside";
				break;
			default:
				str = "unknown action";
			}
			return str;
		}

		private void bounceAnimation() {
			int status = getZoomStatus();
			float targetScale;
			final float duration = 300;
			switch (status) {
				// Status 1 springs back to the maximum zoom around the last zoom centre. Status 2
				// returns to 1.0 around the view centre. Other statuses do nothing.
				case 1:
					targetScale = getMaxZoom();
					smartZoom(targetScale, mLastZoomCenterX, mLastZoomCenterY, duration);
					break;
					
				case 2:
					int _x = getWidth() / 2;
					int _y = getHeight() / 2;
					targetScale = 1.0F;
		
					smartZoom(targetScale, _x, _y, duration);
					break;
			}
		}

		void startDecodeHQ() {
			if (mViewImage == null) {
				Log.e("FullScreenView", "[startDecodeHQ] view image not assign to image view touch");
				return;
			}
			
			if (mViewImage.mIsOnlineAlbum) {
				return;
			}
			// Rotation comes from mAlbumImage when present, otherwise from the list item at
			// mIndex, and stays 0 if neither exists.
			int degree = 0;
			if (mAlbumImage != null) {
				degree = mAlbumImage.degree;
			} else {
				com.htc.album.ImageManager.IImage item = mViewImage.mAllImages.getImageAt(mIndex);
				if (item != null) {
					degree = item.getDegreesRotated();
				}
			}
			mViewImage.mHQDecodeTh.addTask(mFilePath, degree);
		}

		boolean canScroll() {
			if (mViewImage == null) {
				Log.e("FullScreenView", "[canScroll] view image not assign to image view touch");
				return false;
			}

			if (mViewImage.mIsOnlineAlbum) {
				return true;
			}

			if (mbCorrupt) {
				return true;
			}

			if (mThumbBitmap != null && (!mThumbBitmap.isRecycled())) {
				return true;
			}

			// Only middle positions can refuse. A non-DRM item there scrolls only when mType is 1.
			// The first and last positions always return true.
			if (mIndex > 0 && mIndex < mViewImage.mAllImages.getCount() - 1) {
				if (mbDrm) {
					return true;
				} else {
					return (mType == 1);
				}
			}

			return true;
		}

		public boolean handleTouchEvent(MotionEvent event) {
			ScrollHandler scrollHandler = scrollHandler();
			if (scrollHandler == null) {
				return true;
			}

			if (mUsedMultiTouchDetector) {
			}

			if (mGestureDetector.onTouchEvent(event) || (mViewImage != null && mViewImage.mLeaveFullScreen)) {
				return true;
			}

			int vCount = getWidth();
			float eventX = event.getX();
			float eventY = event.getY();

			int g;
			if (!mUsedMultiTouchDetector) {
				g = mGesture.recognize(event);
			} else {
				g = 1;
			}

			// The low nibble keeps the action code and drops the pointer-index bits, so
			// ACTION_POINTER_UP matches for any finger.
			int action = event.getAction() & 0xf;

			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					mOnDown = true;
					mDoScrollBounce = false;
					mScrollerStartX = scrollHandler.getScrollX();

					Matrix m = getImageViewMatrix();
					mPanStartX = (int) getTranslateX(m);
					mPanStartY = (int) getTranslateY(m);

					if (mBitmapDisplayed == null || (mBitmapDisplayed != null && mBitmapDisplayed.isRecycled())) {
						mPanCurrRightBottom[0] = mPanCurrRightBottom[1] = 0;
					} else {
						// The right-bottom corner is mapped from the bitmap size. With no usable
						// bitmap it maps the origin.
						mPanCurrRightBottom[0] = mBitmapDisplayed.getWidth();
						mPanCurrRightBottom[1] = mBitmapDisplayed.getHeight();
					}
					m.mapPoints(mPanCurrLeftTop);
					m.mapPoints(mPanCurrRightBottom);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// An UP with no matching DOWN is ignored. Note that ACTION_CANCEL does not
					// clear mOnDown.
					if (mOnDown) {
						Log.d("FullScreenView", "[HTCAlbum][FullScreenView][handleTouchEvent]: ACTION_UP");
						mOnDown = false;
					} else {
						return true;
					}

					// A drag release, or any non-zero zoom status, requests a pinch-zoom bounce.
					if (mTouchState == 3) {
						mDoPinchZoomBounce = true;
					} else if (getZoomStatus() != 0) {
						mDoPinchZoomBounce = true;
					}

					// A g 13 release skips page selection and leaves the touch state to the move
					// and pointer-up handling.
					if (g != 13) {
						int nIndex = -1;

						if (scrollHandler.isScrolling()) {
							// While the scroller is still moving, a drag of more than 5 px decides
							// the direction. Positive drag selects the next image, negative drag
							// the previous one.
							float flingThreshold = 5; // pixel
							float dragX = mGesture.getDragDistanceX();
							if (dragX > flingThreshold) {
								nIndex = mViewImage.mCurrentPosition + 1;
							} else if (dragX < -flingThreshold) {
								nIndex = mViewImage.mCurrentPosition - 1;
							}
						} else {
							// This is the distance the strip must move to change page without a
							// fling. Example: with mScreenW 480 it is 5 + 160 = 165 px when zoomed
							// and 5 + 80 = 85 px otherwise.
							int nThreshold = 0;
							if (getScale() > 1) {
								nThreshold = sPadding + mScreenW / 3;
							} else {
								nThreshold = sPadding + mScreenW / 6;
							}

							int nScrollDiff = scrollHandler.getScrollX() - mScrollerStartX;

							if (nScrollDiff > nThreshold) {
								nIndex = mViewImage.mCurrentPosition + 1;
							} else if (nScrollDiff < -nThreshold) {
								nIndex = mViewImage.mCurrentPosition - 1;
							}
						}

						int imageCount = 0;
						if (mViewImage.mIsOnlineAlbum) {
							imageCount = mViewImage.getPhotosCountOnline();
						} else {
							imageCount = mViewImage.mAllImages.getCount();
						}
						if (nIndex >= 0 && nIndex < imageCount) {
							// Page switching runs under the FullScreenView lock. Pending HQ
							// decoding is cancelled before setImage loads the new position.
							synchronized (mViewImage) {
								mScrollImage = true;
								mViewImage.mDrmRequestPos = -1;

								if (mViewImage.mHQDecodeTh != null) {
									mViewImage.mHQDecodeTh.cancel();
								}

								mViewImage.mFirst = false;
								mViewImage.setImage(nIndex, true);

								mSubTouchStateX = -1;
							}
						} else {
							// When there is no neighbour in that direction, the strip springs back
							// to sScrollOffset.
							mDoScrollBounce = true;
							scrollHandler.startScrollTo(sScrollOffset, 0);
						}
						mTouchState = 0;
						mTouchSubState = 0;
						mSubTouchStateX = 0;
						mPanDist = 0;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (!mOnDown) {
						break;
					}

					if (g == 8 || g == 9) { // zoom in / zoom out
						mTouchState = 4;
						mTouchSubState = 0;
						mDoPinchZoomBounce = false;
					} else if (g == 13) {
						mDoPinchZoomBounce = true;
						mTouchState = 4;
						mTouchSubState = 4;
						mEatDragEvt = 0;
						invalidate();
					} else if (g == 12) {
						mDoPinchZoomBounce = false;
						mTouchState = 4;
						mTouchSubState = 5;
						mSubTouchStateX = 0;
					} else if (g == 4) {
						if (mTouchSubState == 4) {
							mTouchState = 4;
						} else {
							mTouchState = 3;
						}
					} else if (g == 1) {
						mTouchState = 0;
					}

					switch (mTouchState) {
						case 3: { // TOUCH_DRAG
							if (mTouchSubState != 3) {
								mTouchSubState = 3;
							}

							if (g == 4) {
								Gesture.DragBehavior drag = (Gesture.DragBehavior) mGesture.getActiveBehavior();
								int dx = (int) drag.getDistanceX();
								int dy = (int) drag.getDistanceY();
								
								mPanDist += Math.abs(dx);
								boolean outsidePan = false;
								if (getScale() <= 1)
									outsidePan = true;

								if (outsidePan) {
									// For online albums, once more than 10 px of pan has
									// accumulated at scale 1 or below, the comment panel, count
									// title and caption are hidden.
									if (mViewImage.mIsOnlineAlbum && mViewImage.mDataCenter != null && mPanDist > 10) {
										showCommentPanel(mViewImage, false);
										View titleView = mViewImage.findViewById(R.id.count);
										if (titleView != null) {
											titleView.setVisibility(View.GONE);
										}

										TextView captionView = (TextView) mViewImage.findViewById(R.id.caption);
										captionView.setText("");
									}
									
									// The strip scrolls opposite to the finger. Dragging right
									// (negative size) needs the left neighbour, slot 0, to allow
									// scrolling, and dragging left needs slot 2.
									int size = -dx;
									if (!mViewImage.mIsOnlineAlbum) {
										if (size < 0) {
											if (!mViewImage.mImageViews[0].canScroll()) {
												Log.w("FullScreenView", "can not scroll to left");
												break;
											}
										} else if (size > 0) {
											if (!mViewImage.mImageViews[2].canScroll()) {
												Log.w("FullScreenView", "can not scroll to right");
												break;
											}
										}
									}	//if (!mViewImage.mIsOnlineAlbum) {
									
									scrollHandler.scrollBy(size, 0);
								} else {
									Matrix m = getImageViewMatrix();
									int w, h;
									w = (int) (mBotRight[0] - mTopLeft[0]);
									h = (int) (mBotRight[1] - mTopLeft[1]);

									int topEdge, bottomEdge;
									// The vertical translate is kept within [-(h - mScreenH), 0].
									// Example: h 1200 and mScreenH 800 give [-400, 0]. At y -350,
									// a dy of -100 is cut to -50. An image no taller than the
									// screen never moves vertically.
									if (h <= mScreenH) {
										bottomEdge = topEdge = 0;
									} else {
										topEdge = 0;
										bottomEdge = -(h - mScreenH);
									}

									int y = (int) getTranslateY(m);
									int moveY = dy;
									if (moveY != 0) {
										if (bottomEdge == 0) {
											moveY = 0;
										} else if (y + moveY > topEdge) {
											moveY = topEdge - y;
										} else if (y + moveY < bottomEdge) {
											moveY = bottomEdge - y;
										}
										panBy(0, moveY);
									}

									int leftEdge, rightEdge;
									if (w <= mScreenW) {
										rightEdge = leftEdge = 0;
									} else {
										rightEdge = 0;
										leftEdge = -(w - mScreenW);
									}
									 
									int moveX = dx;
									if (moveX != 0) {
										// In state 10001 the pan began at the left limit, so a
										// drag moves the page strip instead of the image. A
										// rightward drag that brings the strip back to
										// mScrollerStartX switches to 10005, and the remainder is
										// applied as a pan.
										if (mSubTouchStateX == 10001 && Math.abs(mPanStartX - leftEdge) < 3) {
											int srcX = scrollHandler.getScrollX();
											int dstX = srcX - moveX;
											if (moveX > 0 && dstX <= mScrollerStartX) {
												mSubTouchStateX = 10005;
												scrollHandler.scrollBy(-(srcX - mScrollerStartX), 0);
												panBy((int) (mScrollerStartX - dstX), 0);
											} else {
												scrollHandler.scrollBy(-moveX, 0);
											}
											break;
										} else if (mSubTouchStateX == 10002 && Math.abs(mPanStartX - rightEdge) < 3) {
											int srcX = scrollHandler.getScrollX();
											int dstX = srcX - moveX;
											if (moveX < 0 && dstX >= mScrollerStartX) {
												mSubTouchStateX = 10005;
												scrollHandler.scrollBy(-(srcX- mScrollerStartX), 0);
												panBy((int) (mScrollerStartX - dstX), 0);
											} else {
												scrollHandler.scrollBy(-moveX, 0);
											}
											break;
										} else {
											if (moveX < 0) {
												if (mCurBitmapWidth > vCount) {
													// When the bitmap's right edge already sits on the
													// view's right edge, the first 10 px of leftward
													// drag are gathered in mDelta and swallowed, and
													// only the excess moves on. Example: moves of -4, -4
													// and -4 give mDelta -12, so moveX becomes -2.
													if (Math.abs((int) mBotRight[0] - (vCount - leftEdge)) <= 1) {
														mDelta += moveX;
														if (mDelta < -10) {
															moveX = mDelta + 10;
														} else {
															break;
														}
													}
													mDelta = 0;
													float finalX = mBotRight[0] + moveX;
													// The image overshoots its right edge here. It is
													// pinned flush to the edge, and the leftover
													// distance scrolls the strip only if the pan started
													// at the left limit.
													if (finalX <= vCount) {
														panBy((int) (vCount - mBotRight[0]), 0);
														if (Math.abs(mPanStartX - leftEdge) < 3) {
															mSubTouchStateX = 10001;
															scrollHandler.scrollBy((int) (vCount - finalX), 0);
														}
														break;
													} else {
														panBy(moveX, 0);
														break;
													}
												} else {
													mSubTouchStateX = 10001;
													scrollHandler.scrollBy(-moveX, 0);
													break;
												}
											} else if (moveX > 0) {
												if (mCurBitmapWidth > vCount) {
													// This mirrors the left-edge case. Once the left
													// edge is pinned, only drag beyond 10 accumulated
													// pixels gets through.
													if (Math.abs((int) Math.floor(mTopLeft[0]) - leftEdge) <= 1) {
														mDelta += moveX;
														if (mDelta > 10) {
															moveX = mDelta - 10;
														} else {
															break;
														}
													}
													mDelta = 0;
													if (moveX + mTopLeft[0] > 0) {
														mSubTouchStateX = 10002;
														panBy((int) (-mTopLeft[0]), 0);
														if (mCurBitmapWidth > vCount && Math.abs(mPanStartX - rightEdge) < 3) {
															mSubTouchStateX = 10002;
															scrollHandler.scrollBy((int) (-(moveX + mTopLeft[0])), 0);
														}
														break;
													} else {
														panBy(moveX, 0);
														break;
													}
												} else {
													mSubTouchStateX = 10002;
													scrollHandler.scrollBy(-moveX, 0);
													break;
												}
											}//if (moveX < 0) 
										}
									}//if (moveX != 0) {
								}//if (outsidePan) 
							}
							break;
						}
						case 4: { // TOUCH_ZOOM
							if (!canZoom()) {
								break;
							}
							if (!mViewImage.mIsOnlineAlbum || (mViewImage.mIsOnlineAlbum && mOnlineLoadingIndicator == 8)) {
								if (mBitmapDisplayed != null && mSubTouchStateX != 10002 && mSubTouchStateX != 10001) {
									if (mTouchSubState == 4 || mTouchSubState == 5) {
										mEatDragEvt++;
										// After a pinch ends (sub state 4 or 5), the next 30 move
										// events are eaten before the touch state returns to idle.
										if (mEatDragEvt <= 30) {
											break;
										}
										mTouchState = 0;
										mTouchSubState = 0;
									} else {
										Gesture.ZoomBehavior scale = (Gesture.ZoomBehavior) mGesture.getActiveBehavior();
										float weight = scale.weight();
										int x = (int) scale.getCenterX();
										int y = (int) scale.getCenterY();

										// The pinch weight is divided by 150 and capped at 0.1.
										// Results of 0.009 or less are ignored. Example: weight 9
										// gives 0.06, so the target is 1.06 for zoom in (g 8) or
										// 0.94 for zoom out (g 9). A weight of 1.35 gives exactly
										// 0.009 and does nothing.
										weight /= 150;
										if (weight > 0.1f) {
											weight = 0.1f;
										}
										if (weight > 0.009f) {
											float targetScale = 1.0f;
											if (g == 8) {
												mViewImage.loadQualityImage(true, true);
												targetScale += weight;
											} else if (g == 9) {
												targetScale -= weight;
											}
											
											final float prevScale = getScale();
											zoomInAt(targetScale, x, y);
											if (mViewImage.mIsOnlineAlbum) {
												final float curScale = getScale();
												// Crossing above scale 1.0 hides the comment panel.
												// Coming back to 1.0 or below refetches the title
												// and restores the panel according to "showCaption"
												// (default true).
												if (prevScale <= 1.0f && curScale > 1.0f) {
													if (mViewImage.mDataCenter != null) {
														showCommentPanel(mViewImage, false);
													}
												} else if (prevScale > 1.0f && curScale <= 1.0f) {
													if (mViewImage.mDataCenter != null) {
														mViewImage.fetchCommentTitle();
														showCommentPanel(mViewImage, mViewImage.mPrefs.getBoolean("showCaption", true));
													}
												}
											}
										}
									}
								}
							}
							break;
						} //TOUCH_ZOOM
						default:
							break;
					}//switch (mTouchState)
					break;
				}
				// Cancel drops the gesture state but keeps mOnDown, so later moves still run.
				case MotionEvent.ACTION_CANCEL: {
					mTouchState = 0;
					mTouchSubState = 0;
					mSubTouchStateX = -1;

					break;
				}
				// At scale 1.0 or below the bitmap switches back to 0. This also starts the
				// 30-event eat window.
				case MotionEvent.ACTION_POINTER_UP: {
					if (g == 13) {
						if (getScale() <= 1.0f) {
							switchBitmap(0);
						}
					
						mDoPinchZoomBounce = true;
						mTouchState = 4;
						mTouchSubState = 4;
						mEatDragEvt = 0;
						invalidate();
					}
					break;
				}
				default:
					break;
			}
			
			return true;
		}//handleTouchEvent
	}
	
}
