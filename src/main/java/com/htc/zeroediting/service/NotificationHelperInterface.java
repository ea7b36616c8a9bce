package com.htc.zeroediting.service;

import android.app.Service;

/**
 * The export progress notification that ApiService drives during an export.
 */
public interface NotificationHelperInterface {
    void createNotification(Service service, int reqid, int taskId, String targetClass, String fileName, String targetPackageName);

    void showError(Service service, int error);

    void progressUpdate(int percentageComplete);

    void completed(Service service);
}
