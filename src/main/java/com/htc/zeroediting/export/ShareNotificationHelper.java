/*
 * Posts a notification whose tap opens a share intent supplied by the caller, and can also start
 * that intent directly. createNotification stores the intent and id and must come before
 * completed, which cancels by that id. click works from the stored intent and does nothing before
 * one is set.
 */
package com.htc.zeroediting.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.zeroediting.R;
import com.htc.zeroediting.service.ShareNotificationHelperInterface;

public class ShareNotificationHelper implements ShareNotificationHelperInterface{


    private static final String TAG = "NotificationHelper";
    private final Context mContext;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mContentIntent;
    private int NOTIFICATION_ID = 1;
    /**
     * Null until createNotification; click relies on the guard below for that case.
     */
    private Intent mShareIntent = null;


    public ShareNotificationHelper(Context context) {
        mContext = context;
    }

    @Override
    public void createNotification(Service service, int reqid, Intent shareIntent) {
        NOTIFICATION_ID  = reqid;
        mShareIntent = shareIntent;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT, so a matching pending intent from an earlier
        // share takes this intent's extras.
        mContentIntent = PendingIntent.getActivity(mContext, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification builder
        String strTitle = mContext.getString(R.string.click_to_share_via);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setContentTitle(strTitle)
                .setContentText("")
                .setContentInfo("")
                .setContentIntent(mContentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setWhen(0);
        mNotification = notificationBuilder.build();
        // Auto-cancel makes a tap dismiss the notification as well as launch the share.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

    }

    @Override
    public void completed(Service service) {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void click() {
        Log.d(TAG , "ShareNotificationHelper click to startActivity=" + mShareIntent);
        try {
            if(mShareIntent != null && mContext != null) {
                // Needed to start an activity from a non-activity context; the flag is added to
                // the caller's own intent object, once more on each click.
                mShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(mShareIntent);
            }
        } catch(ActivityNotFoundException e) {
            Log.d(TAG, "ShareNotificationHelper click to startActivity but ActivityNotFoundException");
        }
    }

}
