/*
 * Runs one flow across three activities. The region property and the installed editor package make
 * the folder grid offer a collage menu item, and the picker started for result lets the user
 * choose photos in the collage picker scene. The picker's result goes back to the grid, which
 * sends the picks to the editor package and, on a success extra, starts the viewer showing the
 * collage scene. Results are handed over with receiveResult, and background loads are awaited with
 * MediaFixture.waitFor.
 */
package com.htc.album.SinaCollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.album.picker.PickerFolderActivity;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** On a China device with MTXX: the grid's collage menu opens the collage picker; its picks go to MTXX, whose collage opens in the collage viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class CollagePickerMultiItemSceneTest {
    /**
     * A fresh folder for each test holds the media files MediaFixture creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The region property is JVM-wide, so it is cleared after each test so it does not leak
        // into other tests in the same run.
        System.clearProperty("customization.System.region");
    }

    /**
     * Depth-first search for the first view of the given type. A non-null text also requires the
     * view's text to start with it, and the view is then cast to TextView, so pass text only for
     * TextView types.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || String.valueOf(((android.widget.TextView) view).getText()).startsWith(text))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static Object scene(Activity activity) {
        return ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
    }

    @Test
    public void gridCollagePicksInTheCollagePickerAndMtxxGetsThePicks() throws Exception {
        System.setProperty("customization.System.region", "3"); // a China device's customization
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo mtxx = new PackageInfo();
        mtxx.packageName = "com.mt.mtxx.mtxx";
        shadowOf(app.getPackageManager()).installPackage(mtxx);
        MediaFixture.setUpAndBind(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg");
        // The bucket id is rebuilt as the hash of the lower-cased absolute path of the DCIM folder
        // under the temporary root, so the Collection in the intent points at that folder.
        String bucket = String.valueOf(new File(folder.getRoot(), "DCIM").getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent view = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"));
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, view).setup().get();
        GridView2D gridView = find(grid.getWindow().getDecorView(), GridView2D.class, null);
        // The grid loads in the background, so the test polls until its adapter holds both photos
        // before it touches the menu.
        MediaFixture.waitFor(() -> gridView.getSourceAdapter().getCount() == 2);

        // the grid's menu: Collage
        RoboMenu menu = new RoboMenu(grid);
        // Creating and then preparing the panel menu runs the activity's menu callbacks as a real
        // options menu would, so item 84 is set up before it is selected.
        grid.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        grid.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(grid.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(84)));
        Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(PickerFolderActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        // the picker: the folder, then both photos in the collage picker, then Done
        PickerFolderActivity picker = Robolectric.buildActivity(PickerFolderActivity.class, new Intent(pick).setClass(app, PickerFolderActivity.class)).setup().get();
        GridView2D[] folders = {null};
        // The one-element array lets the lambda store the grid it finds, since a lambda captures
        // only effectively final locals. The wait ends once that grid exists and shows its single
        // folder.
        MediaFixture.waitFor(() -> (folders[0] = find(picker.getWindow().getDecorView(), GridView2D.class, null)) != null && folders[0].getChildCount() == 1);
        folders[0].performItemClick(folders[0].getChildAt(0), 0, 0);
        assertTrue(scene(picker) instanceof CollagePickerMultiItemScene);
        GridView2D items = ((CollagePickerMultiItemScene) scene(picker)).getMainView();
        MediaFixture.waitFor(() -> items.getChildCount() == 3); // the grid's header, then the two photos
        HtcFooterButton done = find(picker.getWindow().getDecorView(), HtcFooterButton.class, picker.getString(com.htc.album.R.string.footer_bar_done));
        // Positions 1 and 2 are the two photos, because child 0 is the grid's header.
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertTrue(!done.isEnabled()); // a collage takes two at least
        items.performItemClick(items.getChildAt(2), 2, 2);
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // the picks go to MTXX; its collage, saved, opens in the collage viewer
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent edit = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals("com.mt.mtxx.mtxx", edit.getPackage());
        assertEquals(2, edit.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // An isSucceed of 1 leads the grid to start the viewer. That intent is then opened
        // directly in the fullscreen activity.
        shadowOf(grid).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("isSucceed", 1));
        Intent viewer = shadowOf(grid).getNextStartedActivityForResult().intent;
        ActivityMainLocalFullscreen fullscreen = Robolectric.buildActivity(ActivityMainLocalFullscreen.class, viewer).setup().get();
        assertTrue(scene(fullscreen) instanceof CollageSceneLocalPhotoFullscreen);
    }
}
