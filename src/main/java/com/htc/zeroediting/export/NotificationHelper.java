/*
 * Drives one progress notification for an export that runs inside a service. createNotification
 * must run first: it fixes the notification id, fetches the NotificationManager and keeps the
 * builder. progressUpdate, showError and completed all reuse that shared state without null
 * checks. Progress calls rebuild the same builder with a new percentage. showError leaves the
 * foreground and reposts with an error title and a new tap target. completed cancels the
 * notification, leaves the foreground and broadcasts EXPORT_DONE.
 */
package com.htc.zeroediting.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.NotificationHelperInterface;
import com.htc.zeroediting.util.ThemeColorNotificationBuilder;
import com.htc.zeroediting.util.ViewUtils;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationHelper implements NotificationHelperInterface {


    private static final String TAG = "NotificationHelper";
    protected static final Logger LOG = Logger.getLogger(NotificationHelper.class.getName());
    private final Context mContext;
    /**
     * Set only by createNotification, so calling the other methods first throws
     * NullPointerException.
     */
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Kept across calls so each later update changes only the title, progress or tap target while
     * the rest of the first setup stays.
     */
    private Notification.Builder notificationBuilder;
    private PendingIntent mContentIntent;
    /**
     * Replaced by the request id in createNotification; notify, startForeground and cancel all use
     * it, so they address the same notification.
     */
    private int NOTIFICATION_ID = 1;
    private int mpercentageComplete = 0;


    public NotificationHelper(Context context) {
        mContext = context;
    }

    @Override
    public void createNotification(Service service, int reqid, int taskId, String targetClass, String fileName, String targetPackageName) {
        NOTIFICATION_ID  = reqid;
        try {
            // Strings and the builder come from this derived context, while the manager and
            // pending intents use mContext; a lookup failure lands in the catch below.
            Context context = ViewUtils.createVideoHighlightContext(mContext);
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i;
                    // A tap opens the cancel-alert activity in the caller's package with
                    // kill_myself false; showError sends true instead.
                    i = new Intent("com.htc.videohighlight.launch_export_notification_cancel_alert");
                    i.setPackage(targetPackageName);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("kill_myself" , false);
                    // Request code 0 with FLAG_UPDATE_CURRENT: a matching existing pending intent
                    // gets these extras instead of a second one being made.
                    mContentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

           // Notification builder
            String message = context.getString(R.string.exporting);
            // A maximum of 100 makes progress a percentage, and the bare "%" becomes e.g. "42%" on
            // the first progressUpdate. setOnlyAlertOnce keeps those repeated updates silent.
            notificationBuilder = new ThemeColorNotificationBuilder(context)
                    .setContentTitle(message)
                    .setContentInfo("%")
                    .setContentIntent(mContentIntent)
                    .setSmallIcon(R.drawable.stat_notify_save)
                    .setProgress(100, mpercentageComplete, false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setWhen(Calendar.getInstance().getTimeInMillis());

            mNotification = notificationBuilder.build();
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            // The post and startForeground share the id and object, so the foreground state is
            // tied to this visible notification.
            service.startForeground(NOTIFICATION_ID, mNotification);

        } catch (PackageManager.NameNotFoundException e) {
            LOG.log(Level.SEVERE , null , e);
            // Rethrown unchecked, so the service is never made foreground when the lookup fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void showError(Service service, int error) {
        // Passing true removes the foreground notification; the notify at the end posts the error
        // version again under the same id.
        service.stopForeground(true);
        String strTitle ;
        // 510 and 511 share one message. 520 and every unlisted code fall back to bad_media, so
        // e.g. 999 shows the same text as 520.
        switch(error) {
            case 510:
            case 511:
                strTitle = mContext.getString(R.string.source_media_is_missing);
                break;
            case 520:
                strTitle = mContext.getString(R.string.bad_media);
                break;
            case 532:
                strTitle = mContext.getString(R.string.save_failure_hwresource);
                break;
            default:
                strTitle = mContext.getString(R.string.bad_media);
        }

        Log.d(TAG , "NOTIFICATION showError = " + strTitle);
        Intent intent = new Intent();
        // The class name is the action string from createNotification, resolved in this app's
        // package rather than the caller's.
        ComponentName targetCF = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME , "com.htc.videohighlight.launch_export_notification_cancel_alert");
        intent.setComponent(targetCF);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("kill_myself" , true);
        mContentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The reused builder keeps the last progress bar and percentage under the new title.
        notificationBuilder.setContentTitle(strTitle);
        notificationBuilder.setContentIntent(mContentIntent);
        mNotification = notificationBuilder.build();
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
    @Override
    public void progressUpdate(int percentageComplete) {
        mpercentageComplete = percentageComplete;

        // E.g. 42 fills 42 of 100 and shows "42%"; values pass through unclamped.
        notificationBuilder.setProgress(100, mpercentageComplete, false);
        notificationBuilder.setContentInfo(mpercentageComplete + "%");

        // From 99 up the tap target is dropped, and because the builder is shared it stays dropped
        // until showError sets a new one.
        if(percentageComplete >= 99) {
            notificationBuilder.setContentIntent(null);
        }
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
    @Override
    public void completed(Service service) {
        Log.d(TAG , "ExportZero notification completed");
        mNotificationManager.cancel(NOTIFICATION_ID);
        service.stopForeground(true);
        // The broadcast carries only the action, with no package or extras, so any receiver
        // registered for EXPORT_DONE gets it.
        Intent i = new Intent("EXPORT_DONE");
        service.sendBroadcast(i);
    }

}
