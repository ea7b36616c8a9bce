package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen, started as the launcher starts it, shows the device's albums in its Albums tab; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class SceneLocalFolder2DTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void albumsTabShowsEachFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(folder.getRoot(), "Pictures");
        MediaFixture.photo(pictures, "b.jpg");
        MediaFixture.setUp(app, folder.getRoot(), "a.jpg");
        ActivityMainTabHost activity = launch(app);
        GridView2D grid = albumsGrid(activity);
        assertEquals("[DCIM, Pictures]", names(grid, "[DCIM, Pictures]"));

        // a tap opens that album's thumbnails
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !ActivityMainLocalThumbnail.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        String tapped = ((TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(1)).getText().toString();
        assertEquals(tapped, ((GalleryCollection) next.getParcelableExtra("collection_info")).getDisplayName());
    }

    /** A photo in a new folder, which the media store gets after the tab has loaded, shows as an album once a media-manager scan has taken it in. */
    @Test
    public void albumsTabShowsAnAlbumALaterScanTakesIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaFixture.setUp(app, folder.getRoot(), "a.jpg");
        GridView2D grid = albumsGrid(launch(app));
        assertEquals("[DCIM]", names(grid, "[DCIM]"));

        // a camera's photo in the images table (the tab watches the files table, so hears no media store change)
        File pictures = new File(folder.getRoot(), "Pictures");
        File photo = MediaFixture.photo(pictures, "b.jpg");
        ContentValues v = new ContentValues();
        v.put("_data", photo.getAbsolutePath());
        v.put("_display_name", "b.jpg");
        v.put("mime_type", "image/jpeg");
        v.put("bucket_id", String.valueOf(pictures.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", "Pictures");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // the media scanner's end starts the media manager's scan
        MediaFixture.scanFinished(app);
        assertEquals("[DCIM, Pictures]", names(grid, "[DCIM, Pictures]"));
    }

    private static ActivityMainTabHost launch(Application app) {
        MediaFixture.bindService(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        return Robolectric.buildActivity(ActivityMainTabHost.class, launch).setup().get();
    }

    private static GridView2D albumsGrid(ActivityMainTabHost activity) {
        SceneLocalFolder2D scene = (SceneLocalFolder2D) ((FragmentMainLocalBase) activity.tabFragmentReference()).getForegroundScene();
        return (GridView2D) scene.getMainView();
    }

    /** The names the grid's cells show, once they are the expected ones (up to 10 s). */
    private static String names(GridView2D grid, String expected) throws InterruptedException {
        TreeSet<String> names = new TreeSet<String>();
        for (int n = 0; n < 400 && !expected.equals(names.toString()); n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            names.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                names.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
            }
        }
        return names.toString();
    }
}
