package com.htc.photoenhancer.cutpaste.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.Gesture.widget.GestureTouchImageView2;
import com.htc.photoenhancer.Gesture.widget.TouchImageView;
import com.htc.photoenhancer.Gesture.widget.TopLayerForImageBorderView;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Manage all the image layers.
 * It will keep all the touched image layers and action in order.
 */
public class ImageControlManager2 {
    private static final String TAG = "ImageControlManager";

    // Callback for seek bar and composition updates.
    private ImageControlManager.IImageControlManagerCallback m_ImageControlMgrCallback;

    // Layer of the GestureTouchImageView which was touched
    private int mFocusViewLayerIndex = 0;
    // Saved layer of the ImageView which was touched.
    private int mSavedFocusViewLayerIndex = 0;
    // The number of pasted images.
    private int mPasteCount = 0;

    // Draw a borderline when action action down in the image.
    TopLayerForImageBorderView mTopLayerForImageBorderView;
    /**
     * One callback is shared by all layers. It forwards the border only when a top layer view is
     * set and points are given.
     */
    private TouchImageView.IOnDrawBorderCallback mOnDrawBorderCallback = new TouchImageView.IOnDrawBorderCallback() {
        @Override
        public void onDrawBorder(float[] boundsPoints) {
            if (mTopLayerForImageBorderView != null && boundsPoints != null) {
                mTopLayerForImageBorderView.onDrawBorder(boundsPoints);
            }
        }
    };

    // List of GestureTouchImageView. Each GestureTouchImageView represents a layer of the image.
    private ArrayList<GestureTouchImageView2> mTouchViewList = new ArrayList<GestureTouchImageView2>();
    // All the cut image information. Each LinkedList represents a layer.
    private ArrayList<LinkedList<ImageInfo2>> mImageInfoList = new ArrayList<LinkedList<ImageInfo2>>();
    // All the saved image information
    private ArrayList<LinkedList<ImageInfo2>> mSavedImageInfoList;

    public int getLayerSize() {
        return mTouchViewList.size();
    }

    /**
     * Inserts at layerIndex, so layers at or above it shift up by one. mTouchViewList and
     * mImageInfoList must stay index-aligned, because the other methods look up a layer in both
     * lists by the same index.
     */
    public void addImageLayer(int layerIndex, GestureTouchImageView2 touchImageView2) {
        touchImageView2.setIOnDrawBorderCallback(mOnDrawBorderCallback);
        LinkedList<ImageInfo2> imageInfoList = new LinkedList<ImageInfo2>();
        // The view and mImageInfoList hold the same LinkedList instance, so images added or moved
        // here are seen by the view without a separate update.
        touchImageView2.setImageList(imageInfoList);
        mTouchViewList.add(layerIndex, touchImageView2);
        mImageInfoList.add(layerIndex, imageInfoList);
    }

    /**
     * Out-of-range indexes give null instead of throwing. The other accessors here index the list
     * directly and throw.
     */
    public GestureTouchImageView2 getImageLayer(int layerIndex) {
        if (layerIndex < 0 || layerIndex >= mTouchViewList.size()) {
            return null;
        } else {
            return mTouchViewList.get(layerIndex);
        }
    }

    /** 
     * @see {@link com.htc.photoenhancer.cutpaste.controller.ImageControlManager2#addImageToLayer(Bitmap, int, String, boolean, float, float, float, Rect, boolean, ImageScalable)}
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio) {
        // Float.MIN_VALUE is passed for both origin view sizes when the caller has none, and
        // onImageAdded receives it as is.
        addImageToLayer(bitmap, targetViewLayer, filePath, isFixed, extraDisplayRatio, Float.MIN_VALUE, Float.MIN_VALUE);
    }

    /* 
     * @see {@link com.htc.photoenhancer.cutpaste.controller.ImageControlManager2#addImageToLayer(Bitmap, int, String, boolean, float, float, float, Rect, boolean, ImageScalable)}
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio, ImageScalable _scalable) {
        addImageToLayer(bitmap, targetViewLayer, filePath, isFixed, extraDisplayRatio, Float.MIN_VALUE, Float.MIN_VALUE, null, false, _scalable);
    }

    /* 
     * @see {@link com.htc.photoenhancer.cutpaste.controller.ImageControlManager2#addImageToLayer(Bitmap, int, String, boolean, float, float, float, Rect, boolean, ImageScalable)}
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio, float originViewWidth, float originViewHeight) {
        addImageToLayer(bitmap, targetViewLayer, filePath, isFixed, extraDisplayRatio, originViewWidth, originViewHeight, null);
    }

    /* 
     * @see {@link com.htc.photoenhancer.cutpaste.controller.ImageControlManager2#addImageToLayer(Bitmap, int, String, boolean, float, float, float, Rect, boolean, ImageScalable)}
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio, float originViewWidth, float originViewHeight, Rect specificRect) {
        addImageToLayer(bitmap, targetViewLayer, filePath, isFixed, extraDisplayRatio, originViewWidth, originViewHeight, specificRect, false); // Set ratioChanged false.
    }

    /* 
     * @see {@link com.htc.photoenhancer.cutpaste.controller.ImageControlManager2#addImageToLayer(Bitmap, int, String, boolean, float, float, float, Rect, boolean, ImageScalable)}
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio, float originViewWidth, float originViewHeight, Rect specificRect, boolean ratioChanged) {
        ImageScalable defaultScalable = new DefaultScalable();
        addImageToLayer(bitmap, targetViewLayer, filePath, isFixed, extraDisplayRatio, originViewWidth, originViewHeight, specificRect, ratioChanged, defaultScalable);
    }

    /**
     * Add image to the target layer.
     * @param bitmap: The bitmap of the image you want to add to this layer.
     * @param targetViewLayer: The target layer which you intent to add to bitmap into this layer
     * @param filePath: File path of the image.
     */
    public void addImageToLayer(Bitmap bitmap, int targetViewLayer, String filePath, boolean isFixed, float extraDisplayRatio, float originViewWidth, float originViewHeight, Rect specificRect, boolean ratioChanged, ImageScalable _scalable) {
        // targetViewLayer must be an existing layer index, or mImageInfoList.get throws.
        mPasteCount++;
        ImageInfo2 imageInfo = new ImageInfo2(targetViewLayer, bitmap, filePath, isFixed, extraDisplayRatio, specificRect, ratioChanged, _scalable);
        // LinkedList of the layer.
        LinkedList<ImageInfo2> imageInfoList = mImageInfoList.get(targetViewLayer);
        // The image is appended before onImageAdded runs, so the view already finds it at the end
        // of their shared list, which is the top within the layer.
        imageInfoList.add(imageInfo);
        mTouchViewList.get(targetViewLayer).onImageAdded(imageInfo, originViewWidth, originViewHeight);

        // Update seekBar.
        if (m_ImageControlMgrCallback != null) {
            // The seek bar maximum grows with each paste; see getMaxSeekBarValue.
            m_ImageControlMgrCallback.onImageCountChanged(getMaxSeekBarValue());
        }
    }

    /**
     * Set all layouts to the specified layout.
     * @param lp: The layout that the layout you intend to set.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams lp) {
        // The same LayoutParams instance is applied to every layer view.
        for (GestureTouchImageView2 touchImageView : mTouchViewList) {
            touchImageView.setLayoutParams(lp);
        }
    }

    /**
     * Register for ImageControlManager.IImageControlManagerCallback.
     * @param imgCtrlMgr: Implement the class ImageControlManager.IImageControlManagerCallback
     */
    public void regImageControlManagerCallback(ImageControlManager.IImageControlManagerCallback imgCtrlMgr) {
        m_ImageControlMgrCallback = imgCtrlMgr;
    }

    public void unregImageControlManagerCallback() {
        m_ImageControlMgrCallback = null;
    }

    /**
     * Release all resource of this class.
     */
    public void release() {
        // After release both lists are null, so every method that walks or indexes them throws.
        // This object must not be used again.
        if (mTouchViewList != null) {
            mTouchViewList.clear();
            mTouchViewList = null;
        }

        if (mImageInfoList != null) {
            for (LinkedList<ImageInfo2> imageInfoList : mImageInfoList) {
                for (ImageInfo2 imageInfo2 : imageInfoList) {
                    // Only the scaled display bitmaps are recycled here. The original bitmaps
                    // passed to addImageToLayer are left to their owner.
                    imageInfo2.clear();
                }
                imageInfoList.clear();
            }
            mImageInfoList.clear();
            mImageInfoList = null;
        }
    }

    /**
     * Set the top layer used to draw the border of the focused image.
     */
    public void setTopLayerForFocusImageBorderDraw(TopLayerForImageBorderView topLayerView) {
        mTopLayerForImageBorderView = topLayerView;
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
     * Get result image.
     * It will draw the bitmap in the GestureTouchImageView2.
     * @return A bitmap 
     */
    public Bitmap getResultImage() {
        int width = 0;
        int height = 0;
        boolean isFirst = true;

        // Layers are stickered bottom to top, and setOneLayerCutOut runs before every layer after
        // the first. The output size is taken from the last layer. A registered callback is
        // required because it is used without a null check. With no layers the size stays 0 x 0.
        for (int layerIdx = 0; layerIdx < mTouchViewList.size(); layerIdx++) {
            GestureTouchImageView2 imageView = mTouchViewList.get(layerIdx);

            if (!isFirst) {
                m_ImageControlMgrCallback.setOneLayerCutOut();
            }
            width = imageView.getOriginalWidth();
            height = imageView.getOriginalHeight();
            imageView.setOneLayerSticker(m_ImageControlMgrCallback);

            isFirst = false;
        }

        return ImageUtil.getBitmapFromByteBuffer(m_ImageControlMgrCallback.getCompositedImage(), width, height);
    }

    /**
     * Store the focused GestureTouchImageView state and a copy of all layer image lists.
     */
    public void saveCurrentState() {
        mSavedFocusViewLayerIndex = mFocusViewLayerIndex;
        // mFocusViewLayerIndex must be a valid layer, because get throws before the null check is
        // reached.
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            imageView.saveCurrentState();
        }

        // Copy the LinkedLists of mImageInfoList into mSavedImageInfoList
        mSavedImageInfoList = new ArrayList<LinkedList<ImageInfo2>>(mImageInfoList.size());
        for (LinkedList<ImageInfo2> linkedList : mImageInfoList) {
            LinkedList<ImageInfo2> newImageInfoList = new LinkedList<ImageInfo2>();
            for (int idx = 0; idx < linkedList.size(); idx++) {
                newImageInfoList.add(linkedList.get(idx));
            }
            mSavedImageInfoList.add(newImageInfoList);
        }
    }

    /**
     * Clear the focus object of every layer.
     */
    public void clearFocusObject() {
        for (GestureTouchImageView2 imageView : mTouchViewList) {
            imageView.clearFocusObject();
        }
    }

    /**
     * Delete the image which has the focus on it.
     */
    public void removeFocusImage() {
        mTouchViewList.get(mFocusViewLayerIndex).removeFocusImage();
        // This counts one image removed whether or not the view held a focused image. Calling it
        // only while an image is focused keeps the count in step with the lists.
        mPasteCount--;
        if (m_ImageControlMgrCallback != null) {
            m_ImageControlMgrCallback.onImageCountChanged(getMaxSeekBarValue());
        }
    }

    /**
     * Update the touch view.
     * @param viewIndex: Update the view.
     */
    public void showLayerView(int viewIndex) {
        GestureTouchImageView2 imageView = mTouchViewList.get(viewIndex);
        if (imageView != null) {
            imageView.invalidate();
        }
    }

    /**
     * Check if this point (x,y) is in the ImageView.
     * @param x: x coordinate of the touch point
     * @param y: y coordinate of the touch point
     */
    public boolean isHitAnyObject(float x, float y) {
        // Since the layer is according to the image, this function use reverse loop for getting image.
        for (int idx = mTouchViewList.size() - 1; idx >= 0; idx--) {
            GestureTouchImageView2 imageView = mTouchViewList.get(idx);
            if (imageView != null) {
                if (imageView.isHitAnyObject(x, y, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param x: x coordinate of the touch point
     * @param y: y coordinate of the touch point
     */
    public int checkHitResizeButton(float x, float y) {
        return mTouchViewList.get(mFocusViewLayerIndex).checkHitResizeButton(x, y);
    }

    /**
     * Setup the action move location.
     */
    public void setLocation(float orgX, float orgY) {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            imageView.setLocation(orgX, orgY);
        }
    }

    /**
     * Set the rectangle focus on the corner of the ImageView at the TouchImageView.
     */
    public boolean setActionDown(float x, float y) {
        // Clear every other image's focus.
        for (GestureTouchImageView2 imageView : mTouchViewList) {
            if (imageView != null) {
                imageView.resetFocus();
            }
        }
        // This also clears the per-image focus flags, so at most one image is left focused after
        // the search below.
        clearImageFocus();

        // reverse loop for mTouchViewList
        for (int idx = mTouchViewList.size() - 1; idx >= 0; idx--) {
            GestureTouchImageView2 imageView = mTouchViewList.get(idx);
            // The first hit from the top layer wins. When nothing is hit, mFocusViewLayerIndex
            // keeps its previous value.
            if ((imageView != null) && imageView.setActionDown(x, y)) {
                mFocusViewLayerIndex = idx;
                if (m_ImageControlMgrCallback != null) {
                    m_ImageControlMgrCallback.onFocusChanged(calculateSeekBarValue());
                }
                return true;
            }
        }
        return false;
    }

    public boolean setActionDownWhenEditMode(float x, float y) {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            return imageView.setActionDownWhenEditMode(x, y);
        }
        return false;
    }

    /**
     * Set the autofit (long press) focus images.
     * @param x: The x position for checking which image you touch
     * @param y: The y position for checking which image you touch
     * @return true if you touch one of the images
     */
    public boolean setLongPress(float x, float y) {
        for (GestureTouchImageView2 imageView : mTouchViewList) {
            if (imageView != null) {
                imageView.resetFocus();
            }
        }

        clearImageFocus();

        for (int idx = mTouchViewList.size() - 1; idx >= 0; idx--) {
            GestureTouchImageView2 imageView = mTouchViewList.get(idx);
            if (imageView.setLongPress(x, y)) {
                mFocusViewLayerIndex = idx;
                if (m_ImageControlMgrCallback != null) {
                    // A hit returns true only with a registered callback. Otherwise the hit is
                    // logged and lower layers are still searched, so the focus layer ends on the
                    // lowest layer hit and false is returned.
                    return true;
                } else {
                    Log.e(TAG, "m_ImageControlMgrCallback is null");
                }
            }
        }
        return false;
    }

    /**
     * Set the TouchImageView moving.
     * @param x: The parameters for moving.
     * @param y The parameters for moving.
     */
    public void setMoving(float x, float y) {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            imageView.setMoving(x, y);
        }
    }

    public void setZoom(float xCurPt1, float yCurPt1, float xCurPt2, float yCurPt2) {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            imageView.setZoom(xCurPt1, yCurPt1, xCurPt2, yCurPt2);
        }
    }

    public void setOneFingerZoom(float currentPointX, float currentPointY, int mode) {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);
        if (imageView != null) {
            imageView.setOneFingerZoom(currentPointX, currentPointY, mode);
        }
    }

    private void clearImageFocus() {
        for (LinkedList<ImageInfo2> imageInfoArray : mImageInfoList) {
            for (ImageInfo2 imageInfo : imageInfoArray) {
                imageInfo.clearFocus();
            }
        }
    }

    /**
     * The seek bar position counts every image of each lower layer plus one slot per layer, then
     * adds the focus index within the focused layer. Example: layer 0 holds 2 images and focus is
     * index 1 on layer 1, giving (2 + 1) + 1 = 4.
     */
    private int calculateSeekBarValue() {
        GestureTouchImageView2 imageView = mTouchViewList.get(mFocusViewLayerIndex);

        int seekBarIndex = 0;
        for (int i = 0; i < mFocusViewLayerIndex; i++) {
            seekBarIndex += mImageInfoList.get(i).size() + 1;
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "calculateSeekBarValue, i: " + i + ", value: " + seekBarIndex);
            }
        }
        return seekBarIndex + imageView.getFocusIndex();
    }

    /**
     * Example: 2 layers and 3 pastes give 2 + 3 - 2 = 3.
     */
    private int getMaxSeekBarValue() {
        // Max seek bar value from the layer count and the paste count
        return mTouchViewList.size() + mPasteCount - 2;
    }

    public int getPasteCount() {
        return mPasteCount;
    }

    /**
     * Check if you touch one of the ImageViews.
     * @param x: Check this dimension
     * @param y: Check this dimension
     * @return layerindex, or -1 if nothing is hit
     */
    public int getHitObjectLayer(float x, float y) {
        // Check the view starting from the top.
        for (int layerIdx = mTouchViewList.size() - 1; layerIdx >= 0; layerIdx--) {
            GestureTouchImageView2 imageView = mTouchViewList.get(layerIdx);
            if (imageView != null) {
                if (imageView.isHitAnyObject(x, y, false)) {
                    return layerIdx;
                }
            }
        }
        return -1;
    }

    /**
     * This function can move an image in one layer to another layer.
     * @param targetViewLayer: The target layerIndex
     */
    public void moveFocusImageToLayer(int targetViewLayer) {
        // Only the upper bound is checked. A negative index throws in mImageInfoList.get, which
        // moveToLowerLayer avoids by clamping to 0.
        if (targetViewLayer >= getLayerSize()) {
            Log.w(TAG, "Incorrect target layer!!! targetViewLayer: " + targetViewLayer + ", getLayerSize(): " + getLayerSize());
            return;
        }

        GestureTouchImageView2 focusImgViewCurrentLayer = mTouchViewList.get(mFocusViewLayerIndex);
        ImageInfo2 focusImageInfo = focusImgViewCurrentLayer.getFocusImageInfo();
        int focusIndex = focusImgViewCurrentLayer.getFocusIndex();
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "swap, mFocusLayerIndex: " + mFocusViewLayerIndex + ", targetViewLayer: " + targetViewLayer + ", focusIndex:" + focusIndex);
        }

        // Remove the original layer information
        LinkedList<ImageInfo2> imageInfoList = mImageInfoList.get(mFocusViewLayerIndex);
        // The iterator starts just before the focused element, so next then remove drops exactly
        // that one. If focusIndex equals the list size, nothing is removed.
        ListIterator<ImageInfo2> listIterator = imageInfoList.listIterator(focusIndex);
        if (listIterator.hasNext()) {
            listIterator.next();
            listIterator.remove();
        }

        // Add the information to the target layer
        LinkedList<ImageInfo2> targetImageInfoList = mImageInfoList.get(targetViewLayer);
        // Removal happens before the append, so moving within the same layer reorders the list
        // instead of duplicating the image. Example: [A, B, C] with focus 0 and the same target
        // layer becomes [B, C, A] with focus 2.
        targetImageInfoList.add(focusImageInfo);
        focusImageInfo.setViewLayer(targetViewLayer);

        // Focus is cleared on the old view before the index switches. Within the same layer focus
        // is kept, and only its index is updated below.
        if (mFocusViewLayerIndex != targetViewLayer) {
            focusImgViewCurrentLayer.clearFocusObject();
            mFocusViewLayerIndex = targetViewLayer;
        }

        mTouchViewList.get(targetViewLayer).setFocusIndex(targetImageInfoList.size() - 1);

        if (m_ImageControlMgrCallback != null) {
            // This runs after mFocusViewLayerIndex and the focus index are updated, so the seek
            // bar reflects the new position.
            m_ImageControlMgrCallback.onFocusChanged(calculateSeekBarValue());
        }
    }

    public boolean isForegroundExist() {
        // True once any layer beyond the first exists.
        return (getLayerSize() > 1);
    }

    public int getFocusLayer() {
        return mFocusViewLayerIndex;
    }

    public void moveToUpperLayer() {
        int targetLayer = mFocusViewLayerIndex + 1;
        if (targetLayer > mTouchViewList.size() - 1) {
            targetLayer = mTouchViewList.size() - 1;
        }
        moveFocusImageToLayer(targetLayer);
    }

    public void moveToLowerLayer() {
        int targetLayer = mFocusViewLayerIndex - 1;
        if (targetLayer < 0) {
            targetLayer = 0;
        }
        moveFocusImageToLayer(targetLayer);
    }

}
