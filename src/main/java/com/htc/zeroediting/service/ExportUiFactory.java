/*
 * Gives export code the two notification helpers only through their interfaces, building a new
 * NotificationHelper or ShareNotificationHelper on every call; nothing is cached between exports.
 */
package com.htc.zeroediting.service;

import android.content.Context;

import com.htc.zeroediting.export.NotificationHelper;
import com.htc.zeroediting.export.ShareNotificationHelper;

/**
 * Creates the notifications an export shows.
 */
public class ExportUiFactory {
    public static NotificationHelperInterface getNotificationHelper(Context context) {
        return new NotificationHelper(context);
    }

    public static ShareNotificationHelperInterface getShareNotificationHelper(Context context) {
        return new ShareNotificationHelper(context);
    }
}
