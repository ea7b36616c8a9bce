/*
 * Checks the screen opened from the export notification. It stays open until an EXPORT_DONE
 * broadcast, shows no question when the highlight package's context cannot be created, and on the
 * neutral button sends a cancel-export request to the service and finishes. Each test idles the
 * main looper so registered receivers and posted dialog work run before asserting.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.htc.zeroediting.service.ZeroEditingApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportNotificationActivityTest {

    @Test
    public void closesWhenTheExportIsDone() {
        Intent tap = new Intent("com.htc.videohighlight.launch_export_notification_cancel_alert")
                .setClassName("com.htc.album", "com.htc.videohighlight.launch_export_notification_cancel_alert");
        ExportNotificationActivity activity = Robolectric.buildActivity(ExportNotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After setup and an idle, the screen is still waiting rather than finishing on its own.
        assertFalse(activity.isFinishing());

        // Sent through the activity's own context. The idle after it delivers the broadcast to the
        // activity's registered receiver.
        activity.sendBroadcast(new Intent("EXPORT_DONE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * createPackageContext always throws NameNotFoundException here, whatever package is asked
     * for.
     */
    public static class WithoutHighlightPackage extends ExportNotificationActivity {
        @Override
        public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
            throw new PackageManager.NameNotFoundException(packageName);
        }
    }

    @Test
    public void resumesWithoutTheQuestionWhenTheHighlightPackageIsMissing() {
        Robolectric.buildActivity(WithoutHighlightPackage.class, new Intent()).setup();
        // Robolectric clears the latest dialog between tests, so any dialog shown during this
        // setup would fail the assertion.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void yesAsksTheServiceToCancelTheExport() {
        Intent tap = new Intent("com.htc.videohighlight.launch_export_notification_cancel_alert");
        ExportNotificationActivity activity = Robolectric.buildActivity(ExportNotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the one this test treats as yes.
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent cancel;
        // Skips started services until the one aimed at ApiService. If none is queued,
        // getNextStartedService returns null and the getComponent call fails the test.
        do {
            cancel = shadowOf(activity).getNextStartedService();
        } while (!"com.htc.zeroediting.service.ApiService".equals(cancel.getComponent().getClassName()));
        assertEquals(ZeroEditingApi.OP_VIDEO_EDITOR_CANCEL_EXPORT, cancel.getIntExtra(ZeroEditingApi.PARAM_OP, -1));
        assertTrue(activity.isFinishing());
    }
}
