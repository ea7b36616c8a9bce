/*
 * Drives the remix alert activity through its dialog. Each test sets up the activity, idles the
 * main looper and then acts on the latest dialog that ShadowDialog recorded. OK with the checkbox
 * ticked must finish with RESULT_OK and store true under the REMIX_DISPLAY system setting. Cancel
 * must finish with RESULT_CANCELED and leave that setting false. A pause followed by a resume must
 * leave only a fresh dialog showing.
 */
package com.htc.videohighlights.fragment.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.htc.videohighlight.wrap.provider.VHWrapSettings;
import com.htc.videohighlights.widget.VHCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemixAlertDialogActivityTest {

    @Test
    public void okStoresTheDontAskAgainChoiceAndReturnsOk() {
        RemixAlertDialogActivity activity = Robolectric.setupActivity(RemixAlertDialogActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checkbox is looked up inside the dialog's own view, so the dialog must already be
        // shown by the idle above.
        VHCheckBox box = dialog.findViewById(com.htc.zeroediting.R.id.checkbox);
        box.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The setting is read with a default of false, so true can only come from the activity
        // having written it.
        assertTrue(VHWrapSettings.System.getBoolean(activity.getContentResolver(), "com.htc.zeroediting.REMIX_DISPLAY", false));
    }

    @Test
    public void cancelLeavesTheSettingAlone() {
        RemixAlertDialogActivity activity = Robolectric.setupActivity(RemixAlertDialogActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Because the default is false, this also passes when nothing was written at all; it only
        // rules out a stored true.
        assertEquals(false, VHWrapSettings.System.getBoolean(activity.getContentResolver(), "com.htc.zeroediting.REMIX_DISPLAY", false));
    }

    @Test
    public void backFromThePauseTheAlertShowsOnce() {
        ActivityController<RemixAlertDialogActivity> controller = Robolectric.buildActivity(RemixAlertDialogActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // the screen turned off and on again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The first dialog is no longer showing after pause and resume, while a newer one is, so
        // the alert is on screen once rather than twice.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
