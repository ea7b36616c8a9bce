/*
 * Runs the car-mode picker end to end with one indexed photo. The events grid shows one cell, and
 * tapping it starts an intent that resolves to the photo step. The photo step's grid holds a
 * header and the photo, and tapping the photo returns RESULT_OK. Feeding that result back makes
 * the events activity finish with the same uri as its own result.
 */
package com.htc.album.addons.carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalBase2D;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The car-mode picker hands the photo picked on its photo step back to its caller. */
@RunWith(RobolectricTestRunner.class)
public class PickerGeoPhotoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns null until the first fragment's foreground scene is a SceneLocalBase2D with a
     * GridView2D main view, so waitFor conditions can poll before loading ends.
     */
    private static GridView2D grid(Activity activity) {
        Object scene = ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
        Object view = scene instanceof SceneLocalBase2D ? ((SceneLocalBase2D<?, ?>) scene).getMainView() : null;
        return view instanceof GridView2D ? (GridView2D) view : null;
    }

    @Test
    public void thePhotoPickedInAnEventGoesBackToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg");
        MediaFixture.bindService(app);
        PickerGeoFolderActivity events = Robolectric.buildActivity(PickerGeoFolderActivity.class,
                new Intent("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM").setType("image/*")).setup().get();
        // Waits until the grid exists and shows its single event cell.
        MediaFixture.waitFor(() -> grid(events) != null && grid(events).getChildCount() == 1);
        grid(events).performItemClick(grid(events).getChildAt(0), 0, 0);
        Intent step = shadowOf(events).getNextStartedActivityForResult().intent;
        // The started intent is checked by what the package manager resolves it to.
        assertEquals(PickerGeoPhotoActivity.class.getName(), app.getPackageManager().resolveActivity(step, 0).activityInfo.name);

        // The step intent is copied with an explicit class so the photo activity can be built from
        // it.
        PickerGeoPhotoActivity photos = Robolectric.buildActivity(PickerGeoPhotoActivity.class,
                new Intent(step).setClass(app, PickerGeoPhotoActivity.class)).setup().get();
        MediaFixture.waitFor(() -> grid(photos) != null && grid(photos).getChildCount() == 2); // the grid's header, then the photo
        // Source item 0 is the photo, while grid child 1 is its cell because child 0 is the
        // header.
        String photo = ((MediaListAdapter) grid(photos).getSourceAdapter()).getItem(0).getUri().toString();
        grid(photos).performItemClick(grid(photos).getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

        // Delivers the photo step's result to the events activity as if its request had returned.
        shadowOf(events).receiveResult(step, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        assertTrue(events.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(events).getResultCode());
        assertEquals(photo, shadowOf(events).getResultIntent().getData().toString());
    }
}
