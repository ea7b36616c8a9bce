package com.htc.studio.software.BDILogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Sends the stored logs as soon as the device is back on a network. */
class NetworkReceiver extends BroadcastReceiver {
    private final Context mContext;

    NetworkReceiver(Context context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("noConnectivity", false)) {
            ULoggerServiceManager.getInstance(mContext).dispatch();
        }
    }
}
