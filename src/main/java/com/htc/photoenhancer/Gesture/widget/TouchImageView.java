/*
 * A custom Android view that draws a stack of sticker images, each placed by its own Matrix, and
 * edits the focused one through touch gestures. The caller sets the original image size and the
 * shared ImageInfo list. onSizeChanged then derives display-to-original ratios, which are used for
 * hit tests and display bitmaps. A down event picks the topmost non-fixed item and snapshots its
 * matrix. Later drag, pinch, rotate and corner-drag calls rebuild a working matrix from that
 * snapshot, write it back to the item and invalidate. onDraw recomputes the focused item's border
 * points, which several gesture methods read, so they depend on an earlier draw with a focused
 * item. setOneLayerSticker exports every item in original-image coordinates through a callback.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.cutpaste.controller.ImageControlManager;
import com.htc.photoenhancer.cutpaste.controller.ImageInfo;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.Iterator;
import java.util.LinkedList;

public class TouchImageView extends View {
	private static final String TAG = "TouchImageView";
	
	/**
	 * Eight x,y pairs in view coordinates, rebuilt on each draw of a focused item: four segments
	 * (top, right, bottom, left) around the whole bitmap. The top and bottom segments are
	 * lengthened by half the stroke at each end so the corners close; null until the first such
	 * draw.
	 */
	private float mBorderPoints[];
	/**
	 * Same four-segment layout, built around the item's specific rect. Gesture code reads corners
	 * from it: 4-5 top-right, 6-7 bottom-right, 12-13 bottom-left, 14-15 top-left, and 0-1
	 * top-left pushed outward by the stroke offset.
	 */
	private float mSpecificBorderPoints[];
	/**
	 * Drawn from first to last, so later items are on top; hit tests therefore walk it backwards.
	 */
	private LinkedList<ImageInfo> mImageInfoList;
	/**
	 * Touch-down point; drags translate by the offset from here, not by per-move deltas.
	 */
	private float x_down = 0;
	private float y_down = 0;
	/**
	 * Pivot for pinch scale and rotation: the midpoint of border points 0-1 and 6-7, close to the
	 * item's centre.
	 */
	private PointF mid = new PointF();
	/**
	 * matrix holds the last applied transform, matrix1 is the working copy that post operations
	 * accumulate on, and savedMatrix is the snapshot taken at gesture start.
	 */
	private Matrix matrix = new Matrix();
	private Matrix matrix1 = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Copy of the focused item's matrix taken by saveCurrentState, together with
	 * mSavedFocusObjectIndex.
	 */
	private Matrix mUndoMatrix = new Matrix();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Any down call sets DRAG and setPointerDown sets ZOOM; setMoving acts only in DRAG and
	 * setZoom/setRotate only in ZOOM, each also requiring m_isObjectHit.
	 */
	private int m_Mode = NONE;
	private Paint paint = new Paint();
	private boolean m_isObjectHit;
	/**
	 * Size of the source image. If either stays 0, onSizeChanged computes ratios of 0.
	 */
	private int mOrignalWidth = 0;
	private int mOrignalHeight = 0;
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	/**
	 * Display size divided by original size per axis. The starting value 1 is what onImageAdded
	 * treats as not yet computed.
	 */
	private float mWRatio = 1;
	private float mHRatio = 1;
	/**
	 * Index into mImageInfoList, with -1 meaning none. It starts at Java's default 0, so before
	 * any clear it names the first item.
	 */
	private int mFocusObjectIndex;
	private int mSavedFocusObjectIndex;
	/**
	 * Scratch array reused by checkHitObject for the four mapped corners, clockwise from top-left.
	 */
	private float[] mObjectRectVertices = new float[8];
	/**
	 * Border stroke in view pixels; onDraw divides half of it by the item's scale so the offset
	 * stays the same on screen.
	 */
	private float strokeWidth = 6.0f;
	private IOnDrawBorderCallback m_IOnDrawBorderCallback = null;
	private float mZoomScale = 1.0f;

	/**
	 * Receives mSpecificBorderPoints after each draw of a focused item, already mapped into view
	 * coordinates.
	 */
	public interface IOnDrawBorderCallback {
		public void onDrawBorder(float[] pts);
	}

	public TouchImageView(Context context) {
		super(context);
	}

	public void setIOnDrawBorderCallback(IOnDrawBorderCallback callback) {
		m_IOnDrawBorderCallback = callback;
	}

	/**
	 * Must be set before layout so onSizeChanged can compute non-zero ratios.
	 */
	public void setOrignalWH(int nWidth, int nHeight) {
		mOrignalWidth = nWidth;
		mOrignalHeight = nHeight;
	}

	public int getOriginalWidth() {
		return mOrignalWidth;
	}

	public int getOriginalHeight() {
		return mOrignalHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImageInfoList == null) {
			Log.w(TAG, "list is null!!");
		} else {
			// Each item's matrix goes to drawBitmap rather than onto the canvas, so save/restore
			// only brackets the loop.
			canvas.save();

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "mImageInfoList size = " + mImageInfoList.size());
			}
			ImageInfo imageInfo;
			Iterator<ImageInfo> iterator = mImageInfoList.iterator();
			while (iterator.hasNext()) {
				imageInfo = iterator.next();
				Bitmap bitmap = imageInfo.getDisplayBitmap(mWRatio, mHRatio);
				Rect rect = imageInfo.getDisplaySpecificRect(mWRatio, mHRatio);
				Matrix matrix = imageInfo.getMatrix();
				// Drawing in list order lets later items cover earlier ones.
				canvas.drawBitmap(bitmap, matrix, paint);

				// When several items report focus, the border arrays end up describing the last of
				// them.
				if (imageInfo.hasFocus()) {
					float[] values = new float[9];
					float scalex, skewy, sticker_scale;

					// scale is taken from this item's own matrix
					matrix.getValues(values);
					scalex = values[0];
					skewy = values[3];
					// The length of the first matrix column is the item's uniform scale whatever
					// its rotation. Example: a 90° rotation at scale 2 has values[0]=0 and
					// values[3]=2, giving 2.
					sticker_scale = (float) Math.sqrt((scalex * scalex + skewy
							* skewy));
					// Half the stroke expressed in bitmap units, so it maps back to half the
					// stroke on screen. Example: stroke 6 at scale 2 gives temp 1.5, which maps to
					// 3 view pixels.
					float temp = (strokeWidth / 2.0f) / sticker_scale;
					mBorderPoints = new float[16];
					mBorderPoints[0] = 0 - temp;
					mBorderPoints[1] = 0;
					mBorderPoints[2] = bitmap.getWidth() + temp;
					mBorderPoints[3] = 0;
					mBorderPoints[4] = bitmap.getWidth();
					mBorderPoints[5] = 0;
					mBorderPoints[6] = bitmap.getWidth();
					mBorderPoints[7] = bitmap.getHeight();
					mBorderPoints[8] = bitmap.getWidth() + temp;
					mBorderPoints[9] = bitmap.getHeight();
					mBorderPoints[10] = 0 - temp;
					mBorderPoints[11] = bitmap.getHeight();
					mBorderPoints[12] = 0;
					mBorderPoints[13] = bitmap.getHeight();
					mBorderPoints[14] = 0;
					mBorderPoints[15] = 0;
					matrix.mapPoints(mBorderPoints);

					mSpecificBorderPoints = new float[16];
					// The border is narrowed to a centred 4:3 box inside the rect. Example: a
					// 400x240 rect gives 240*4/3=320 and offsetX=(400-320)/2=40, so the border
					// spans left+40 to right-40.
					if (imageInfo.getRatioChanged()) {
						if (rect.width() > rect.height()) {
							int offsetX = (int) ((rect.width() - (rect.height() * 4.0f / 3)) / 2);
							Log.d(TAG, "ratio changed to 4:3, offsetX = "
									+ offsetX);
							mSpecificBorderPoints[0] = rect.left - temp
									+ offsetX;
							mSpecificBorderPoints[1] = rect.top;
							mSpecificBorderPoints[2] = rect.right + temp
									- offsetX;
							mSpecificBorderPoints[3] = rect.top;
							mSpecificBorderPoints[4] = rect.right - offsetX;
							mSpecificBorderPoints[5] = rect.top;
							mSpecificBorderPoints[6] = rect.right - offsetX;
							mSpecificBorderPoints[7] = rect.bottom;
							mSpecificBorderPoints[8] = rect.right + temp
									- offsetX;
							mSpecificBorderPoints[9] = rect.bottom;
							mSpecificBorderPoints[10] = rect.left - temp
									+ offsetX;
							mSpecificBorderPoints[11] = rect.bottom;
							mSpecificBorderPoints[12] = rect.left + offsetX;
							mSpecificBorderPoints[13] = rect.bottom;
							mSpecificBorderPoints[14] = rect.left + offsetX;
							mSpecificBorderPoints[15] = rect.top;
						} else {
							// Portrait and square rects take this branch and get a 3:4 box.
							// Example: 240x400 gives offsetY=(400-320)/2=40. A 300x300 square
							// gives offsetY=-50, so its border reaches beyond the rect.
							int offsetY = (int) ((rect.height() - (rect.width() * 4.0f / 3)) / 2);
							Log.d(TAG, "ratio changed to 4:3, offsetY = "
									+ offsetY);
							mSpecificBorderPoints[0] = rect.left - temp;
							mSpecificBorderPoints[1] = rect.top + offsetY;
							mSpecificBorderPoints[2] = rect.right + temp;
							mSpecificBorderPoints[3] = rect.top + offsetY;
							mSpecificBorderPoints[4] = rect.right;
							mSpecificBorderPoints[5] = rect.top + offsetY;
							mSpecificBorderPoints[6] = rect.right;
							mSpecificBorderPoints[7] = rect.bottom - offsetY;
							mSpecificBorderPoints[8] = rect.right + temp;
							mSpecificBorderPoints[9] = rect.bottom - offsetY;
							mSpecificBorderPoints[10] = rect.left - temp;
							mSpecificBorderPoints[11] = rect.bottom - offsetY;
							mSpecificBorderPoints[12] = rect.left;
							mSpecificBorderPoints[13] = rect.bottom - offsetY;
							mSpecificBorderPoints[14] = rect.left;
							mSpecificBorderPoints[15] = rect.top + offsetY;
						}
					} else {
						mSpecificBorderPoints[0] = rect.left - temp;
						mSpecificBorderPoints[1] = rect.top;
						mSpecificBorderPoints[2] = rect.right + temp;
						mSpecificBorderPoints[3] = rect.top;
						mSpecificBorderPoints[4] = rect.right;
						mSpecificBorderPoints[5] = rect.top;
						mSpecificBorderPoints[6] = rect.right;
						mSpecificBorderPoints[7] = rect.bottom;
						mSpecificBorderPoints[8] = rect.right + temp;
						mSpecificBorderPoints[9] = rect.bottom;
						mSpecificBorderPoints[10] = rect.left - temp;
						mSpecificBorderPoints[11] = rect.bottom;
						mSpecificBorderPoints[12] = rect.left;
						mSpecificBorderPoints[13] = rect.bottom;
						mSpecificBorderPoints[14] = rect.left;
						mSpecificBorderPoints[15] = rect.top;
					}
					// Mapped with the same item matrix as the bitmap, so the border follows its
					// scale, rotation and position.
					matrix.mapPoints(mSpecificBorderPoints);

					// A new array is allocated per draw; the one passed here also stays in
					// mSpecificBorderPoints for later gesture calls.
					if (m_IOnDrawBorderCallback != null
							&& mSpecificBorderPoints != null)
						m_IOnDrawBorderCallback
								.onDrawBorder(mSpecificBorderPoints);
				}
			}
			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Call after onMeasure which calculate specification(s) from father
		// layout
		boolean firstTimeCall = (mDisplayWidth == 0) ? true : false;
		float newWRatio = 0;
		float newHRatio = 0;

		// Without an original size the new ratios stay 0.
		if (mOrignalWidth != 0 && mOrignalHeight != 0) {
			newWRatio = w / (float) mOrignalWidth;
			newHRatio = h / (float) mOrignalHeight;
		}

		mDisplayWidth = w;
		mDisplayHeight = h;

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "mDisplayWidth:" + mDisplayWidth + ", mDisplayHeight:"
					+ mDisplayHeight);
			Log.d(TAG, "mOrignalWidth:" + mOrignalWidth + ", mOrignalHeight:"
					+ mOrignalHeight);
			Log.d(TAG, "mWRatio:" + mWRatio + ", mHRatio:" + mHRatio);
			Log.d(TAG, "newWRatio:" + newWRatio + ", newHRatio:" + newHRatio);
		}

		// Update ratio if display size changed
		if (!firstTimeCall && mImageInfoList != null)
			updateImageScale(newWRatio, newHRatio);
		// Assigned only after updateImageScale, which divides by the previous ratios still held
		// here.
		mWRatio = newWRatio;
		mHRatio = newHRatio;
	}

	/**
	 * With -1, setPointerDown runs a fresh hit test before it will zoom.
	 */
	public void clearFocusObject() {
		mFocusObjectIndex = -1;
		m_isObjectHit = false;
		m_Mode = NONE;
		this.invalidate();
	}

	/**
	 * No hit test: it keeps the current focus index and hit flag and snapshots that item's matrix
	 * so setMoving can drag it. The index must be valid, since LinkedList.get throws for -1.
	 */
	public boolean setActionDownWhenEditMode(float axis_x, float axis_y) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "setActionDownWhenEditMode, mFocusObjectIndex:"
					+ mFocusObjectIndex);
		}
		m_Mode = DRAG;
		x_down = axis_x;
		y_down = axis_y;
		ImageInfo imageInfo = mImageInfoList.get(mFocusObjectIndex);
		savedMatrix.set(imageInfo.getMatrix());
		this.invalidate();
		return m_isObjectHit;
	}

	/**
	 * Walks from the topmost item down, skipping fixed ones. The first hit stores its matrix,
	 * index and focus. Float.MIN_VALUE for the second point tells checkHitObject to test only one
	 * point. On a full miss the focus index is left unchanged.
	 */
	public boolean setActionDown(float axis_x, float axis_y) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "setActionDown");
		}
		m_Mode = DRAG;
		x_down = axis_x;
		y_down = axis_y;

		if (mImageInfoList != null) {
			Iterator<ImageInfo> iterator = mImageInfoList.descendingIterator();
			int i = mImageInfoList.size() - 1;
			while (iterator.hasNext()) {
				ImageInfo imageInfo = iterator.next();
				if (!imageInfo.isFixed()) {
					if (checkHitObject(imageInfo.getSpecificRect(),
							imageInfo.getMatrix(), axis_x, axis_y,
							Float.MIN_VALUE, Float.MIN_VALUE)) {
						if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
							Log.d(TAG, "setLongPress hit true index = " + i);
						matrix.set(imageInfo.getMatrix());
						savedMatrix.set(matrix);
						mFocusObjectIndex = i;
						m_isObjectHit = true;
						imageInfo.requestFocus();
						break;
					}
				}
				// Reached only for items that missed, since a hit breaks out first, so missing
				// every item leaves the flag false.
				m_isObjectHit = false;
				i--;
			}
		}
		this.invalidate();
		return m_isObjectHit;
	}

	/**
	 * Same hit search as setActionDown, but misses do not clear m_isObjectHit, so after a full
	 * miss the previous flag value is returned.
	 */
	public boolean setLongPress(float axis_x, float axis_y) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "setLongPress");
		}
		m_Mode = DRAG;
		x_down = axis_x;
		y_down = axis_y;

		if (mImageInfoList != null) {
			Iterator<ImageInfo> iterator = mImageInfoList.descendingIterator();
			int i = mImageInfoList.size() - 1;
			while (iterator.hasNext()) {
				ImageInfo imageInfo = iterator.next();
				if (!imageInfo.isFixed()) {
					if (checkHitObject(imageInfo.getSpecificRect(),
							imageInfo.getMatrix(), axis_x, axis_y,
							Float.MIN_VALUE, Float.MIN_VALUE)) {
						Log.d(TAG, "setLongPress hit true index = " + i);
						Log.d(TAG, "imageInfo: " + imageInfo.getFilepath());
						matrix.set(imageInfo.getMatrix());
						savedMatrix.set(matrix);
						mFocusObjectIndex = i;
						m_isObjectHit = true;
						imageInfo.requestFocus();
						break;
					}
				}
				i--;
			}
		}
		this.invalidate();
		return m_isObjectHit;
	}

	/**
	 * Sets the index and hit flag directly, without a hit test or a requestFocus call on the item.
	 */
	public void setFocusIndex(int nIndex) {
		m_isObjectHit = true;
		mFocusObjectIndex = nIndex;
		this.invalidate();
	}

	public int getFocusIndex() {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "getFocusIndex = " + mFocusObjectIndex);
		}
		return mFocusObjectIndex;
	}

	/**
	 * Second finger down. With no focus it hit-tests at this point first and returns false if that
	 * fails. Otherwise it snapshots the focused matrix into all three matrices and fixes the pivot
	 * from the last drawn border, which must already exist.
	 */
	public boolean setPointerDown(float x, float y) {
		if (mFocusObjectIndex == -1) {
			setActionDown(x, y);
			if (mFocusObjectIndex == -1)
				return false;
		}
		m_Mode = ZOOM;
		matrix.set(mImageInfoList.get(mFocusObjectIndex).getMatrix());
		savedMatrix.set(matrix);
		matrix1.set(matrix);
		int tempAxis = 0;
		midPoint(mid, mSpecificBorderPoints[tempAxis],
				mSpecificBorderPoints[tempAxis + 1],
				mSpecificBorderPoints[tempAxis + 6],
				mSpecificBorderPoints[tempAxis + 7]);
		return true;
	}

	/**
	 * Each accepted factor is post-multiplied onto matrix1, so factors compound across calls: two
	 * calls with 1.1 give 1.21 overall.
	 */
	protected void setZoom(float x, float y, float sticker_scale) {
		if (ZOOM == m_Mode && m_isObjectHit) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "setZOOM");
			}
			float pivotX = mid.x;
			float pivotY = mid.y;

			ImageInfo imageInfo = getFocusImageInfo();
			ImageInfo.IScalable scalableImage = imageInfo.getScalable();
			if (scalableImage != null) {
				// When shrinking while the pivot lies outside the view, the finger position
				// becomes the pivot so the item shrinks toward a visible point.
				if (sticker_scale < 1
						&& (mid.x < 0 || mid.x > getWidth() || mid.y < 0 || mid.y > getHeight())) {
					pivotX = x;
					pivotY = y;
				}

				// checkZoom decides whether this factor is applied. A rejected factor leaves
				// matrix1 as it was, though it is still written back below.
				if (scalableImage.checkZoom(sticker_scale, mSpecificBorderPoints, mDisplayWidth, mDisplayHeight)) {
					mZoomScale = sticker_scale;

					matrix1.postScale(sticker_scale, sticker_scale, pivotX, pivotY);
				}
			}
			matrix.set(matrix1);
			mImageInfoList.get(mFocusObjectIndex).setMatrix(matrix);
			this.invalidate();
		}
	}

	/**
	 * Angles compound on matrix1 around the same pivot that setPointerDown fixed.
	 */
	protected void setRotate(float degree) {
		if (ZOOM == m_Mode && m_isObjectHit) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "setRotate");
			}
			matrix1.postRotate(degree, mid.x, mid.y);
			matrix.set(matrix1);
			mImageInfoList.get(mFocusObjectIndex).setMatrix(matrix);
			this.invalidate();
		}
	}

	/**
	 * Corner-handle drag. nHitIndex follows checkHitResizeButton: 0 top-left, 1 top-right, 2
	 * bottom-left, 3 bottom-right. The item is scaled and rotated about its border midpoint so the
	 * grabbed corner follows the finger. Any other index leaves the corner at 0,0.
	 */
	public void setOneFingerZoom(float nActionMoveX, float nActionMoveY,
			int nHitIndex) {
		float nDragX = 0.0f;
		float nDragY = 0.0f;
		float nOriginalX = 0.0f;
		float nOriginalY = 0.0f;
		float scale = 0.0f;
		float degree = 0;
		float originalDegree = 0;
		int tempAxis = 0;

		float topLeftX = mSpecificBorderPoints[tempAxis + 0];
		float topLeftY = mSpecificBorderPoints[tempAxis + 1];
		float bottomRightX = mSpecificBorderPoints[tempAxis + 6];
		float bottomRightY = mSpecificBorderPoints[tempAxis + 7];
		midPoint(mid, topLeftX, topLeftY, bottomRightX, bottomRightY);

		switch (nHitIndex) {
		case 0:
			nOriginalX = mSpecificBorderPoints[tempAxis + 14];
			nOriginalY = mSpecificBorderPoints[tempAxis + 15];
			break;
		case 1:
			nOriginalX = mSpecificBorderPoints[tempAxis + 4];
			nOriginalY = mSpecificBorderPoints[tempAxis + 5];
			break;
		case 2:
			nOriginalX = mSpecificBorderPoints[tempAxis + 12];
			nOriginalY = mSpecificBorderPoints[tempAxis + 13];
			break;
		case 3:
			nOriginalX = mSpecificBorderPoints[tempAxis + 6];
			nOriginalY = mSpecificBorderPoints[tempAxis + 7];
			break;
		}

		nDragX = nActionMoveX;
		nDragY = nActionMoveY;

		float oldDist = spacing(mid.x, mid.y, nOriginalX, nOriginalY);
		float newDist = spacing(mid.x, mid.y, nDragX, nDragY);

		// Ratio of the finger's distance from the centre to the corner's distance. Example: corner
		// 100 px away and finger 120 px away give 1.2.
		scale = newDist / oldDist;
		// Starts from the item's current matrix; the border points from the last draw already
		// reflect it, so each call applies only the change since then.
		matrix1.set(mImageInfoList.get(mFocusObjectIndex).getMatrix());

		ImageInfo imageInfo = getFocusImageInfo();
		ImageInfo.IScalable scalableImage = imageInfo.getScalable();
		if (scalableImage != null)
			if (scalableImage.checkOneFingerZoom(scale, mSpecificBorderPoints,
					mDisplayWidth, mDisplayHeight, mid, nDragX, nDragY))
				matrix1.postScale(scale, scale, mid.x, mid.y);
		// The difference of the two angles is the angle the finger swept about the centre.
		// Example: corner at mid+(100,0) gives 180° and finger at mid+(0,100) gives -90°.
		// postRotate(-270) is the same turn as +90°, clockwise on screen.
		originalDegree = rotation(mid.x, mid.y, nOriginalX, nOriginalY);
		degree = rotation(mid.x, mid.y, nDragX, nDragY);
		degree = degree - originalDegree;
		matrix1.postRotate(degree, mid.x, mid.y);
		matrix.set(matrix1);
		mImageInfoList.get(mFocusObjectIndex).setMatrix(matrix);
		this.invalidate();
	}

	/**
	 * Rebuilds from savedMatrix on every move, so the translation is the total offset from the
	 * down point. Example: down at 100,100 and move to 130,90 give a translate of 30,-10. It moves
	 * only while the down point still lies on the item under the saved matrix; otherwise it
	 * returns false.
	 */
	public boolean setMoving(float nX, float nY) {
		boolean bRet = false;
		if (DRAG == m_Mode && m_isObjectHit) {
			matrix1.set(savedMatrix);
			ImageInfo imageInfo = mImageInfoList.get(mFocusObjectIndex);
			if (!imageInfo.isFixed()
					&& checkHitObject(imageInfo.getSpecificRect(), matrix1,
							x_down, y_down, Float.MIN_VALUE, Float.MIN_VALUE)) {
				bRet = true;
				matrix1.postTranslate(nX - x_down, nY - y_down);
				matrix.set(matrix1);
				mImageInfoList.get(mFocusObjectIndex).setMatrix(matrix);
				this.invalidate();
			} else {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.d(TAG, "setMoving return");
				}
			}
		}
		return bRet;
	}

	protected void setLocation(float nX, float nY) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "setLocation");
		}
		ImageInfo imageInfo = mImageInfoList.get(mFocusObjectIndex);
		// Move the image center to the touch point when the touch is off the image
		if (imageInfo.isFixed()
				|| !checkHitObject(imageInfo.getSpecificRect(),
						imageInfo.getMatrix(), nX, nY, Float.MIN_VALUE,
						Float.MIN_VALUE)) {
			m_Mode = DRAG;
			x_down = nX;
			y_down = nY;
			// Starts a drag from the tapped point so following setMoving calls have a snapshot and
			// origin.
			savedMatrix.set(imageInfo.getMatrix());
			matrix1.set(savedMatrix);
			int tempAxis = 0;
			float topLeftX = mSpecificBorderPoints[tempAxis + 0];
			float topLeftY = mSpecificBorderPoints[tempAxis + 1];
			float bottomRightX = mSpecificBorderPoints[tempAxis + 6];
			float bottomRightY = mSpecificBorderPoints[tempAxis + 7];
			// Border centre from points 0-1 and 6-7 of the last draw; translating by touch minus
			// centre moves it onto the touch.
			float centerX = (topLeftX + bottomRightX) / 2;
			float centerY = (topLeftY + bottomRightY) / 2;
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "center ( " + centerX + " , " + centerY + ")");
			}
			matrix1.postTranslate(nX - centerX, nY - centerY);
			matrix.set(matrix1);
			// Written straight into the item's own Matrix object rather than through setMatrix.
			imageInfo.getMatrix().set(matrix);
			this.invalidate();
		}
	}

	/**
	 * Top-down hit test over non-fixed items that leaves focus index and mode unchanged; with
	 * isGetFocus the first hit item also requests focus.
	 */
	public boolean isHitAnyObject(float x, float y, boolean isGetFocus) {
		boolean bRet = false;
		if (mImageInfoList != null) {
			ImageInfo imageInfo = null;
			Iterator<ImageInfo> iterator = mImageInfoList.descendingIterator();
			while (iterator.hasNext()) {
				imageInfo = iterator.next();
				if (!imageInfo.isFixed()) {
					if (checkHitObject(imageInfo.getSpecificRect(),
							imageInfo.getMatrix(), x, y, Float.MIN_VALUE,
							Float.MIN_VALUE)) {
						bRet = true;
						Log.d(TAG,
								"isHitAnyObject, sticker path:"
										+ imageInfo.getFilepath());
						if (isGetFocus) {
							imageInfo.requestFocus();
						}
						break;
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * The rect is in original-image units, so it is scaled by the display ratios and then mapped
	 * by the given matrix into a four-corner polygon for ImageUtil.insideRect. It returns false
	 * when the list is null or empty.
	 */
	private boolean checkHitObject(Rect baseRect, Matrix matrix,
			float firstFingerX, float firstFingerY, float secondFingerX,
			float secondFingerY) {
		boolean bRet = false;
		if (mImageInfoList != null && mImageInfoList.size() != 0) {
			float pt1 = firstFingerX;
			float pt2 = firstFingerY;
			float pt3 = secondFingerX;
			float pt4 = secondFingerY;
			// floor on the near edges and ceil on the far edges round outward. Example: left 10
			// and right 25 at ratio 0.5 become 5 and 13.
			int left = (int) (Math.floor(baseRect.left * mWRatio));
			int top = (int) (Math.floor(baseRect.top * mHRatio));
			int right = (int) (Math.ceil(baseRect.right * mWRatio));
			int bottom = (int) (Math.ceil(baseRect.bottom * mHRatio));

			mObjectRectVertices[0] = left;
			mObjectRectVertices[1] = top;
			mObjectRectVertices[2] = right;
			mObjectRectVertices[3] = top;
			mObjectRectVertices[4] = right;
			mObjectRectVertices[5] = bottom;
			mObjectRectVertices[6] = left;
			mObjectRectVertices[7] = bottom;
			matrix.mapPoints(mObjectRectVertices);

			bRet = ImageUtil.insideRect(pt1, pt2, mObjectRectVertices,
					mObjectRectVertices.length);
			if (bRet) {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.d(TAG, "first finger hit true ");
				}
			} else {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.d(TAG, "first finger hit false ");
				}
			}

			// When a real second point is given, the result becomes that point's test alone.
			if (pt3 != Float.MIN_VALUE && pt4 != Float.MIN_VALUE) {
				bRet = ImageUtil.insideRect(pt3, pt4, mObjectRectVertices,
						mObjectRectVertices.length);
				if (bRet) {
					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						Log.d(TAG, "second finger hit true ");
					}
				} else {
					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						Log.d(TAG, "second finger hit false ");
					}
				}
			}

		}
		return bRet;
	}

	/**
	 * Returns the corner index for setOneFingerZoom when the touch is within 40 px of a corner of
	 * the last drawn border, or -1. If several corners are that close, the last one in loop order
	 * wins.
	 */
	public int checkHitResizeButton(float nx, float ny) {
		int tempAxis = 0;
		float pt0_dis = spacing(nx, ny, mSpecificBorderPoints[tempAxis + 4],
				mSpecificBorderPoints[tempAxis + 5]);
		float pt1_dis = spacing(nx, ny, mSpecificBorderPoints[tempAxis + 6],
				mSpecificBorderPoints[tempAxis + 7]);
		float pt2_dis = spacing(nx, ny, mSpecificBorderPoints[tempAxis + 12],
				mSpecificBorderPoints[tempAxis + 13]);
		float pt3_dis = spacing(nx, ny, mSpecificBorderPoints[tempAxis + 14],
				mSpecificBorderPoints[tempAxis + 15]);

		// Radius in raw view pixels, not scaled for screen density.
		float areaWidth = 40;
		float[] recpd = { pt0_dis, pt1_dis, pt2_dis, pt3_dis };
		int ret = -1;

		for (int i = 0; i < recpd.length; i++) {
			if (recpd[i] < areaWidth) {
				// Map to the corner order used by setOneFingerZoom
				switch (i) {
				case 0:
					ret = 1;
					break;
				case 1:
					ret = 3;
					break;
				case 2:
					ret = 2;
					break;
				case 3:
					ret = 0;
					break;
				}
			}
		}

		return ret;
	}

	private float spacing(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, float x1, float y1, float x2, float y2) {
		float x = x1 + x2;
		float y = y1 + y2;
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle in degrees, from -180 to 180, of the vector from the point to the centre; only
	 * differences of two such angles are used.
	 */
	private float rotation(float centerX, float centerY, float x, float y) {
		double delta_x = (centerX - x);
		double delta_y = (centerY - y);
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Exports every item, fixed ones included, for a single-layer composite. If an item has a file
	 * path and an extra display ratio other than 1, the file is decoded again at full size;
	 * otherwise the in-memory bitmap is sent. Scale, centre and rotation are converted from
	 * display to original-image coordinates.
	 */
	public void setOneLayerSticker(
			ImageControlManager.IImageControlManagerCallback mIImageControlManagerCallback) {
		// Uses the height ratio for both axes. Example: original height 3000 and display height
		// 1000 give 3 and 1/3; the display height must be non-zero.
		float displayRatioToOriginal = mOrignalHeight / (float) mDisplayHeight;
		float displayRatioToDisplay = 1 / displayRatioToOriginal;
		ImageInfo imageInfo;
		Iterator<ImageInfo> iterator = mImageInfoList.iterator();
		while (iterator.hasNext()) {
			imageInfo = iterator.next();
			Bitmap bitmap = imageInfo.getBitmap();
			if (imageInfo.getFilepath() != null
					&& imageInfo.getExtraDisplayRatio() != 1) {
				bitmap = BitmapFactory.decodeFile(imageInfo.getFilepath());
			}
			Matrix matrix = imageInfo.getMatrix();

			// get scale factor from matrix to avoid base on the scale factor in
			// display source bitmap.
			float[] values = new float[9];
			float scalex, skewy, sticker_scale;

			matrix.getValues(values);
			scalex = values[0];
			skewy = values[3];
			sticker_scale = (float) Math.sqrt((scalex * scalex + skewy * skewy));
			// Removes the extra display ratio so the scale refers to the source bitmap. Example:
			// matrix scale 0.5 with extra ratio 0.5 gives 1.0.
			sticker_scale = sticker_scale * (1 / imageInfo.getExtraDisplayRatio());

			// update the original center of the image that base on original
			// image
			RectF currentRect = new RectF(0, 0, imageInfo.getBitmap()
					.getWidth()
					* displayRatioToDisplay, imageInfo.getBitmap().getHeight()
					* displayRatioToDisplay);
			matrix.mapRect(currentRect);
			Point orginalCenter = new Point();
			orginalCenter.x = (int) (currentRect.centerX() * displayRatioToOriginal);
			orginalCenter.y = (int) (currentRect.centerY() * displayRatioToOriginal);

			float rAngle = ImageUtil.getRotationDegree(matrix);
			mIImageControlManagerCallback.setOneLayerSticker(
					ImageUtil.getNonPreMultipliedBytesFromBitmap(bitmap),
					bitmap.getWidth(), bitmap.getHeight(), orginalCenter,
					false, sticker_scale, rAngle);
		}
	}

	/**
	 * Changes only the hit flag, which gates setMoving, setZoom and setRotate.
	 */
	public void setFocus(boolean bFocus) {
		m_isObjectHit = bFocus;
	}

	public boolean getFocus() {
		return m_isObjectHit;
	}

	/**
	 * Clears the hit flag but keeps the index, unlike clearFocusObject.
	 */
	public void resetFocus() {
		m_isObjectHit = false;
		this.invalidate();
	}

	/**
	 * Needs a valid focus index, since LinkedList.get throws for -1.
	 */
	public void saveCurrentState() {
		mSavedFocusObjectIndex = mFocusObjectIndex;
		ImageInfo imageinfo = mImageInfoList.get(mFocusObjectIndex);
		if (imageinfo != null) {
			mUndoMatrix.set(imageinfo.getMatrix());
			this.invalidate();
		}
	}

	/**
	 * Keeps the caller's list reference, so items it adds or edits appear on the next draw.
	 */
	public void setImageList(LinkedList<ImageInfo> imageInfoList) {
		mImageInfoList = imageInfoList;
	}

	/**
	 * Only the translation entries are scaled by the change in ratio; scale and rotation stay.
	 * Example: ratio 0.5 to 0.75 is a factor of 1.5, so a translate of 100 becomes 150. Zero old
	 * ratios only log.
	 */
	public void updateImageScale(float nWidthRatio, float nHeightRatio) {
		if (mWRatio != 0 && mHRatio != 0) {
			float dWidthRatio = nWidthRatio / mWRatio;
			float dHeightRatio = nHeightRatio / mHRatio;

			for (int i = 0; i < mImageInfoList.size(); i++) {
				ImageInfo imageInfo = mImageInfoList.get(i);
				Matrix matrix = imageInfo.getMatrix();
				float[] values = new float[9];
				matrix.getValues(values);
				values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X]
						* dWidthRatio;
				values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y]
						* dHeightRatio;
				matrix.setValues(values);
			}

			this.invalidate();
		} else {
			Log.w(TAG, "Wrong ratio!! mWRatio: " + mWRatio + "mHRatio: "
					+ mHRatio);
		}
	}

	/**
	 * If the ratios still hold their starting value 1, they are computed from layout params, which
	 * then need real pixel sizes rather than the negative MATCH_PARENT or WRAP_CONTENT. A
	 * non-fixed item's matrix is replaced by a uniform extra-ratio scale that centres it on x,y,
	 * or on the view centre when either is Float.MIN_VALUE.
	 */
	public void onImageAdded(ImageInfo imageInfo, float x, float y) {
		if (mWRatio == 1 && mHRatio == 1) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "onImageAdded, calculate ratio");
			}
			if (mOrignalWidth != 0 && mOrignalHeight != 0) {
				mWRatio = getLayoutParams().width / (float) mOrignalWidth;
				mHRatio = getLayoutParams().height / (float) mOrignalHeight;
			}
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "mWRatio: " + mWRatio + "mHRatio: " + mHRatio);
			}
		}

		if (imageInfo != null && !imageInfo.isFixed()) {
			Bitmap bitmap = imageInfo.getBitmap();
			Matrix matrix = imageInfo.getMatrix();
			// Half the bitmap's display size. Example: 400 px wide, extra ratio 0.5 and ratio 1
			// give bmpW 100, so x=300 puts left at 200.
			int bmpW = (int) (bitmap.getWidth()
					* imageInfo.getExtraDisplayRatio() * mWRatio) / 2;
			int bmpH = (int) (bitmap.getHeight()
					* imageInfo.getExtraDisplayRatio() * mHRatio) / 2;

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "onImageAdded, bmpW: " + bmpW + ", bmpH: " + bmpH);
				Log.d(TAG, "Ratio W: " + mWRatio + " H: " + mHRatio);
				Log.d(TAG, "onImageAdded, " + "(getLayoutParams().width: "
						+ getLayoutParams().width
						+ ", getLayoutParams().height: "
						+ getLayoutParams().height);
			}
			float left = 0;
			float top = 0;

			if (x == Float.MIN_VALUE || y == Float.MIN_VALUE) {
				left = (getLayoutParams().width / 2) - bmpW;
				top = (getLayoutParams().height / 2) - bmpH;
			} else {
				left = x - bmpW;
				top = y - bmpH;
			}
			Log.d(TAG, "left: " + left + " ,top: " + top);
			matrix.setScale(imageInfo.getExtraDisplayRatio(),
					imageInfo.getExtraDisplayRatio());
			matrix.postTranslate(left, top);

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG,
						"scale the image with extra ratio:"
								+ imageInfo.getExtraDisplayRatio());
				Log.d(TAG, "matrix: " + matrix.toString());
			}
		}
		this.invalidate();

	}

	/**
	 * Retrieve the current focus image
	 * 
	 * @return the image at the current focus index
	 */
	public ImageInfo getFocusImageInfo() {
		// Throws when the index is -1 or past the list end.
		return mImageInfoList.get(mFocusObjectIndex);
	}


	/**
	 * Array from the last draw of a focused item, or null before any.
	 */
	public float[] getBorderPoints() {
		return mBorderPoints;
	}

	public LinkedList<ImageInfo> getImageInfoList() {
		return mImageInfoList;
	}
}
