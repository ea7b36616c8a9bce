/*
 * Handles any broadcast delivered to this receiver only by logging the context and intent at error
 * level; it takes no other action.
 */
package com.htc.duallensservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.duallensservice.utils.DualLog;

public class DualServiceReceiver extends BroadcastReceiver {
    private static String TAG = "DualServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        DualLog.e(TAG, "Context?" + context.toString() + ", " + intent.toString());
    }
};
