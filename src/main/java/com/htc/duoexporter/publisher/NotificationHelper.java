/*
 * Posts and updates the status-bar notifications for one export or share task. startNotification
 * shows a progress notification under a fixed id, and updatePregressBar redraws it with a new
 * percentage. The completion and error paths first clear every notification of the app, then show
 * a result. The progress builder, task id and mode live in fields set by startNotification, so it
 * must run before updatePregressBar, and before the error path if that intent is to carry the
 * current task id and mode.
 */
package com.htc.duoexporter.publisher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.htc.duoexporter.R;
import com.htc.duoexporter.util.CustSkinnable;

import java.util.Locale;

public class NotificationHelper {
    private static String TAG = "Lucy_NotificationHelper";
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    /**
     * Builder of the progress notification. It is null until startNotification runs, and
     * updatePregressBar reuses it so title, icon and intent stay fixed while only the progress and
     * text change.
     */
    private Notification.Builder mNotify;
    private boolean mIsCanceled = false;
    /**
     * Task id and mode from the last startNotification. Both go into the error intent's extras,
     * and the task id also goes into the completion intent.
     */
    private int mTaskId = 0;
    private int mMode = 0;
    private String mHandlerActivityClassName = "";

    /**
     * className names the activity that each content intent targets, resolved within the package
     * of the given context.
     */
    public NotificationHelper(Context context, String className) {
        Log.i(TAG, "NotificationHelper construct ");
        mContext = context;
        mHandlerActivityClassName = className;
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "NotificationHelper mNotificationManager = " + mNotificationManager);
    }

    public void startNotification(int taskId, int mode) {
        mTaskId = taskId;
        mMode = mode;
        mIsCanceled = false;
        // Ticker and title are the same mode-specific upload string.
        String tickerTxt = getUploadTitle(mode);
        String title = getUploadTitle(mode);
        // The progress text starts at 0 and is formatted with Locale.US, so the number doesn't
        // depend on the device locale.
        String msg = String.format(Locale.US, mContext.getResources().getString(R.string.duo_share_txt_progress), 0);
        // Intent that opens the handler activity for this task
        Intent notifyIntent = new Intent();
        notifyIntent.setClassName(mContext, mHandlerActivityClassName);
        notifyIntent.setFlags(1484816384);
        notifyIntent.putExtra("taskId", mTaskId);

        // The progress and error content intents use request code 0 and the same target class; the
        // completion intent uses its own request id. Because extras do not count when matching
        // pending intents, FLAG_UPDATE_CURRENT makes each new one with the same request code
        // overwrite the extras of the one before.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotify =  new Notification.Builder(mContext)
                    .setSmallIcon(R.drawable.upload_icons)
                    .setContentTitle(title)
                    .setTicker(tickerTxt)
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setProgress(100, 0, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotify.setColor(CustSkinnable.getColor_Multiply(mContext));
        }
        // This fixed id is shared with updatePregressBar, so each update replaces this
        // notification rather than adding a new one.
        mNotificationManager.notify(5566, mNotify.build());
    }

    /**
     * Fills the completion title template with the product name for mode 3, 0 or 1. Any other mode
     * returns the template unformatted. The two methods below follow the same rule for their own
     * templates.
     */
    private String getCompleteTitle(int mode){
        String compTitle = mContext.getString(R.string.duo_share_notification_title_complete);
        if (mode == 3) {
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_foregrounder));
        } else if (mode == 0) {
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_dimension_plus));
        } else if (mode == 1){
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_ufocus));
        }
        return compTitle;
    }

    private String getCompleteMessage(int mode) {
        String compTitle = mContext.getString(R.string.duo_share_notification_msg_complete);
        if (mode == 3) {
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_foregrounder));
        } else if (mode == 0) {
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_dimension_plus));
        } else if (mode == 1){
            compTitle = String.format(Locale.US, compTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_ufocus));
        }
        return compTitle;
    }

    private String getUploadTitle(int mode){
        String uploadTitle = mContext.getString(R.string.duo_share_notification_title_upload);
        if (mode == 3) {
            uploadTitle = String.format(Locale.US, uploadTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_foregrounder));
        } else if (mode == 0) {
            uploadTitle = String.format(Locale.US, uploadTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_dimension_plus));
        } else if (mode == 1){
            uploadTitle = String.format(Locale.US, uploadTitle,
                    mContext.getString(R.string.duo_share_duoexpoter_ufocus));
        }
        return uploadTitle;
    }

    public void issueCompleteNotificationBack(int requestId, String uri, int mode, String title, String targetPath) {
        // Removes the progress notification, and every other one from this app, before the result
        // is shown.
        cancelAll();
        mIsCanceled = false;
        int smallIconId = R.drawable.stat_sys_upload_anim0;

        // Intent that opens the handler activity with the share result
        Intent notifyIntent = new Intent();
        notifyIntent.setClassName(mContext, mHandlerActivityClassName);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("taskId", mTaskId);
        // The error path stores its code under this same key, while the completion path always
        // stores -1.
        notifyIntent.putExtra("error", -1);
        notifyIntent.putExtra("link", uri);
        notifyIntent.putExtra("mode", mode);
        notifyIntent.putExtra("share_title", title);
        notifyIntent.putExtra("share_link", uri);
        notifyIntent.putExtra("target_path", targetPath);
        // requestId serves as both the request code and the notification id. Results of different
        // requests therefore keep separate notifications and pending intents, unless an id
        // repeats.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, requestId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String tickerTxt = getCompleteTitle(mode);
        String titleTxt = getCompleteTitle(mode);
        String msg = getCompleteMessage(mode);
        Notification.Builder notification = new Notification.Builder(mContext)
                .setSmallIcon(smallIconId)
                .setTicker(tickerTxt)
                .setContentIntent(contentIntent)
                .setContentTitle(titleTxt)
                .setAutoCancel(true)
                .setContentText(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setColor(CustSkinnable.getColor_Multiply(mContext));
        }
        mNotificationManager.notify(requestId, notification.build());
    }

    /**
     * Builds the failure notification but does not post it: the caller gets the builder and must
     * build and notify it. A null title or msg falls back to the generic failure strings.
     */
    public Notification.Builder issueErrorNorification(String title, String msg, int error) {
        cancelAll();
        String failedMainTitle = null;
        String failedMsg = null;
        if (null == title) {
            failedMainTitle = mContext.getResources().getString(R.string.duo_share_title_upload_fail);
        } else {
            failedMainTitle = title;
        }

        if (null == msg) {
            failedMsg = mContext.getResources().getString(R.string.duo_share_notification_msg_error_general);
        } else {
            failedMsg = msg;
        }

        Intent notifyIntent = new Intent();
        notifyIntent.setClassName(mContext, mHandlerActivityClassName);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("taskId", mTaskId);
        notifyIntent.putExtra("error", error);
        // mMode is whatever the last startNotification set, or 0 if it never ran.
        notifyIntent.putExtra("share_mdoe", mMode);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notify = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.stat_sys_upload_fail)
                .setContentTitle(failedMainTitle)
                .setContentText(failedMsg)
                .setContentIntent(contentIntent)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notify.setColor(CustSkinnable.getColor_Multiply(mContext));
        }
        return notify;
    }

    public void cancelAll(){
        // Cancels all notifications this app has posted, not just the one for this task, under any
        // id.
        mNotificationManager.cancelAll();
        mIsCanceled = true;
    }

    /**
     * Requires startNotification first, since mNotify is null before it. pregressVal is out of a
     * maximum of 100. For example, 40 draws a bar 40% full and formats the progress text with 40.
     */
    public void updatePregressBar(int pregressVal) {
        mNotificationManager.notify(5566, mNotify.setProgress(100, pregressVal, false).setContentText(
                String.format(Locale.US,
                mContext.getResources().getString(R.string.duo_share_txt_progress),
                pregressVal)).build());
    }
}
