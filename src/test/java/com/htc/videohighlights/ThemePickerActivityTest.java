/*
 * Checks that the theme picker fills its grid. The test builds the activity and runs it to
 * resumed, drains the main looper, reads the grid's adapter count and then closes the activity
 * through the fixture.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.htc.zeroediting.ZoeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemePickerActivityTest {

    @Test
    public void themePickerListsTheThemes() throws Exception {
        ActivityController<ThemePickerActivity> controller = Robolectric.buildActivity(ThemePickerActivity.class).setup();
        ThemePickerActivity picker = controller.get();
        // Runs the work that setup queued on the main thread, so the grid is read only after that
        // work is done.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = picker.findViewById(com.htc.zeroediting.R.id.grid_view);
        assertTrue(grid.getAdapter().getCount() > 5);
        ZoeFixture.close(controller);
    }
}
