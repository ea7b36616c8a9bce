/*
 * Posts one notification that names the missing permissions and opens this app's page in system
 * settings, and removes it again by the same fixed id. showNotification builds the settings
 * intent, copies any caller extras onto it and passes the title, text, icon and intent to the
 * shared notification manager. clearNotification needs only a context, not an instance.
 */
package com.htc.mediamanager.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.mediamanager.R;
import com.htc.mediamanager.utils.NotificationUtils;

/**
 * Tells the user that the media manager lacks permissions it needs; the notification opens the
 * app's settings, where they are granted.
 */
public class RequestPermissionNotification {
    /**
     * A fixed id, so a second post replaces the first and clearNotification can cancel it without
     * a reference to it.
     */
    private static final int NOTIFICATION_ID = 828078;
    private final Context mContext;

    public RequestPermissionNotification(Context context) {
        mContext = context;
    }

    public void showNotification(String[] permissions, Bundle extras) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mContext.getPackageName(), null));
        // The settings screen is started from a notification rather than from an activity, so it
        // must run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        String title = mContext.getString(R.string.mediamanager_permission_notification_title);
        String text = mContext.getString(R.string.mediamanager_permission_notification_text,
                permissions == null ? "" : TextUtils.join(", ", permissions));
        NotificationUtils.getManager(mContext).oneShotNotification(NOTIFICATION_ID, title, title, text,
                R.drawable.stat_notify_cloud_gallery, intent);
    }

    public static void clearNotification(Context context) {
        NotificationUtils.getManager(context).cancelNotification(NOTIFICATION_ID);
    }
}
