/*
 * Ends the save flow by returning the scan-result intent with RESULT_OK and finishing the
 * activity.
 */
package com.htc.photoenhancer.effect3d;

import android.app.Activity;
import android.content.Intent;

class OnScanCompletedRunnable implements Runnable {

    final EffectHandler handler;
    private Intent mIntent = null;

    public OnScanCompletedRunnable(EffectHandler parent, Intent intent) {
        handler = parent;
        mIntent = intent;
    }

    @Override
    public void run() {
        handler.activity.setResult(Activity.RESULT_OK, mIntent);
        /// Finish this Activity
        handler.activity.finish();
    }
}
