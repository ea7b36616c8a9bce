/*
 * A single Robolectric test walks from a folder grid holding one fixture photo to the fullscreen
 * viewer, then through the viewer's options menu, and checks the intent that the menu item starts.
 * Robolectric records started activities but does not launch them, so each screen is built from
 * the intent the previous one left on its shadow. Between steps the test polls with short sleeps
 * and main-looper idles until the grid, and then the viewer, has loaded.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The gallery's way into visual search: the photo viewer's Visual search item opens it on the shown photo. */
@RunWith(RobolectricTestRunner.class)
public class VisualSearchEntryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void viewerMenuOpensVisualSearchOnThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg");
        MediaFixture.bindService(app);
        // Same bucket id as the folder grid uses: the hash code of the DCIM path, lower-cased with
        // Locale.ROOT.
        String bucket = String.valueOf(new File(folder.getRoot(), "DCIM").getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"));
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();
        SceneLocalPhotoThumbnail2D thumbnails = (SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) grid.currentFragment()).getForegroundScene();
        ListAdapter items = ((GridView2D) thumbnails.getMainView()).getSourceAdapter();
        // Up to 400 tries of 25 ms each, about 10 s in total, idling the main looper each time so
        // posted results are delivered, until the grid lists the photo.
        for (int i = 0; i < 400 && items.getCount() < 1; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Selecting position 0 with no view starts the fullscreen viewer, whose intent is read
        // from the grid's shadow on the next line.
        thumbnails.onItemSelected(null, 0);
        ActivityMainLocalFullscreen viewer = Robolectric.buildActivity(ActivityMainLocalFullscreen.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        SceneLocalPhotoFullscreen photos = (SceneLocalPhotoFullscreen) ((FragmentMainLocalBase) viewer.currentFragment()).getForegroundScene();
        // Polls the same way until the viewer's startup image is set.
        for (int i = 0; i < 400 && photos.getStartupImageForIndicator() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The menu is created and then prepared, in the framework's order, before the item looked
        // up by id 91 is selected.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        viewer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem search = menu.findItem(91);
        viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, search);

        // Visual search is expected to start the next activity from the viewer.
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.htc.studio.LAUNCH_VISUAL_SEARCH", started.getAction());
        // The data URI must end in the media id that MediaFixture assigns to IMG_1.jpg, so the
        // search opens on the photo being shown.
        assertEquals("content://mediamanager/media/external/images/media/" + MediaFixture.id(app, "IMG_1.jpg"),
                started.getData().toString());
        // Resolving the intent through the package manager checks that an activity with this class
        // name is registered to handle it.
        assertEquals("com.htc.imagematch.activity.ImageSelectActivity",
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
