/*
 * Finishes the activity with result code 2, the same code used when the image is not in dual-lens
 * format.
 */
package com.htc.photoenhancer.effect3d;

import android.util.Log;

class OnGetDepthMapFailedRunnable implements Runnable {
	private static final String TAG = "BackGroundFiltersActivity";
	final EffectHandler handler;

    OnGetDepthMapFailedRunnable(EffectHandler parents) {
    	handler = parents;
    }

    @Override
    public void run() {
        Log.d(TAG, "MSG_GET_DEPTH_MAP_FAIL:");
        handler.activity.setResult(2);
        /// Finish this Activity
        handler.activity.finish();
    }
}
