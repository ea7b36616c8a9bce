package com.htc.zeroediting.service;

import android.app.Service;
import android.content.Intent;

/**
 * The notification that offers an exported video for sharing.
 */
public interface ShareNotificationHelperInterface {
    void createNotification(Service service, int reqid, Intent shareIntent);

    void completed(Service service);

    void click();
}
