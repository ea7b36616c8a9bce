/*
 * Opens PickerFolderActivity with the single event item action over one fixture photo. The test
 * waits until the timeline grid holds that photo, taps the photo's cell and checks that the result
 * intent carries its URI. grid() finds the grid through the first fragment's foreground scene and
 * returns null until that scene is a SceneLocalBase2D whose main view is a GridView2D.
 */
package com.htc.album.picker.timeline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalBase2D;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.album.picker.PickerFolderActivity;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The event item picker (ACTION_PICK_NF_EVENT_SINGLE_ITEM): a photo tapped in the timeline's items goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class PickerItemTimelineFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static GridView2D grid(Activity activity) {
        Object scene = ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
        Object view = scene instanceof SceneLocalBase2D ? ((SceneLocalBase2D<?, ?>) scene).getMainView() : null;
        return view instanceof GridView2D ? (GridView2D) view : null;
    }

    @Test
    public void eventItemPickerHandsTheTappedPhotoBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUpAndBind(app, folder.getRoot(), "IMG_1.jpg");
        Intent pick = new Intent("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM").setType("image/*");
        // The event action must resolve to PickerFolderActivity through the manifest.
        assertEquals(PickerFolderActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        PickerFolderActivity picker = Robolectric.buildActivity(PickerFolderActivity.class, pick.setClass(app, PickerFolderActivity.class)).setup().get();
        // The wait needs both one adapter item and more than one grid child, since header cells
        // come before the photo.
        MediaFixture.waitFor(() -> grid(picker) != null && grid(picker).getSourceAdapter().getCount() == 1 && grid(picker).getChildCount() > 1);
        GridView2D items = grid(picker);
        int last = items.getChildCount() - 1; // the photo, after the grid's headers
        // The adapter index is 0 while the grid cell is the last child, because adapter positions
        // do not count the headers.
        String photo = ((MediaListAdapter) items.getSourceAdapter()).getItem(0).getUri().toString();
        items.performItemClick(items.getChildAt(last), last, last);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(photo, shadowOf(picker).getResultIntent().getData().toString());
    }
}
