package com.htc.videohighlights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportNotificationActivityTest {

    @Test
    public void closesWhenTheExportIsDone() {
        Intent tap = new Intent("com.htc.videohighlight.launch_export_notification_cancel_alert")
                .setClassName("com.htc.album", "com.htc.videohighlight.launch_export_notification_cancel_alert");
        ExportNotificationActivity activity = Robolectric.buildActivity(ExportNotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.sendBroadcast(new Intent("EXPORT_DONE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
