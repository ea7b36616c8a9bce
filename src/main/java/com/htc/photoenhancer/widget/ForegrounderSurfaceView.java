/*
 * Wraps a GL surface whose renderer pushes depth-based filter settings to the native MatrixJNILib.
 * The view's setters store the filter type, strength map and touch point in the renderer, set
 * dirty flags and may call requestRender. Because the render mode is RENDERMODE_WHEN_DIRTY,
 * nothing is redrawn until then. When updateEffectParams runs, it rebuilds the effect if the
 * filter type changed, resends the touch point, and resends the strength map only when flagged.
 * Saving writes the rendered buffer as a JPEG at quality 95.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.matrix.DepthPreprocessing;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.utility.FileSaveUtils;

import java.nio.ByteBuffer;

/**
 * A view containing GLSurface that executes Foregrounder rendering.
 * 
 */
public class ForegrounderSurfaceView extends Effect3DBaseSurfaceView {

	/**
	 * Holds state set from the view and applies it in updateEffectParams, with dirty flags
	 * limiting the native calls to what changed. mUpdateStrengthMap starts true, so the first pass
	 * always sends a map.
	 */
	private static class ForegrounderRenderer extends Effect3DBaseRenderer {
		/**
		 * Starts at type 1. Type 2 makes the getCorrectStrengthMap helpers switch to the default
		 * strength map.
		 */
		private int mFilterType = 1;
		private byte[] mDepthMapFiness = null;
		/**
		 * A value of -1 on both axes means no touch point; see updateTouchPoint.
		 */
		private float mTouchNormalizedX = -1f;
		private float mTouchNormalizedY = -1f;
		private boolean mUpdateStrengthMap = true;
		private boolean mUpdateFilterType = false;

		public ForegrounderRenderer(Context context) {
			super(context);
		}

		/**
		 * The order matters: setupEffect runs first so that a filter type change is in place
		 * before the touch point and strength map are sent for it. The touch point is resent on
		 * every pass, the strength map only after setStrengthMap or a switch to type 2.
		 */
		@Override
		protected void updateEffectParams() {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d("ForegrounderRenderer", "updateEffectParams");
			}
			if (mUpdateFilterType) {
				setupEffect();
				mUpdateFilterType = false;
			}
			updateTouchPoint();
			if (mUpdateStrengthMap) {
				MatrixJNILib.setStrengthMap(
						getCorrectStrengthMap(),
						getCorrectStrengthMapWidth(),
						getCorrectStrengthMapHeight()
						);
				mUpdateStrengthMap = false;
			}
		}

		/**
		 * Runs the depth map through DepthPreprocessing with argument 1 and gives native setup the
		 * output size it reports, not the input size. A null result is only logged, so native
		 * setup and effect assets stay as they were.
		 */
		@Override
		protected void setupEffect() {
			DepthPreprocessing depthPreprocess = new DepthPreprocessing(getContext(), mEffectParam.getDepthMap());
			depthPreprocess.setInputDimension(mEffectParam.getDepthMapWidth(), mEffectParam.getDepthMapHeight());
			mDepthMapFiness = depthPreprocess.run(1);
			int outputWidth = depthPreprocess.getOutputWidth();
			int outputHeight = depthPreprocess.getOutputHeight();
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d("ForegrounderRenderer", "outputWidth:" + outputWidth + " outputHeight:" + outputHeight);
			}
			if (mDepthMapFiness == null) {
				Log.e("ForegrounderRenderer", "Depth buffer is null");
			} else {
				MatrixJNILib.setupFilterEffect(
						mDepthMapFiness,
						outputWidth,
						outputHeight,
						getCorrectStrengthMap(),
						getCorrectStrengthMapWidth(),
						getCorrectStrengthMapHeight(),
						mFilterType);
				setEffectAssets();
			}
		}

		/**
		 * Encodes at the source bitmap's size with JPEG quality 95 and returns whether the save
		 * succeeded.
		 */
		@Override
		protected boolean doSave(String srcFilePath, String fileSavePath, ByteBuffer buffer) {
			return FileSaveUtils.saveBufferToJPEG(
					srcFilePath,
					fileSavePath,
					buffer,
					mEffectParam.getSrcBmpWidth(),
					mEffectParam.getSrcBmpHeight(),
					95,
					false);
		}

		/**
		 * Acts only for type 2: it maps the normalized touch to a cell of the default strength map
		 * and reads that byte as a depth from 0 to 1. Example: touch (0.5, 0.25) on a 100x80 map
		 * gives cell (50, 20) and index 20*100+50 = 2050. A byte of 204 gives 0.8, which is above
		 * 0.35, so the touch is sent. Depth at or below 0.35, or a cell outside the map, sends
		 * (-1, -1).
		 */
		private void updateTouchPoint() {
			if (isZoomBlurEffect()) {
				byte[] strengthMap = getCorrectStrengthMap();
				int strengthMapWidth = getCorrectStrengthMapWidth();
				int strengthMapHeight = getCorrectStrengthMapHeight();
				int depthCoordX = (int) (mTouchNormalizedX * strengthMapWidth);
				int depthCoordY = (int) (mTouchNormalizedY * strengthMapHeight);
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.d("ForegrounderRenderer", "updateTouchPoint(): mTouchNormalizedX = " + mTouchNormalizedX);
					Log.d("ForegrounderRenderer", "updateTouchPoint(): mTouchNormalizedY = " + mTouchNormalizedY);
					Log.d("ForegrounderRenderer", "updateTouchPoint(): strengthMapWidth = " + strengthMapWidth);
					Log.d("ForegrounderRenderer", "updateTouchPoint(): strengthMapHeight = " + strengthMapHeight);
					Log.d("ForegrounderRenderer", "updateTouchPoint(): depthCoordX = " + depthCoordX);
					Log.d("ForegrounderRenderer", "updateTouchPoint(): depthCoordY = " + depthCoordY);
				}
				float depth = 0f;
				// A reset touch of -1 gives negative coordinates, which leave depth at 0 and so
				// clear the point.
				if (strengthMap != null) {
					int index = (depthCoordY * strengthMapWidth) + depthCoordX;
					// The coordinates are checked as well as the index, since a negative x paired
					// with a positive y can still give an index inside the array.
					if (depthCoordX >= 0 && depthCoordY >= 0 && 0 <= index && index < strengthMap.length) {
						// Masking with 0xff reads the signed byte as 0 to 255.
						depth = (float) (strengthMap[index] & 0xff) / 255f; /* value: 0.0~1.0 */
					}
					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						Log.d("ForegrounderRenderer", "updateTouchPoint(): index = " + index + ", depth = " + depth);
					}
					if (depth <= 0.35f) {
						MatrixJNILib.setForegrounderPoint(-1, -1);
					} else {
						MatrixJNILib.setForegrounderPoint(mTouchNormalizedX, mTouchNormalizedY);
					}
				} else {
					Log.e("ForegrounderRenderer", "strengthMap is null!");
				}
			}
		}

		/**
		 * Type 2 reads the default map, and every other type reads the map from setStrengthMap.
		 * The width and height helpers choose the same way, so all three values describe one map.
		 */
		private byte[] getCorrectStrengthMap() {
			return (isZoomBlurEffect()) ? mEffectParam.getDefaultStrengthMap() : mEffectParam.getStrengthMap();
		}

		private int getCorrectStrengthMapWidth() {
			return (isZoomBlurEffect()) ? mEffectParam.getDefaultStrengthMapWidth() : mEffectParam.getStrengthMapWidth();
		}

		private int getCorrectStrengthMapHeight() {
			return (isZoomBlurEffect()) ? mEffectParam.getDefaultStrengthMapHeight() : mEffectParam.getStrengthMapHeight();
		}

		private boolean isZoomBlurEffect() {
			return (mFilterType == 2);
		}

		/**
		 * Only flags the change; setupEffect runs on the next updateEffectParams.
		 */
		public void setFilterType(int filterType) {
			mFilterType = filterType;
			mUpdateFilterType = true;
			// Zoom blur uses the default strength map, so it has to be sent again.
			if (isZoomBlurEffect()) {
				mUpdateStrengthMap = true;
			}
		}

		/**
		 * Stores the map in the shared parameters. While type 2 is active, the default map is
		 * still what gets sent.
		 */
		public void setStrengthMap(byte[] strengthMap, int width, int height) {
			mEffectParam.setStrengthMap(strengthMap, width, height);
			mUpdateStrengthMap = true;
		}

		public void setTouchPoint(float normalizedX, float normalizedY) {
			mTouchNormalizedX = normalizedX;
			mTouchNormalizedY = normalizedY;
		}

		/**
		 * Only filter types 1, 5, 6, 7, 8 and 9 are given effect assets.
		 */
		private void setEffectAssets() {
			if (mFilterType == 1 ||
					mFilterType == 6 ||
							mFilterType == 7 ||
									mFilterType == 8 ||
											mFilterType == 5 ||
													mFilterType == 9) {
				MatrixJNILib.setEffectAssets(mFilterType, mEffectParam.getEffectAssets());
			}
		}

		/**
		 * Reads the offsets back from native state, x first.
		 */
		public double[] getInkOffset() {
			float x = MatrixJNILib.getInkOffsetX();
			float y = MatrixJNILib.getInkOffsetY();
			return new double[] {x, y};
		}
	}

	public ForegrounderSurfaceView(Context context) {
		this(context, null);
	}

	/**
	 * Frames are drawn only on requestRender, which is why the setters below call it.
	 */
	public ForegrounderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	protected Effect3DBaseRenderer createRenderer() {
		return new ForegrounderRenderer(getContext());
	}

	/**
	 * If mRenderer is null the call is dropped and nothing is stored. A filter change always
	 * renders at once.
	 */
	public void setFilterType(int filterType) {
		if (mRenderer != null) {
			((ForegrounderRenderer) mRenderer).setFilterType(filterType);
			requestRender();
		}
	}

	/**
	 * With isNow false the map is stored but waits for a later requestRender, so several changes
	 * can share one frame.
	 */
	public void setStrengthMap(byte[] strengthMap, int width, int height, boolean isNow) {
		if (mRenderer != null) {
			((ForegrounderRenderer) mRenderer).setStrengthMap(strengthMap, width, height);
			if (isNow) {
				requestRender();
			}
		}
	}

	/**
	 * @param normalizedX x value: 0.0~1.0, value: -1.0 means reset
	 * @param normalizedY y value: 0.0~1.0, value: -1.0 means reset
	 * @param isNow true: render now, false: render later
	 */
	public void setTouchPoint(float normalizedX, float normalizedY, boolean isNow) {
		if (mRenderer != null) {
			((ForegrounderRenderer) mRenderer).setTouchPoint(normalizedX, normalizedY);
			if (isNow) {
				requestRender();
			}
		}
	}

	public double[] getInkOffset() {
		return ((ForegrounderRenderer) mRenderer).getInkOffset();
	}
}
