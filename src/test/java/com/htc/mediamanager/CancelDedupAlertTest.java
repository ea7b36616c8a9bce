/*
 * Exercises the activity that stops de-duplication through a dialog. setUp seeds a media folder
 * and posts a notification under the id the tests look up. Each test opens CancelDedupAlert and
 * fetches the dialog it showed as the latest dialog. Pressing the negative button must cancel that
 * notification and finish the activity. A theme change followed by pause and resume must dismiss
 * the first dialog and show a new one.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.mediamanager.utils.NotificationUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The stop de-duplication dialog, opened from the de-duplication notification. */
@RunWith(RobolectricTestRunner.class)
public class CancelDedupAlertTest {
    /**
     * A fresh folder for each test holds the seeded media file and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(mApp, folder.getRoot(), "IMG_1.jpg");
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id the tests query gives the stop action a notification to
        // cancel.
        NotificationUtils.getManager(mApp).oneShotNotification(828077, "t", "t", "doing", R.drawable.stat_notify_cloud_gallery, new Intent());
        // Idling runs whatever the post queued on the main looper before a test reads the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<CancelDedupAlert> open() {
        // NEW_TASK matches a start from a notification, outside any existing task.
        Intent intent = new Intent(mApp, CancelDedupAlert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(CancelDedupAlert.class, intent).setup();
    }

    @Test
    public void stoppingEndsTheDeduplicationAndItsNotification() {
        assertNotNull(shadowOf(mNotifications).getNotification(828077));
        ActivityController<CancelDedupAlert> controller = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog, stopping is the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the cancel and finish triggered by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mNotifications).getNotification(828077));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aThemeChangeReplacesTheDialog() {
        ActivityController<CancelDedupAlert> controller = open();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        HtcCommonUtil.notifyChange(mApp, 0);
        // The pause and resume after the theme change let the activity notice it, as returning to
        // the screen would.
        controller.pause().resume();
        // Advancing the looper a full second covers any delayed rebuild of the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog rebuilt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rebuilt != first && rebuilt.isShowing());
        assertFalse(first.isShowing());
        // Destroying the activity ends the rebuilt dialog's owner before the next test.
        controller.destroy();
    }
}
