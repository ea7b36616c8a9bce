/*
 * Checks that the user-cancel broadcast stops photo indexing and removes the progress
 * notification. The status is set to EXTRACTING first, so the switch to WAITING can only come from
 * the broadcast. The notification under id 1 is expected gone only after the main looper is
 * advanced by 500 ms, which also covers a removal that is posted with a delay.
 */
package com.htc.inteabm.mservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void cancellingTheIndexingNotificationStopsTheExtractionAndClearsIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(app).setContentTitle("Indexing photos").build());
        BKMediaService.SetExtractionStatus(BKMediaService.E_EXTRACTION_STATUS.EXTRACTING);

        app.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
        // A single idle delivers the broadcast and runs whatever the receiver does immediately.
        ShadowLooper.idleMainLooper();

        assertEquals(BKMediaService.E_EXTRACTION_STATUS.WAITING, BKMediaService.GetExtractionStatus());
        // The notification count is checked only after half a second of looper time has passed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, shadowOf(manager).size());
    }
}
