/*
 * Opens PickerFolderActivity with the item-picker-from-collections action and an image type over a
 * fixture of two photos. The test taps the only folder, then taps the second photo in that
 * folder's grid, and checks that the result intent carries that photo's URI. topGrid reaches the
 * grid through the first fragment's foreground scene, so it follows the switch from the folder
 * scene to the item scene after the first tap.
 */
package com.htc.album.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.mapview.DataPartitionShadow;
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

/** The editor's photo picker (ITEM_PICKER_FROM_COLLECTIONS): a folder, then a photo tapped, hands that photo back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class PickerSingleItemSceneTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns null while there is no foreground scene or its main view is not a grid, so waitFor
     * keeps polling.
     */
    private static GridView2D topGrid(Activity activity) {
        Object scene = ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
        View view = scene == null ? null : (View) ((com.htc.album.TabPluginDevice.SceneLocalBase2D<?, ?>) scene).getMainView();
        return view instanceof GridView2D ? (GridView2D) view : null;
    }

    @Test
    public void itemPickerHandsTheTappedPhotoBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUpAndBind(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg");

        // as the editor's pickers send it
        Intent pick = new Intent("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS").setType("image/*");
        // The action must resolve to PickerFolderActivity through the manifest.
        assertEquals(PickerFolderActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        PickerFolderActivity picker = Robolectric.buildActivity(PickerFolderActivity.class, pick.setClass(app, PickerFolderActivity.class)).setup().get();
        // One cell means the single folder that holds both photos.
        MediaFixture.waitFor(() -> topGrid(picker) != null && topGrid(picker).getChildCount() == 1);
        topGrid(picker).performItemClick(topGrid(picker).getChildAt(0), 0, 0);
        MediaFixture.waitFor(() -> topGrid(picker).getChildCount() == 3); // the grid's header, then the two photos
        GridView2D items = topGrid(picker);
        // Adapter item 1 is the second photo; its grid cell is child 2 because child 0 is the
        // header.
        String second = ((MediaListAdapter) items.getSourceAdapter()).getItem(1).getUri().toString();
        items.performItemClick(items.getChildAt(2), 2, 2);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The photo's URI comes back as the result intent's data.
        assertEquals(second, shadowOf(picker).getResultIntent().getData().toString());
    }
}
