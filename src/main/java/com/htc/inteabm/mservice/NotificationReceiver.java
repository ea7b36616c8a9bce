/*
 * Handles the user cancel broadcast: stops BKMediaService and its notification thread, marks
 * extraction as waiting, then clears all notifications half a second later.
 */
package com.htc.inteabm.mservice;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    public static final String User_Cancel_notifation = "com.htc.visual_search.USER_CANCEL_NOTIFICATION";

    public static boolean Handler_start = false;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i(TAG, "User cancel notification");
        // stop BKMediaService
        if (BKMediaService.isBKServiceRunning(context)) {
            Intent intn = new Intent(context, BKMediaService.class);
            context.stopService(intn);
        }

        // stop notification thread
        BKMediaService.StopNotificaionThread();
        BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.WAITING);

        // The static flag allows only one delayed cancelAll to be pending; broadcasts within the
        // 500 ms find it set and post nothing until the runnable clears it.
        if (!Handler_start) {
            // new Handler() binds to the looper of the thread running onReceive.
            Handler handler = new Handler();
            Handler_start = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    Handler_start = false;
                }
            }, 500);
        }

    }
}
