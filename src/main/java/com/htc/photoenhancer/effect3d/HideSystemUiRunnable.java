/*
 * Hides the activity's system UI when the delayed message from EffectHandler.hideSystemUi runs.
 */
package com.htc.photoenhancer.effect3d;

import android.util.Log;

class HideSystemUiRunnable implements Runnable {
	private static final String TAG = "BackGroundFiltersActivity";
	final EffectHandler handler;

    HideSystemUiRunnable(EffectHandler parent) {
    	handler = parent;
    }

    @Override
    public void run() {
        Log.d(TAG, "MSG_HIDE_SYSTEM_UI:");
        handler.activity.mSystemUiController.hide();
    }
}
