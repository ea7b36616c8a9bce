/*
 * Keeps a stack of GestureTouchImageView layers, with index 0 at the bottom. Each layer is paired
 * with a LinkedList of ImageInfo at the same index, and that list is shared with the view.
 * Touch-down and long-press are tested from the top layer down, and the first layer that reports a
 * hit becomes the focus layer. Later move, zoom and rotate gestures go only to the focus layer's
 * view. Moving an image between layers updates both lists and the focus, then reports a seek-bar
 * position through the registered callback. getResultImage feeds the layers bottom to top to the
 * callback to build one composited bitmap.
 */
package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.Gesture.widget.GestureTouchImageView;
import com.htc.photoenhancer.Gesture.widget.TopLayerForImageBorderView;
import com.htc.photoenhancer.Gesture.widget.TouchImageView;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class ImageControlManager {

	/**
	 * Views and image lists are parallel: entry i of each list belongs to layer i, so they must
	 * always be inserted together.
	 */
	private ArrayList<GestureTouchImageView> mTouchViewList;
	private ArrayList< LinkedList<ImageInfo> > mImageInfoList;
	/**
	 * Snapshot lists built by saveCurrentState; they hold the same ImageInfo objects, not copies.
	 */
	private ArrayList< LinkedList<ImageInfo> > mSavedImageInfoList;
	private IImageControlManagerCallback m_ImageControlMgrCallback;
	// Save the layer index of the current focus view
	private int mFocusViewLayerIndex;
	private int mSavedFocusViewLayerIndex;
	/**
	 * Counts every addImageToLayer call; getMaxSeekBarValue derives the seek-bar range from it.
	 */
	private int mPasteCount;
	private TopLayerForImageBorderView mTopLayerForImageBorderView;
	
	/**
	 * Engine-side operations used while compositing, plus notifications that carry seek-bar
	 * values.
	 */
	public interface IImageControlManagerCallback {
		public void setOneLayerSticker(byte[] a_Image, int a_Width, int a_Height, Point a_Position, boolean a_bFixAspectRatio, float a_fRotateDegree, float a_fScaleRatio);
		public void setOneLayerCutOut();
		public byte[] getCompositedImage();
		public void onFocusChanged(int newFocus);
		public void onImageCountChanged(int count);
	}
	
	/**
	 * mSavedImageInfoList stays null until saveCurrentState runs, and no callback or border
	 * overlay exists until one is set.
	 */
	public ImageControlManager() {
		mFocusViewLayerIndex = 0;
		mSavedFocusViewLayerIndex = 0;
		mPasteCount = 0;
		mTouchViewList = new ArrayList<GestureTouchImageView>();
		mImageInfoList = new ArrayList< LinkedList<ImageInfo> >();
	}
	
	public int getLayerSize() {
		return mTouchViewList.size();
	}

	/**
	 * One instance is shared by every layer's view; it forwards border line points to the overlay
	 * and drops them when no overlay is set or the points are null.
	 */
	private TouchImageView.IOnDrawBorderCallback mOnDrawBorderCallback = new TouchImageView.IOnDrawBorderCallback() {
		
		@Override
		public void onDrawBorder(float[] pointsOfBorderlines) {
			if (mTopLayerForImageBorderView != null && pointsOfBorderlines != null) {
				mTopLayerForImageBorderView.onDrawBorder(pointsOfBorderlines);
			}
		}
	};
	
	/**
	 * The same LinkedList is handed to the view and stored here, so images added on either side
	 * are visible to both. layerIndex must be in 0..layer count; inserting below existing layers
	 * shifts them up, while mFocusViewLayerIndex keeps its number.
	 */
	public void addImageLayer(int layerIndex, GestureTouchImageView touchView) {
		touchView.setIOnDrawBorderCallback(mOnDrawBorderCallback);
		LinkedList<ImageInfo> imageList = new LinkedList<ImageInfo>();
		touchView.setImageList(imageList);
		mTouchViewList.add(layerIndex, touchView);
		mImageInfoList.add(layerIndex, imageList);
	}
	
	/**
	 * Out-of-range indexes give null here instead of the IndexOutOfBoundsException the other
	 * accessors would throw.
	 */
	public GestureTouchImageView getImageLayer(int layerIndex) {
		if (layerIndex < 0 || layerIndex >= mTouchViewList.size()) return null;
		return mTouchViewList.get(layerIndex);
	}
	
	/**
	 * Every overload ends in the last one. Defaults are Float.MIN_VALUE for both coordinates, a
	 * null rect (ImageInfo then uses the whole bitmap), no ratio change and a DefaultScalable.
	 */
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio) {
		addImageToLayer(bitmap, layerIndex, filepath, isFixed, extraDisplayRatio, Float.MIN_VALUE, Float.MIN_VALUE);
	}
	
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio, ImageInfo.IScalable scalable) {
		addImageToLayer(bitmap, layerIndex, filepath, isFixed, extraDisplayRatio, Float.MIN_VALUE, Float.MIN_VALUE, null, false, scalable);
	}
	
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio, float x, float y) {
		addImageToLayer(bitmap, layerIndex, filepath, isFixed, extraDisplayRatio, x, y, null);
	}
	
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio, float x, float y, Rect specificRect) {
		addImageToLayer(bitmap, layerIndex, filepath, isFixed, extraDisplayRatio, x, y, specificRect, false);
	}
	
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio, float x, float y, Rect specificRect,boolean isRatioChanged) {
		addImageToLayer(bitmap, layerIndex, filepath, isFixed, extraDisplayRatio, x, y, specificRect, isRatioChanged, new ImageInfo.DefaultScalable());
	}

	/**
	 * The image is appended to the end of its layer's list, and layerIndex must name an existing
	 * layer. The new maximum is reported afterwards: for example, with 2 layers, the first paste
	 * gives 2 + 1 - 2 = 1.
	 */
	public void addImageToLayer(Bitmap bitmap, int layerIndex, String filepath, boolean isFixed, float extraDisplayRatio, float x, float y, Rect specificRect,boolean isRatioChanged, ImageInfo.IScalable scalable) {
		++mPasteCount;
		ImageInfo imageInfo = new ImageInfo(layerIndex, bitmap, filepath, isFixed, extraDisplayRatio, specificRect,isRatioChanged, scalable);
		mImageInfoList.get(layerIndex).add(imageInfo);
		mTouchViewList.get(layerIndex).onImageAdded(imageInfo, x, y);
		if (m_ImageControlMgrCallback != null) {
			m_ImageControlMgrCallback.onImageCountChanged(getMaxSeekBarValue());
		}
	}
	
	/**
	 * A screen may have several TouchImageViews. Set the same layout parameters to them.
	 */
	public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		for (GestureTouchImageView touchView : mTouchViewList) {
			touchView.setLayoutParams(layoutParams);
		}
	}
	
	public void regImageControlManagerCallback(IImageControlManagerCallback imageCtrlMgrCB) {
		m_ImageControlMgrCallback = imageCtrlMgrCB;
	}
	
	public void unregImageControlManagerCallback() {
		m_ImageControlMgrCallback = null;
	}
	
	/**
	 * After this both lists are null, so any later call that touches them throws
	 * NullPointerException. Only each ImageInfo's display bitmap is recycled; source bitmaps, the
	 * callback and the overlay are left as they are.
	 */
	public void release() {
		if (mTouchViewList != null) {
			mTouchViewList.clear();
			mTouchViewList = null;
		}
		if (mImageInfoList != null) {
			for (LinkedList<ImageInfo> list : mImageInfoList) {
				for (ImageInfo info : list) {
					info.clear();
				}
				list.clear();
			}
			mImageInfoList.clear();
			mImageInfoList = null;
		}
	}
	
	public void setTopLayerForFocusImageBorderDraw(TopLayerForImageBorderView topLayerForImageBorderView) {
		mTopLayerForImageBorderView = topLayerForImageBorderView;
	}
	
	public void showTopLayerForFocusImageBorderDraw() {
		if (mTopLayerForImageBorderView != null) {
			mTopLayerForImageBorderView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTopLayerForFocusImageBorderDraw() {
		if (mTopLayerForImageBorderView != null) {
			mTopLayerForImageBorderView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Layer 0 is only stickered, and every higher layer first triggers a cutout and then its
	 * sticker. With two layers the order is sticker(0), cutout, sticker(1), composite. The output
	 * size comes from the last (top) layer. A registered callback is required, and with no layers
	 * the size is 0 x 0.
	 */
	public Bitmap getResultImage() {
		GestureTouchImageView touchView = null;
		boolean bBackground = true;
		int origWidth = 0;
		int origHeight = 0;
		for (int i = 0; i < mTouchViewList.size(); ++i) {
			touchView = mTouchViewList.get(i);
			if (!bBackground) {
				// Tell the engine to do the cutout work of the top layer touch view
				m_ImageControlMgrCallback.setOneLayerCutOut();
			}
			origWidth = touchView.getOriginalWidth();
			origHeight = touchView.getOriginalHeight();
			bBackground = false;
			touchView.setOneLayerSticker(m_ImageControlMgrCallback);
		}
		byte[] byteArray = m_ImageControlMgrCallback.getCompositedImage();
		return ImageUtil.getBitmapFromByteBuffer(byteArray, origWidth, origHeight);
	}
	
	/**
	 * The copy is shallow: later matrix edits show up in the snapshot, but adds, removes and moves
	 * between layers do not. The focus index must be valid, because get throws before the null
	 * check is reached.
	 */
	public void saveCurrentState() {
		mSavedFocusViewLayerIndex = mFocusViewLayerIndex;
		GestureTouchImageView focusTouchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (focusTouchView != null) {
			focusTouchView.saveCurrentState();
		}
		mSavedImageInfoList = new ArrayList< LinkedList<ImageInfo> >(mImageInfoList.size());
		for (LinkedList<ImageInfo> list : mImageInfoList) {
			LinkedList<ImageInfo> savedList = new LinkedList<ImageInfo>();
			for (int i = 0; i < list.size(); ++i) {
				savedList.add(list.get(i));
			}
			mSavedImageInfoList.add(savedList);
		}
	}
	
	public void clearFocusObject() {
		for(GestureTouchImageView view: mTouchViewList){
			view.clearFocusObject();
		}
	}
	
	public void showLayerView(int layerIndex) {
		GestureTouchImageView touchView = mTouchViewList.get(layerIndex);
		if (touchView != null) {
			touchView.invalidate();
		}
	}
	
	/**
	 * Searches from the top layer down and stops at the first hit; focus is left unchanged.
	 */
	public boolean isHitAnyObject(float eventX, float eventY) {
		GestureTouchImageView touchView;
		for (int i = mTouchViewList.size() - 1; i >= 0; --i) {
			touchView = mTouchViewList.get(i);
			if (touchView != null && touchView.isHitAnyObject(eventX, eventY, true)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike its neighbours, this does not check the focus view for null.
	 */
	public int checkHitResizeButton(float eventX, float eventY) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		return touchView.checkHitResizeButton(eventX, eventY);
	}
	
	public void setLocation(float eventX, float eventY) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
			touchView.setLocation(eventX, eventY);
		}
	}
	
	/**
	 * Focus is cleared on every view and every ImageInfo first, so a touch that misses leaves no
	 * image focused. The top-most hit wins. A miss returns false and keeps the old
	 * mFocusViewLayerIndex.
	 */
	public boolean setActionDown(float eventX, float eventY) {
		for (GestureTouchImageView touchView : mTouchViewList) {
			if (touchView != null) {
				touchView.resetFocus();
			}
		}
		clearImageFocus();
		GestureTouchImageView touchView;
		for (int i = mTouchViewList.size() - 1; i >= 0; --i) {
			touchView = mTouchViewList.get(i);
			if (touchView != null && touchView.setActionDown(eventX, eventY)) {
				mFocusViewLayerIndex = i;
				if (m_ImageControlMgrCallback != null) {
					m_ImageControlMgrCallback.onFocusChanged(calculateSeekBarValue());
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Goes only to the current focus layer, without resetting focus or searching other layers.
	 */
	public boolean setActionDownWhenEditMode(float eventX, float eventY) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
			return touchView.setActionDownWhenEditMode(eventX, eventY);
		}
		return false;
	}
	
	/**
	 * With no callback registered, an error is logged, but the top hit layer still keeps focus and
	 * true is returned. Unlike setActionDown, views are not
	 * null-checked here.
	 */
	public boolean setLongPress(float eventX, float eventY) {
		for (GestureTouchImageView touchView : mTouchViewList) {
			if (touchView != null) {
				touchView.resetFocus();
			}
		}
		clearImageFocus();
		GestureTouchImageView touchView;
		for (int i = mTouchViewList.size() - 1; i >= 0; --i) {
			touchView = mTouchViewList.get(i);
			// Unlike setActionDown, no onFocusChanged notification is sent here.
			if (touchView.setLongPress(eventX, eventY)) {
				mFocusViewLayerIndex = i;
				if (m_ImageControlMgrCallback != null) {
					return true;
				} else {
					Log.e("ImageControlManager", "m_ImageControlMgrCallback is null");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This and the gesture methods below act only on the layer chosen by setActionDown,
	 * setLongPress or moveFocusImageToLayer.
	 */
	public void setMoving(float eventX, float eventY) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
			touchView.setMoving(eventX, eventY);
		}
	}
	
	public void setZoom(float eventX, float eventY, float dScale) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
			touchView.setZoom(eventX, eventY, dScale);
		}
	}
	
	public void setRotate(float midEventX, float midEventY, float degrees) {
	    GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
	        touchView.setRotate(midEventX, midEventY, degrees);
		}
	}
	
	public void setOneFingerZoom(float eventX, float eventY, int hitResizeButton) {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		if (touchView != null) {
			touchView.setOneFingerZoom(eventX, eventY, hitResizeButton);
		}
	}
	
	/**
	 * Clears the per-image focus flag in every layer, apart from each view's own resetFocus.
	 */
	private void clearImageFocus() {
		for (LinkedList<ImageInfo> list : mImageInfoList) {
			for (Iterator<ImageInfo> infofIterator = list.iterator(); infofIterator.hasNext();) {
				ImageInfo imageInfo = infofIterator.next();
				imageInfo.clearFocus();
			}
		}
	}
	
	/**
	 * The value is increased from the sticked image with the lowest z-order/priority.
	 * 
	 * The formula is like this: 
	 * size of layer 0 + 1
	 * + size of layer 1 + 1
	 * ... + size of layer (focus layer - 1) + 1
	 * + the position of focus image in the focus layer. ( >= 0)
	 */
	private int calculateSeekBarValue() {
		GestureTouchImageView touchView = mTouchViewList.get(mFocusViewLayerIndex);
		int index = 0;
		
		for (int i = 0; i < mFocusViewLayerIndex; ++i) {
			LinkedList<ImageInfo> list = mImageInfoList.get(i);
			index += list.size() + 1;

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d("ImageControlManager", "calculateSeekBarValue, i: " + i + ", value: " + index);
			}
		}
		return index + touchView.getFocusIndex();
	}
	
	/**
	 * Equals what calculateSeekBarValue returns for the last image of the top layer while every
	 * paste is still in a list. Example: 2 layers and 2 pastes give 2 + 2 - 2 = 2, which matches
	 * the example above.
	 */
	private int getMaxSeekBarValue() {
		return mTouchViewList.size() + mPasteCount - 1 - 1;
	}

	public int getPasteCount() {
		return mPasteCount;
	}
	
	public void moveFocusImageToLayer(int targetViewLayer) {
		// The callers in this class clamp the target into 0..layer count - 1; a target at or above
		// the layer count is logged and ignored.
		if (targetViewLayer >= getLayerSize()) {
			Log.w("ImageControlManager", "Incorrect target layer!!! targetViewLayer: " + targetViewLayer
					+ ", getLayerSize(): " + getLayerSize());
			return;
		}
		
		GestureTouchImageView focusTouchView = mTouchViewList.get(mFocusViewLayerIndex);
		ImageInfo focusImageInfo = focusTouchView.getFocusImageInfo();
		// Despite its name, this holds the focus image's position within the focus layer's list,
		// not a layer number.
		int focusLayer = focusTouchView.getFocusIndex();

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("ImageControlManager", "swap, mFocusLayerIndex: " + mFocusViewLayerIndex + ", targetViewLayer: " + targetViewLayer + ", focusIndex:" + focusLayer);

		LinkedList<ImageInfo> focusList = mImageInfoList.get(mFocusViewLayerIndex);
		// Removes the element at that position; if the position equals the list size, nothing is
		// removed.
		ListIterator<ImageInfo> it = focusList.listIterator(focusLayer);
		if (it.hasNext()) {
			it.next();
			it.remove();
		}
		
		LinkedList<ImageInfo> targetList = mImageInfoList.get(targetViewLayer);
		// Appending also works when the target is the same layer: the image then just moves to the
		// end of its own list.
		targetList.add(focusImageInfo);
		focusImageInfo.setViewLayer(targetViewLayer);
		
		// The old view's focus object is cleared only when the layer really changes, so a
		// same-layer move keeps that view focused.
		if (mFocusViewLayerIndex != targetViewLayer) {
			focusTouchView.clearFocusObject();
			mFocusViewLayerIndex = targetViewLayer;
		}
		GestureTouchImageView imageOfNewLayer = mTouchViewList.get(targetViewLayer);
		// The moved image is now last in the target list, so focus points there before the new
		// seek-bar value is reported.
		imageOfNewLayer.setFocusIndex(targetList.size() - 1);
		if (m_ImageControlMgrCallback != null) {
			m_ImageControlMgrCallback.onFocusChanged(calculateSeekBarValue());
		}
	}

	/**
	 * Layer 0 is the background, so any second layer means a foreground exists.
	 */
	public boolean isForegroundExist() {
		return getLayerSize() > 1;
	}

	public int getFocusLayer() {
		return mFocusViewLayerIndex;
	}
	
	public void moveToUpperLayer() {
		int targetLayer = mFocusViewLayerIndex + 1;
		// On the top layer the clamp keeps the target there, which moves the image to the end of
		// that layer's list.
		if (targetLayer > mTouchViewList.size() - 1) {
			targetLayer = mTouchViewList.size() - 1;
		}
		moveFocusImageToLayer(targetLayer);
	}
	
	/**
	 * On layer 0 the clamp keeps the target at 0, which moves the image to the end of layer 0's
	 * list.
	 */
	public void moveToLowerLayer() {
		int targetLayer = mFocusViewLayerIndex - 1;
		if(targetLayer < 0) {
			targetLayer = 0;
		}
		moveFocusImageToLayer(targetLayer);
	}
}
