/*
 * Handles a tap on the surface view. It moves the effect centre to the tap and asks the refocus
 * controller for a new strength map focused at the matching point in the source image. The map
 * arrives later in the activity's onGetStrengthMapCompleted.
 */
package com.htc.photoenhancer.effect3d;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.refocus.control.RefocusController;

class OnTouchDownRunnable implements Runnable {
	private static final String TAG = "BackGroundFiltersActivity";
	final EffectHandler handler;

	private float mTouchX,mTouchY;

	public OnTouchDownRunnable(EffectHandler parent,
			float touchX, float touchY) {
		handler = parent;
		mTouchX = touchX;
		mTouchY = touchY;
	}

	@Override
	public void run() {
		// Each tap shows the system UI and restarts the 5 s timer that hides it.
		handler.hideSystemUi(5000);
		handler.activity.mSystemUiController.show();
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
		    Log.d(TAG,
				String.format(
						"MSG_TOUCH_DOWN: mCurrentFilter = %d touchX = %f, touchY = %f",
						handler.activity.mCurrentFilter, mTouchX, mTouchY));
		// Touch points are normalised by the on-screen size: a tap at (540, 405) on a 1080x810
		// surface gives (0.5, 0.5).
		handler.activity.mSurfacerView.setTouchPoint(mTouchX / handler.activity.mImageViewWidth, mTouchY
				/ handler.activity.mImageViewHeight, handler.activity.mIsZoomBlurEffect);
		// Converts view coordinates to source-image pixels; a null result leaves the focus
		// unchanged.
		int[] result = com.htc.photoenhancer.Gesture.utils.GestureUtil.getFocusXY((int) mTouchX, (int) mTouchY,
				handler.activity.mImageOriWidth, handler.activity.mImageOriHeight,
				handler.activity.mImageViewWidth, handler.activity.mImageViewHeight);
		if (result != null) {
			RefocusController.getInstance(handler.activity.mRefocusControllerKey).setFoucs(result[0], result[1],
					handler.activity.mImageOriWidth, handler.activity.mImageOriHeight);
			RefocusController.getInstance(handler.activity.mRefocusControllerKey).getStrengthMap();
		} else {
			Log.w(TAG, "MSG_TOUCH_DOWN: get imageX, imageY fail.");
		}
	}
}
