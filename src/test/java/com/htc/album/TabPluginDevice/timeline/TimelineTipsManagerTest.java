/*
 * Shows the first-time location tips once, refuses a second showing while the dialog is up, and on
 * dismissal reports the default choice (on) to the listener. The choice is then stored in both the
 * event settings and the gallery settings, so later calls show nothing.
 */
package com.htc.album.TabPluginDevice.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.htc.album.helper.GallerySettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TimelineTipsManagerTest {

    @Test
    public void tipsShowUntilLocationNamesAreChosenAndTheChoiceIsShared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Boolean> changes = new ArrayList<Boolean>();

        assertTrue(TimelineTipsManager.showFirstTimeTips(activity, changes::add));
        // Runs the pending dialog transaction so the fragment is added before the second call
        // checks for it.
        activity.getFragmentManager().executePendingTransactions();
        // a second call while the tips are up shows nothing more
        assertFalse(TimelineTipsManager.showFirstTimeTips(activity, changes::add));

        // The dialog is found by its fragment tag.
        DialogFragment tips = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EventLocationTips");
        tips.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        // Idling lets work posted on dismissal, such as the listener callback, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // the box is ticked by default, so closing the tips turns location names on, for every screen
        assertEquals(1, changes.size());
        assertTrue(changes.get(0));
        assertTrue(ActivityEventSettings.isAutoRetrieveEnabled(activity));
        // The gallery-wide setting reports state 1 once the tips enabled location names.
        assertEquals(1, GallerySettingsHelper.getAutoRetrieveEnableState(activity));
        assertFalse(TimelineTipsManager.showFirstTimeTips(activity, changes::add));
    }
}
