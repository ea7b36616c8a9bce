/*
 * Handles the first strength map. It binds the layout's surface view to the effect parameters, the
 * render callback and the touch listener, then shows and sizes it. It runs only once: while a
 * surface view already exists, or if the parameters are missing, it only logs.
 */
package com.htc.photoenhancer.effect3d;

import com.htc.photoenhancer.R;
import android.util.Log;
import android.view.View;

import com.htc.photoenhancer.effect3d.widget.ForegrounderSurfaceView;

class UpdateViewRunnable implements Runnable {
	private static final String TAG = "BackGroundFiltersActivity";
	final EffectHandler handler;

	private byte[] mStrengthMap;
	private int mWidth, mHeight;

	public UpdateViewRunnable(EffectHandler parent,
			byte[] strengthMap, int w, int h) {
		handler = parent;
		mStrengthMap = strengthMap;
		mWidth = w;
		mHeight = h;
	}

	@Override
	public void run() {
		Log.d(TAG, "MSG_UPDATE_VIEW:");
		if (handler.activity.mEffectParamInfo != null) {
			if (handler.activity.mSurfacerView == null) {
				handler.activity.mSurfacerView = (ForegrounderSurfaceView) handler.activity
						.findViewById(R.id.background_filter_surfaceview);
				handler.activity.mSurfacerView.setEffectRendererCallback(handler.activity.mEffectRendererCallback);
				handler.activity.mSurfacerView.setEffectParam(handler.activity.mEffectParamInfo);
				handler.activity.mSurfacerView.setDefaultStrengthMap(mStrengthMap, mWidth, mHeight);
				handler.activity.mSurfacerView.setOnTouchListener(handler.activity.mSurfaceViewTouchListener);
				handler.activity.mSurfacerView.setVisibility(View.VISIBLE);
				handler.activity.reLayoutSurfaceView();
			} else {
				Log.e(TAG, "MSG_UPDATE_VIEW fail. mSurfacerView exists");
			}
		} else {
			Log.e(TAG, "MSG_UPDATE_VIEW fail. mEffectParamInfo is null");
		}
		// Runs on every path, so the still image is hidden even if the surface could not be set
		// up.
		handler.activity.mImageView.setVisibility(View.GONE);
	}
}
