/*
 * Robolectric tests of the event settings screen and its static helpers, which keep the
 * auto-retrieve state as a Settings.System string under KEY. The first test taps the screen's
 * first row and checks the check box, the stored "1", the helper's answer and the result code. The
 * second test traces getAutoRetrieveEnableState: on a fresh install it returns -1; once the
 * first-launch flag is false, it returns the old event_auto_retrieve boolean as 1 or 0, and the
 * first of these values is written back to the system setting as "1".
 */
package com.htc.album.TabPluginDevice.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventSettingsTest {
    /**
     * The Settings.System key that the screen writes and the helpers read.
     */
    private static final String KEY = "com.htc.album.SETTING_EVENT_NAME_AUTO_RETRIEVE";

    @Test
    public void tappingTheRowTurnsLocationNamesOnAndStoresIt() {
        ActivityEventSettings activity = Robolectric.buildActivity(ActivityEventSettings.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 0 is built straight from the list adapter, and its text and check box are asserted
        // before and after the click.
        View row = list.getAdapter().getView(0, null, list);
        HtcListItem2LineText text = row.findViewById(com.htc.album.R.id.list_item_text);
        HtcCheckBox check = row.findViewById(com.htc.album.R.id.check1);
        assertEquals("Get location names", text.getPrimaryTextView().getText().toString());
        assertFalse(check.isChecked());

        // One click on row 0 turns the setting on: the box becomes checked, "1" is stored and
        // RESULT_OK is set for the caller.
        list.performItemClick(row, 0, 0);

        assertTrue(check.isChecked());
        assertEquals("1", Settings.System.getString(activity.getContentResolver(), KEY));
        assertTrue(ActivityEventSettings.isAutoRetrieveEnabled(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnsetStateIsUnknownOnFirstLaunchAndTakenFromTheOldPreferenceLater() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored yet, the state is -1 and counts as not enabled.
        assertEquals(-1, ActivityEventSettings.getAutoRetrieveEnableState(context));
        assertFalse(ActivityEventSettings.isAutoRetrieveEnabled(context));

        // commit() writes synchronously, so the next read sees both values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(ActivityEventSettings.KEY_FIRST_LAUNCH_EVENTS, false)
                .putBoolean("event_auto_retrieve", true).commit();
        // The old preference set to true gives 1 and is copied into the system setting as "1".
        assertEquals(1, ActivityEventSettings.getAutoRetrieveEnableState(context));
        assertEquals("1", Settings.System.getString(context.getContentResolver(), KEY));

        // a value that is no number counts as unset: the old preference is read again
        Settings.System.putString(context.getContentResolver(), KEY, "garbage");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("event_auto_retrieve", false).commit();
        // "garbage" does not parse as a number, so the old preference, now false, is read again
        // and gives 0.
        assertEquals(0, ActivityEventSettings.getAutoRetrieveEnableState(context));
    }
}
