/*
 * Drives a Seamless engine for one group shot. The constructor stores every frame's YUV data and
 * per-frame face lists and passes them straight to the engine, and it marks success only if every
 * input exists and no step throws. mArraryofFaceIndex keeps, for each face of the base frame, the
 * frame that face is currently taken from. Both changeFace methods update that array, but only the
 * (int, int) version sends the choice to the engine. getPreviewBitmap and processingSaveData read
 * the engine's current result, and release and releaseSeamless let go of the data and the engine.
 */
package com.htc.liveretouch.groupretouch.controller;

import android.graphics.Bitmap;
import android.util.Log;

import com.almalence.Seamless;
import com.almalence.Size;
import com.htc.liveretouch.groupretouch.model.FaceRect;

import java.util.ArrayList;
import java.util.List;

/**
 * This clsss is for Group shot controller.
 *
 */
public class GroupShotController {

    private final String TAG = "GroupShotController";
    private Seamless mSeamless;

    private List<byte[]> mYUVdata;
    private Size mImageSize;

    /**
     * Set to true before the engine calls, and reset to false if any later step throws.
     */
    private boolean isInitSuccess = false;

    /**
     * Set from the YUV list size; changeFace(boolean) wraps frame indices within this count.
     */
    private int nFrames;
    /**
     * The default is always replaced by the constructor argument.
     */
    private int mBaseFrame = 1;
    private int mSelectedFaceIndex = 0;

    private Size mScreenSize;

    /**
     * One entry per face in the base frame's list, holding the frame index that face is taken
     * from; all entries start as mBaseFrame.
     */
    private int[] mArraryofFaceIndex;
    /**
     * Replaced on every getPreviewBitmap call and recycled in release.
     */
    private Bitmap mPreviewBitmap;

    /**
     * This field belongs to each instance. Constructing a controller sets it, and release() on
     * that instance clears it.
     */
    private ArrayList<ArrayList<FaceRect>> mFaceInfoList;

    public boolean isInitializeSuccess() {
        return isInitSuccess;
    }

    public Bitmap getPreviewBitmap() {
        // Asks the engine again on each call; when the engine is null, the bitmap from an earlier
        // call, or null, is returned instead.
        updateBitmap();
        return mPreviewBitmap;
    }

    public int getSelectedFaceIndex() {
        return mSelectedFaceIndex;
    }

    public int[] getArraryofFaceIndex() {
        return mArraryofFaceIndex;
    }

    public void setSelectedFaceIndex(int faceIndex) {
        mSelectedFaceIndex = faceIndex;
    }

    /**
     * Constructor
     * @param mImageData the input YUV data list of all frames
     * @param mImageSize the image size
     * @param mScreenSize the screen size
     * @param mBaseFrame the base frame index
     * @param mFaceInfoList the face rect lists of all frames
     */
    public GroupShotController(List<byte[]> mImageData, Size mImageSize, Size mScreenSize, int mBaseFrame, ArrayList<ArrayList<FaceRect>> mFaceInfoList) {

        this.mYUVdata = mImageData;
        this.mBaseFrame = mBaseFrame;
        this.mFaceInfoList = mFaceInfoList;
        this.mScreenSize = mScreenSize;
        this.mImageSize = mImageSize;
        // Setup runs inside the constructor, so isInitializeSuccess already holds the outcome once
        // the object exists.
        initialize();
    }

    private void initialize() {
        try {
            if (mImageSize == null) {
                Log.w(TAG, "initialize() - mImageSize is null.");
            } else if (mScreenSize == null) {
                Log.w(TAG, "initialize() - mScreenSize is null.");
            } else if (mFaceInfoList == null) {
                Log.w(TAG, "initialize() - mFaceInfoList is null.");
            } else {
                mSeamless = Seamless.getInstance();
                if (mSeamless == null) {
                    Log.w(TAG, "initialize() - mSeamless is null.");
                } else {
                    if (mYUVdata == null) {
                        Log.w(TAG, "initialize() - mYUVdata is null.");
                    } else {
                        nFrames = mYUVdata.size();
                        isInitSuccess = true;
                        // The index array is sized from the base frame's face list. If mBaseFrame
                        // is out of range, the get throws, and the catch below records the
                        // failure.
                        prepareArraryofFaceIndex();
                        Log.d(TAG, "initialize() - screenWidth:" + mScreenSize.getWidth() + ",screenHeight:" + mScreenSize.getHeight());
                        Log.d(TAG, "initialize() - imgWidth:" + mImageSize.getWidth() + ",imgHeight:" + mImageSize.getHeight());
                        Log.d(TAG, "initialize() - mBaseFrame:" + mBaseFrame);
                        Log.d(TAG, "initialize() - mYUVdata.size:" + mYUVdata.size());
                        Log.d(TAG, "initialize() - mFaceInfoList.size:" + mFaceInfoList.size());
                        Log.d(TAG, "initialize() - mFaceInfoList(mBaseFrame).size:" + mFaceInfoList.get(mBaseFrame).size());

                        // The frames are handed over as YUV420SP. initialize then receives the
                        // base frame, every frame's faces as plain Rect lists, and the screen
                        // size.
                        mSeamless.addInputFrame(mYUVdata, mImageSize, Seamless.ImageType.YUV420SP);
                        mSeamless.initialize(mBaseFrame,
                                FaceDetectController.convertTo2DimensionRectList(mFaceInfoList),
                                mScreenSize);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Any Throwable, including an out-of-range base frame, leaves the controller marked as
            // not initialized.
            isInitSuccess = false;
            Log.e(TAG, "initialize() - Throwable :" + throwable);
        }

    }


    /**
     * Change the normal face
     * @param next true:turn to next frame false:turn to previous frame
     */
    synchronized public void changeFace(boolean next) {
        if (mArraryofFaceIndex == null) {
            Log.w(TAG, "changeFace(" + next + ") - mArraryofFaceIndex is null.");
        } else if (mSelectedFaceIndex > mArraryofFaceIndex.length - 1) {
            Log.w(TAG, "changeFace(" + next + ") - mSelectedFaceIndex Array Index Out Of Bounds");
        } else if (mFaceInfoList == null) {
            Log.w(TAG, "changeFace(" + next + ") - mFaceInfoList is null.");
        } else {
            // Starts at the frame the selected face now uses and steps with wraparound until it
            // reaches a frame whose entry for this face is not fake. Example: with 4 frames,
            // current frame 3, and next, it tries frame 0 and then frame 1; if frame 0 is fake and
            // frame 1 is real, the result is 1. Every frame list must hold an entry at
            // mSelectedFaceIndex. A null frame or a null entry keeps isfake from the step before.
            // This version changes only the array.
            int index = mArraryofFaceIndex[mSelectedFaceIndex];
            boolean isfake = false;
            if (next) {
                while (true) {
                    index = (index + 1) % nFrames;
                    if (mFaceInfoList.get(index) == null) {
                    } else if (mFaceInfoList.get(index).get(mSelectedFaceIndex) != null) {
                        isfake = mFaceInfoList.get(index).get(mSelectedFaceIndex).isFake();
                    }
                    Log.v(TAG, "changeFace(" + next + ") - isRectFake:" + isfake + ",frameIndex:" + index);
                    if (isfake == false)
                        break;
                }
                mArraryofFaceIndex[mSelectedFaceIndex] = index;
            } else {
                while (true) {
                    // Stepping back from frame 0 wraps to the last frame.
                    if (index - 1 < 0) {
                        index = nFrames - 1;
                    } else {
                        index = index - 1;
                    }
                    if (mFaceInfoList.get(index) == null) {
                    } else if (mFaceInfoList.get(index).get(mSelectedFaceIndex) != null) {
                        isfake = mFaceInfoList.get(index).get(mSelectedFaceIndex).isFake();
                    }
                    Log.v(TAG, "changeFace(" + next + ") - isRectFake:" + isfake + ",frameIndex:" + index);
                    if (isfake == false)
                        break;
                }
                mArraryofFaceIndex[mSelectedFaceIndex] = index;
            }
            Log.d(TAG, "changeFace(" + next + ") - Change face[" + mSelectedFaceIndex + "] in frame no." + mArraryofFaceIndex[mSelectedFaceIndex]);
        }
    }

    /**
     * Change the normal face
     * @param faceIndex the selected face index
     * @param preferredFrame the selected frame index 
     */
    synchronized public void changeFace(int faceIndex, int preferredFrame) {
        if (mSeamless == null) {
            Log.w(TAG, "changeFace() - mSeamless is null.");
        } else if (mArraryofFaceIndex == null || mArraryofFaceIndex.length == 0) {
            Log.w(TAG, "changeFace() - mArraryofFaceIndex is null.");
        } else {
            Log.d(TAG, "changeFace() - faceIndex:" + faceIndex +
                    ",frameIndex:" + preferredFrame +
                    ",mArraryofFaceIndex.length:" + mArraryofFaceIndex.length);
            // A faceIndex at or past the array length is ignored. The array is updated before the
            // engine call, so it keeps the new frame even if the engine throws, which is only
            // logged.
            if (faceIndex < mArraryofFaceIndex.length) {
                mArraryofFaceIndex[faceIndex] = preferredFrame;
                try {
                    mSeamless.changeFace(faceIndex, preferredFrame);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Udate Bitmap
     */
    synchronized private void updateBitmap() {
        if (mSeamless == null) {
            Log.w(TAG, "mSeamless is null.");
        } else {
            try {
                // Bitmap.createBitmap(Bitmap) returns an immutable bitmap that may be the same
                // object as the engine's preview. Any exception sets mPreviewBitmap to null.
                mPreviewBitmap = mSeamless.getPreviewBitmap();
                if (mPreviewBitmap != null) {
                    mPreviewBitmap = Bitmap.createBitmap(mPreviewBitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mPreviewBitmap = null;
            }
        }
    }

    public List<Seamless.FaceThumb> getFacePreview(int faceIndex) {
        List<Seamless.FaceThumb> facePreviewList = null;
        try {
            // Once releaseSeamless has run, mSeamless is null and the NullPointerException falls
            // into the catch; that case, or any engine exception, returns null.
            facePreviewList = mSeamless.getFacePreview(faceIndex);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return facePreviewList;
    }

    private void prepareArraryofFaceIndex() {
        if (mFaceInfoList == null || mFaceInfoList.size() == 0) {
            Log.w(TAG, "mFaceInfoList is null");
        } else if (mFaceInfoList.get(mBaseFrame) == null || mFaceInfoList.get(mBaseFrame).size() == 0) {
            Log.w(TAG, "base frame face info list is null");
        } else {
            // Every face starts out taken from the base frame. When the base list is missing or
            // empty, the array stays null, and both changeFace methods then only log.
            mArraryofFaceIndex = new int[mFaceInfoList.get(mBaseFrame).size()];

            for (int i = 0; i < mArraryofFaceIndex.length; i++) {
                mArraryofFaceIndex[i] = mBaseFrame;
            }
            Log.d(TAG, "prepareArraryofFaceIndex()" +
                    " - mArraryofFaceIndex.length :" + mArraryofFaceIndex.length);
        }
    }

    /**
     * Process the save data
     */
    public byte[] processingSaveData() {
        byte[] saveData = null;
        if (mSeamless == null) {
            Log.w(TAG, "mSeamless is null.");
        } else {
            try {
                // Returns null when the engine is gone or throws.
                saveData = mSeamless.processingSaveData();
            } catch (Exception e) {
                Log.d(TAG, "processingSaveData() e: " + e.toString());
            }
        }
        return saveData;
    }

    /**
     * Release the seamless
     */
    public void releaseSeamless() {
        if (mSeamless != null) {
            Log.d(TAG, "releaseSeamless() - release seamless");
            mSeamless.release();
            // Setting the reference to null makes later engine calls in this class log, or return
            // null, instead of calling the engine.
            mSeamless = null;
        } else {
            Log.d(TAG, "releaseSeamless() - mSeamless is null");
        }
    }

    /**
     * Release the data
     */
    public void release() {
        Log.d(TAG, "release() - start");
        if (mPreviewBitmap != null) {
            // Recycling frees the bitmap's pixels, so a reference handed out earlier by
            // getPreviewBitmap can no longer be drawn.
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        mArraryofFaceIndex = null;

        // The constructor stored the caller's lists directly, so clearing them here also empties
        // the caller's own YUV list and face lists.
        if (mYUVdata != null) {
            mYUVdata.clear();
            mYUVdata = null;
        }

        if (mFaceInfoList != null) {
            for (int i = 0; i < mFaceInfoList.size(); i++) {
                ArrayList<FaceRect> forClear = mFaceInfoList.get(i);
                if (forClear != null) {
                    forClear.clear();
                }
            }
            mFaceInfoList.clear();
            mFaceInfoList = null;
        }

        // Safe to call after releaseSeamless, since a null mSeamless skips a second engine
        // release.
        releaseSeamless();
        Log.d(TAG, "release() - end");
    }

}
