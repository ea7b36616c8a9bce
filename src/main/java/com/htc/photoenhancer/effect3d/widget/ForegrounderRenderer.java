/*
 * Drives a native depth-effect pipeline through MatrixJNILib for ForegrounderSurfaceView.
 * onSurfaceChanged initializes the native side with the depth buffer, the image and the surface
 * size. Each frame then reruns depth preprocessing and filter setup unless only the touch point
 * moved, sends the touch point, and sends the strength map when flagged. It then either renders
 * or, when the view's save flag is set, reads the full-size image into a buffer for SaveFileTask.
 * Setters store values and flags, and the next onDrawFrame on the GL thread consumes them. Filter
 * type 2 uses the default strength map and the touch point, and type 1 also loads a sketch
 * pattern.
 */
package com.htc.photoenhancer.effect3d.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.matrix.DepthPreprocessing;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.effect3d.Effect3DImageManager;
import com.htc.photoenhancer.effect3d.ImagePredefine;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ForegrounderRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "ForegrounderSurfaceView";

	final ForegrounderSurfaceView mView;

	/**
	 * Starts at 1. The value 2 selects the touch-point path, and 1 selects the extra pattern asset
	 * in setupFilterEffect.
	 */
	private int mFilterType;
	private byte[] mDepthMapFiness;
	private byte[] mStrengthMap;
	private int mStrengthMapWidth;
	private int mStrengthMapHeight;
	private byte[] mDefaultStrengthMap;
	private int mDefaultStrengthMapWidth;
	private int mDefaultStrengthMapHeight;
	/**
	 * Normalized touch position, scaled by the strength-map size in updateTouchPoint; -1 marks
	 * that no point has been set yet.
	 */
	private float mTouchNormalizedX;
	private float mTouchNormalizedY;
	/**
	 * Starts true so the first frame always sends a strength map to native code.
	 */
	private boolean mUpdateStrengthMap;
	/**
	 * When true, the next frame skips the costly filter setup and only moves the touch point;
	 * onDrawFrame clears it after every frame.
	 */
	private boolean mUpdateTouchPositionOnly;
	private boolean mIsFirstFrameDrawn;

	ForegrounderRenderer(ForegrounderSurfaceView view) {
		mView = view;
		mFilterType = 1;
		mDepthMapFiness = null;
		mStrengthMap = null;
		mDefaultStrengthMap = null;
		mTouchNormalizedX = -1;
		mTouchNormalizedY = -1;
		mUpdateStrengthMap = true;
		mUpdateTouchPositionOnly = false;
		mIsFirstFrameDrawn = false;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "onSurfaceChanged");
		}

		// Runs again on every size change, and it must run before setupFilterEffect because the
		// filter setup goes to this initialized native state.
		MatrixJNILib.initialize(mView.mData.mDepthBuffer, mView.mData.mDepthRawWidth, mView.mData.mDepthRawHeight, mView.mData.mImage, width, height);
		setupFilterEffect();
		checkUpdateBlurEffect();
	}

	public void onDrawFrame(GL10 gl) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "onDrawFrame");
		}

		if (!mUpdateTouchPositionOnly) {
			setupFilterEffect();
		}
		updateTouchPoint();
		mUpdateTouchPositionOnly = false;

		if (mUpdateStrengthMap) {
			// update strength map: if touch point is set but strength map is not set, this check makes sure strength map in C right.
			MatrixJNILib.setStrengthMap(getCorrectStrengthMap(), getCorrectStrengthMapWidth(), getCorrectStrengthMapHeight());
			mUpdateStrengthMap = false;
		}

		renderScene(mView.mPerformSave);
	}

    public void setBackgroundfilter(int type) {
        mFilterType = type;
        // Switching to type 2 passes fullEffect true, which clears the touch-only flag, so the
        // next frame does a full setup and sends the default map again.
        if (isZoomBlurEffect()) {
        	setTouchPoint(true);
        	mUpdateStrengthMap = true;
        }
    }

    /**
     * Type 2 always reads this map, while other types read the one from setStrengthMap, which is
     * seeded here until replaced.
     */
    public void setDefaultStrengthMap(byte[] alpha, int strengthMapWidth, int strengthMapHeight) {
    	mDefaultStrengthMap = alpha;
    	mDefaultStrengthMapWidth = strengthMapWidth;
    	mDefaultStrengthMapHeight = strengthMapHeight;

    	// set strength map same as default strength map first for setting touch point
    	mStrengthMap = alpha;
    	mStrengthMapWidth = strengthMapWidth;
    	mStrengthMapHeight = strengthMapHeight;
    }

    public void setStrengthMap(byte[] alpha, int strengthMapWidth, int strengthMapHeight) {
    	mStrengthMap = alpha;
    	mStrengthMapWidth = strengthMapWidth;
    	mStrengthMapHeight = strengthMapHeight;
    	mUpdateStrengthMap = true;
    }

	public void setTouchPoint(boolean fullEffect) {
        setTouchPoint(mTouchNormalizedX, mTouchNormalizedY, fullEffect);
    }

    public void setTouchPoint(float x, float y) {
        setTouchPoint(x, y, false);
    }

    /**
     * The touch-only flag changes only for type 2. For other filters the coordinates are stored
     * and the flag is left as it is.
     */
    public void setTouchPoint(float x, float y, boolean fullEffect) {
        mTouchNormalizedX = x;
        mTouchNormalizedY = y;
        if (isZoomBlurEffect()) {
        	mUpdateTouchPositionOnly = !fullEffect;
        }
    }

    private void updateTouchPoint() {
        if (isZoomBlurEffect()) {
        	byte[] correctStrengthMap = getCorrectStrengthMap();
        	int correctStrengthMapWidth = getCorrectStrengthMapWidth();
        	int correctStrengthMapHeight = getCorrectStrengthMapHeight();
			// Example: for a 320x240 map and touch (0.5, 0.25), the point is (160, 60) and the
			// index is 320*60+160 = 19360.
			int depthCoordX = (int) (correctStrengthMapWidth * mTouchNormalizedX);
			int depthCoordY = (int) (correctStrengthMapHeight * mTouchNormalizedY);
			
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "setTouchPoint(): strengthMapWidth = " + correctStrengthMapWidth);
				Log.d(TAG, "setTouchPoint(): strengthMapHeight = " + correctStrengthMapHeight);
				Log.d(TAG, "setTouchPoint(): depthCoordX = " + depthCoordX);
				Log.d(TAG, "setTouchPoint(): depthCoordY = " + depthCoordY);
			}
			
			float depth = 0;
			// Unset (-1) coordinates give negative map coordinates and fall to the else branch, so
			// no point is sent.
			if (correctStrengthMap != null && depthCoordX >= 0 && depthCoordY >= 0) {
				int index = correctStrengthMapWidth * depthCoordY + depthCoordX;
				// The bounds check leaves depth at 0 for an index past the array, for example when
				// x is exactly 1.0 on the last row.
				if (index >= 0 && index < correctStrengthMap.length) {
					depth = (correctStrengthMap[index] & 0xFF) / 255.0f;
				}
				
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.d(TAG, "setTouchPoint(): index = " + index + ", depth = " + depth);
				}
				
				// The byte is scaled to 0..1, so values of 90 to 255 (90/255 ≈ 0.353) count as
				// foreground, and 0 to 89 send (-1, -1).
				if (depth <= 0.35f) {
					// set touch point to (-1, -1) for non-foreground
					MatrixJNILib.setForegrounderPoint(-1, -1);
				} else {
					// set touch point to (x, y) for foreground
					MatrixJNILib.setForegrounderPoint(mTouchNormalizedX, mTouchNormalizedY);
				}
			} else {
				Log.e(TAG, "strengthMap is null!");
			}
		}
    }

    /**
     * After a surface change, this reapplies a stored point. Because the two-argument
     * setTouchPoint passes fullEffect false, the next frame skips the setup that has just run.
     */
    private void checkUpdateBlurEffect() {
    	if (isZoomBlurEffect() && mTouchNormalizedX != -1 && mTouchNormalizedY != -1) {
			setTouchPoint(mTouchNormalizedX, mTouchNormalizedY);
    	}
    }

	/**
	 * A new DepthPreprocessing is built on each call. The size of its output can differ from the
	 * raw depth size, so the output dimensions are passed on.
	 */
	private void setupFilterEffect() {    	
		DepthPreprocessing clsDepthPreprocessing = new DepthPreprocessing(mView.getContext(), mView.mData.mDepthBuffer);
		clsDepthPreprocessing.setInputDimension(mView.mData.mDepthRawWidth, mView.mData.mDepthRawHeight);
		mDepthMapFiness = clsDepthPreprocessing.run(1);
		int dstDepthWidth = clsDepthPreprocessing.getOutputWidth();
		int dstDepthHeight = clsDepthPreprocessing.getOutputHeight();
		
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "outputWidth:" + dstDepthWidth + " outputHeight:" + dstDepthHeight);
		}

		if (mDepthMapFiness == null) {
			Log.e(TAG, "Depth buffer is null");
			return;
		}
		
		MatrixJNILib.setupFilterEffect(mDepthMapFiness, dstDepthWidth, dstDepthHeight,
				getCorrectStrengthMap(), getCorrectStrengthMapWidth(), getCorrectStrengthMapHeight(), mFilterType);
		// Only type 1 loads the sketch pattern. The array slot is cleared after the native call so
		// this method no longer holds the bitmap.
		if (mFilterType == 1) {
			Bitmap[] bmPattern = new Bitmap[1];
			Effect3DImageManager effectImageManager = Effect3DImageManager.getInstance();
			effectImageManager.setContext(mView.getContext());
			bmPattern[0] = effectImageManager.getImageBmp(ImagePredefine.PATTERN_SKETCH);
			MatrixJNILib.setEffectAssets(mFilterType, bmPattern);
			bmPattern[0] = null;
		}
	}

    private void renderScene(boolean performSave) {
		if (performSave) {
			// This sets the touch-only flag after updateTouchPoint has already run, so it only
			// affects the next frame.
			if (isZoomBlurEffect()) {
				setTouchPoint(false);
	        }
			// The buffer uses 4 bytes per pixel at the original size; for example, 4000x3000 needs
			// 48,000,000 bytes.
			ByteBuffer outputBuffer = ByteBuffer.allocate(mView.mData.mImageOriWidth * mView.mData.mImageOriHeight * 4);
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "mData.mImageOriWidth = " + mView.mData.mImageOriWidth + " mData.mImageOriHeight = " + mView.mData.mImageOriHeight);
			}
			MatrixJNILib.saveImage(outputBuffer, mView.mData.mImageOriWidth, mView.mData.mImageOriHeight);
			// The flag is cleared before the task starts, so the next requested frame renders
			// normally. A save frame does not call render.
			mView.mPerformSave = false;
			new SaveFileTask(mView, outputBuffer).execute();
		} else {
			MatrixJNILib.render();

			// The callback fires once, on the first normal frame, never on a save frame.
			if (!mIsFirstFrameDrawn) {
				mIsFirstFrameDrawn = true;
				mView.mEffectRendererCallback.OnFirstFrameDrawn();
			}
		}
	}

	public void release() {
		MatrixJNILib.finishCommon();
	}

	/**
	 * These three getters must agree, so the map and its width and height always come from the
	 * same source.
	 */
	private byte[] getCorrectStrengthMap() {
		return isZoomBlurEffect() ? mDefaultStrengthMap : mStrengthMap;
	}

	private int getCorrectStrengthMapWidth() {
		return isZoomBlurEffect() ? mDefaultStrengthMapWidth : mStrengthMapWidth;
	}

	private int getCorrectStrengthMapHeight() {
		return isZoomBlurEffect() ? mDefaultStrengthMapHeight : mStrengthMapHeight;
	}

	private boolean isZoomBlurEffect() {
		return mFilterType == 2;
	}
}
