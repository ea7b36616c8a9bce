/*
 * Checks that each tap on the general settings list toggles the auto-retrieve state. The state
 * goes from -1 (not chosen) to 1 and then to 0, and the result code changes with it while the
 * screen stays open.
 */
package com.htc.album.AlbumMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.htc.album.helper.GallerySettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityGeneralSettingsTest {

    @Test
    public void tappingEventLocationsTurnsAutoRetrieveOnAndOff() {
        ActivityGeneralSettings settings = Robolectric.setupActivity(ActivityGeneralSettings.class);
        ListView list = settings.findViewById(android.R.id.list);
        // populateItems makes the ListView create its rows without a real layout pass, so the
        // adapter count and item clicks work.
        shadowOf(list).populateItems();
        // no photo platform settings on this device: only the auto-retrieve row
        assertEquals(1, list.getAdapter().getCount());
        Context app = settings.getApplicationContext();
        assertEquals("not chosen yet", -1, GallerySettingsHelper.getAutoRetrieveEnableState(app));

        // The same row 0 is clicked twice: the first click turns the state from -1 to 1 with
        // RESULT_OK, the second from 1 to 0 with RESULT_CANCELED.
        shadowOf(list).performItemClick(0);
        assertEquals(1, GallerySettingsHelper.getAutoRetrieveEnableState(app));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        shadowOf(list).performItemClick(0);
        assertEquals(0, GallerySettingsHelper.getAutoRetrieveEnableState(app));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertFalse(settings.isFinishing());
    }
}
