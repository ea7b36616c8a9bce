/*
 * Runs the car-mode picker on two photos 500 days apart. The folder activity picks the event scene
 * and stores its mode and media-type flags in its intent. Its grid shows two event cells, newest
 * first, each holding its date text. Tapping a cell starts the photo step for a result with that
 * event's collection, and the exit-car-mode broadcast finishes the activity. The second test
 * checks that the photo step's scene follows the caller's single or multiple action.
 */
package com.htc.album.addons.carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcGridItem;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickerGeoFolderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void carModePickerShowsEventsAndClosesWhenTheCarDockIsLeft() throws Exception {
        // photos of two dates in the media store, the media manager bound
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(folder.getRoot(), "DCIM");
        // clear() zeroes the fields, so the base time is exactly noon of 1 March 2024 local time.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 1, 12, 0);
        // The 500L forces long arithmetic: 500 × 86,400,000 = 43,200,000,000 ms, which would
        // overflow an int.
        long[] taken = {c.getTimeInMillis(), c.getTimeInMillis() + 500L * 24 * 3600 * 1000};
        for (int i = 0; i < taken.length; i++) {
            File f = MediaFixture.photo(dcim, "IMG_" + i + ".jpg");
            f.setLastModified(taken[i]);
        }
        MediaFixture.setUp(app, folder.getRoot());
        // Polls up to about 10 s until both photos are indexed.
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < 2; i++) Thread.sleep(50);
        MediaFixture.bindService(app);

        Intent intent = new Intent("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM").setType("image/*");
        ActivityController<PickerGeoFolderActivity> controller = Robolectric.buildActivity(PickerGeoFolderActivity.class, intent).setup();
        PickerGeoFolderActivity activity = controller.get();

        assertTrue(activity.currentFragment() instanceof PickerGeoFolderFragment);
        assertEquals("PickerGeoEventScene", ((PickerGeoFolderFragment) activity.currentFragment()).onJumpToScene());
        // the picker's parameters are kept in its intent for the scenes
        assertEquals(0x1 | 0x100, activity.getIntent().getIntExtra("key_picker_mode", 0));
        assertEquals(0x10f, activity.getIntent().getIntExtra("key_int_supported_media_types", 0));

        // the scene's grid shows the two events, newest first, each named by its date
        PickerGeoEventScene scene = (PickerGeoEventScene) ((PickerGeoFolderFragment) activity.currentFragment()).getForegroundScene();
        GridView2D grid = scene.getMainView();
        // Up to 400 rounds of 25 ms sleep plus 25 ms of looper time, until both cells exist.
        for (int i = 0; i < 400 && grid.getChildCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertEquals(2, grid.getChildCount());
        assertEquals(2, scene.getCount());
        assertTrue(scene.getMediaAt(0) != null);
        for (int i = 0; i < 2; i++) {
            HtcGridItem cell = (HtcGridItem) grid.getChildAt(i);
            assertTrue(cell instanceof GridItem4CarModeEvent2D);
            // Cell i shows the date of taken[1 − i]: cell 0 holds the later photo and cell 1 the
            // earlier one.
            assertTrue(texts(cell).contains(com.htc.opensense2.album.util.TimelineThumbnailItemUtil.getDateText(activity, taken[1 - i])));
        }
        // a tap on an event opens the photo step on that event
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.album.ACTION_PICK_NF_GEO_PHOTO", next.getAction());
        // The photo step must receive the collection at position 1 of the grid's source adapter.
        assertEquals(((com.htc.album.modules.collection.GalleryCollection) grid.getSourceAdapter().getItem(1)).getId(), ((com.htc.album.modules.collection.GalleryCollection) next.getParcelableExtra("collection_info")).getId());

        assertFalse(activity.isFinishing());
        // The broadcast is delivered when the looper idles, which makes the activity finish.
        activity.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoStepPicksOneOrSeveralByTheCallersAction() {
        Intent single = new Intent("com.htc.album.ACTION_PICK_NF_GEO_PHOTO");
        PickerGeoPhotoActivity one = Robolectric.buildActivity(PickerGeoPhotoActivity.class, single).setup().get();
        // The ACTION_PICK_NF_GEO_PHOTO action picks the single-item scene.
        assertEquals("PickerSingleItemScene", ((PickerGeoPhotoFragment) one.currentFragment()).onJumpToScene());

        Intent multiple = new Intent("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
        PickerGeoPhotoActivity many = Robolectric.buildActivity(PickerGeoPhotoActivity.class, multiple).setup().get();
        assertEquals("PickerMultiItemScene", ((PickerGeoPhotoFragment) many.currentFragment()).onJumpToScene());
    }

    /**
     * Depth-first, joins the text of every TextView under the group, each followed by '|', so
     * contains() can find a date anywhere inside a cell.
     */
    private static String texts(android.view.ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) sb.append(((TextView) group.getChildAt(i)).getText()).append('|');
            else if (group.getChildAt(i) instanceof android.view.ViewGroup) sb.append(texts((android.view.ViewGroup) group.getChildAt(i)));
        }
        return sb.toString();
    }
}
