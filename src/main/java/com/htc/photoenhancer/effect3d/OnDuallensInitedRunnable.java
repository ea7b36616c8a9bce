/*
 * Continues after dual-lens init: on success it starts InitSurfacerViewTask, otherwise it finishes
 * the activity with result code 2.
 */
package com.htc.photoenhancer.effect3d;

import android.util.Log;

class OnDuallensInitedRunnable implements Runnable {
	private static final String TAG = "BackGroundFiltersActivity";
	final EffectHandler handler;
	private boolean mIsDualens;

	public OnDuallensInitedRunnable(EffectHandler parent,
			boolean isDualens) {
		handler = parent;
		Log.d(TAG, "OnDuallensInitedRunnable");
		mIsDualens = isDualens;
	}

	@Override
	public void run() {
		Log.d(TAG, "mIsDualens: " + mIsDualens);
		if (mIsDualens) {
			new InitSurfacerViewTask(handler.activity).execute();
		} else {
			Log.e(TAG, "Image is not dual lens format");
			handler.activity.setResult(2);
			handler.activity.finish();
		}
	}
}
