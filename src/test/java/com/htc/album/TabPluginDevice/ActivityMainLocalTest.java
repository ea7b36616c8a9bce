/*
 * Drives the local album activity from three entry intents against a media fixture laid out in a
 * temporary folder, and checks which scene ends up in front and what it shows. Media loads on
 * background threads, so each test polls. It sleeps, advances Robolectric's main looper, and
 * rereads the foreground scene until the expected state appears or the loop bound runs out. The
 * fixture is set up and its service bound before the activity is built, because the screen queries
 * it while starting.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.mapview.DataPartitionShadow;
import com.htc.mediamanager.MediaFixture;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The local album screen, started by its intent, shows its albums scene with the device's folders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class ActivityMainLocalTest {
    /**
     * Each test gets a fresh root under which the DCIM and Pictures folders are made; the rule
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheDevicesFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(folder.getRoot(), "Pictures");
        // Pictures gets its photo before setUp runs; later asserts expect a.jpg under DCIM, so
        // both folders exist by the time the fixture is prepared.
        MediaFixture.photo(pictures, "b.jpg");
        MediaFixture.setUp(app, folder.getRoot(), "a.jpg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Waits at most 200 × 50 ms, about 10 s, for the fixture to count both photos, and stops
        // early once the count reaches 2.
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < 2; i++) {
            Thread.sleep(50);
        }
        MediaFixture.bindService(app);

        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL").setClass(app, ActivityMainLocal.class);
        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, intent).setup().get();
        GridView2D grid = null;
        // Up to 400 rounds of a 25 ms sleep plus 25 ms of looper time. grid stays null until the
        // folder scene is in front, so the loop also covers a scene that switches in late.
        for (int i = 0; i < 400 && (grid == null || grid.getChildCount() < 2); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Object scene = activity.getForegroundScene();
            grid = scene instanceof SceneLocalFolder2D ? (GridView2D) ((SceneLocalFolder2D) scene).getMainView() : null;
        }
        TreeSet<String> names = new TreeSet<String>();
        // Child 1 of each cell is read as its name label. The TreeSet sorts and de-duplicates the
        // names, so the grid's cell order does not affect the compared string.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals("[DCIM, Pictures]", names.toString());
    }

    @Test
    public void viewFolderOfAPhotoShowsItFullScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUpAndBind(app, folder.getRoot(), "a.jpg");

        // no folder named: the photo is shown among all photos
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER", Uri.fromFile(new File(folder.getRoot(), "DCIM/a.jpg")))
                .setClass(app, ActivityMainLocal.class);
        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, intent).setup().get();
        // Half a second of main-looper time lets the scene switch and posted loads run before the
        // scene is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.getForegroundScene() instanceof SceneLocalPhotoFullscreen);
        assertEquals(new File(folder.getRoot(), "DCIM/a.jpg").getPath(), shownPath(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraViewShowsItsLastPhotoFullScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUpAndBind(app, folder.getRoot(), "a.jpg");

        Intent intent = new Intent("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA").setClass(app, ActivityMainLocal.class)
                .putExtra("camera_last_file_path", new File(folder.getRoot(), "DCIM/a.jpg").getPath());
        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The camera action is checked by its scene identity string, but shownPath still casts the
        // scene to SceneLocalPhotoFullscreen.
        assertEquals("FeedGridFullscreenSceneExt", activity.getForegroundScene().sceneIdentity());
        assertEquals(new File(folder.getRoot(), "DCIM/a.jpg").getPath(), shownPath(activity));
        assertFalse(activity.isFinishing());
    }

    /**
     * The photo that the full-screen scene shows, once its list has loaded on the media manager's threads (waited
     * for, so that no load of this test ends in the next one).
     */
    private static String shownPath(ActivityMainLocal activity) throws InterruptedException {
        // If another scene is in front, the cast fails and so does the test.
        SceneLocalPhotoFullscreen scene = (SceneLocalPhotoFullscreen) activity.getForegroundScene();
        // A one-element array lets the lambda store the media it polls for, so the value can be
        // read once waiting ends.
        GalleryMedia[] shown = new GalleryMedia[1];
        MediaFixture.waitFor(() -> (shown[0] = scene.getStartupImageForIndicator()) != null);
        // If the slot is still null after waiting, null is returned and the caller's path assert
        // fails.
        return shown[0] == null ? null : shown[0].getDataPath();
    }
}
