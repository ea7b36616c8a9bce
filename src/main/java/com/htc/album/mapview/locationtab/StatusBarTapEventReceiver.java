/*
 * Scrolls a list back to its first item when the status-bar tap broadcast arrives. The owner calls
 * onResume and onPause to register and unregister it, and mIsRegistered keeps either step from
 * running twice in a row. setAbsListView may be called at any time; taps that arrive before it is
 * called are ignored.
 */
package com.htc.album.mapview.locationtab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.AbsListView;

public class StatusBarTapEventReceiver extends BroadcastReceiver {

    private static final String HTC_APP_PLATFORM_PERMISSION = "com.htc.permission.APP_PLATFORM";
    private static final String STATUS_BAR_TAP_EVENT = "com.htc.intent.action.STATUS_BAR_TAP_EVENT";

    private final IntentFilter mStatusBarTapEventIntentFilter = new IntentFilter(STATUS_BAR_TAP_EVENT);

    private final Context mContext;

    private boolean mIsRegistered = false;

    private AbsListView mAbsListView;

    public StatusBarTapEventReceiver(Context context) {
        mContext = context;
    }

    public void setAbsListView(AbsListView absListView) {
        mAbsListView = absListView;
    }

    public void onResume() {
        if (!mIsRegistered && mContext != null) {
            // Only senders holding this permission can deliver the broadcast to this receiver.
            mContext.registerReceiver(this, mStatusBarTapEventIntentFilter, HTC_APP_PLATFORM_PERMISSION, null);
            mIsRegistered = true;
        }
    }

    public void onPause() {
        if (mIsRegistered && mContext != null) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case; setSelection(0) jumps to the top without
        // animating.
        if (STATUS_BAR_TAP_EVENT.equalsIgnoreCase(intent.getAction()) && mAbsListView != null) {
            mAbsListView.setSelection(0);
        }
    }
}
