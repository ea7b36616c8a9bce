package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MMService;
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

/** The grid of one folder: it shows the folder's items, and a delete takes an item off the disk and the grid. */
@RunWith(RobolectricTestRunner.class)
public class SceneLocalPhotoThumbnail2DTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void folderGridShowsItsItemsAndDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg");
        Intent bind = new Intent().setClassName(app, MMService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MMService.class.getName()),
                Robolectric.buildService(MMService.class, bind).create().get().onBind(bind));
        File dcim = new File(folder.getRoot(), "DCIM");
        String bucket = String.valueOf(dcim.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"));

        ActivityMainLocalThumbnail activity = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();
        SceneLocalPhotoThumbnail2D scene = (SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) activity.currentFragment()).getForegroundScene();
        ListAdapter items = ((GridView2D) scene.getMainView()).getSourceAdapter();
        waitFor(() -> items.getCount() == 2);
        assertEquals(2, items.getCount());

        MediaListAdapter adapter = (MediaListAdapter) items;
        String path = adapter.getItem(0).getDataPath();
        scene.onDeleteSingle(0, adapter.getItem(0));
        waitFor(() -> items.getCount() == 1);
        assertFalse(new File(path).exists());
        assertEquals(1, items.getCount());
        assertTrue(new File(dcim, "IMG_1.jpg").exists() ^ new File(dcim, "IMG_2.jpg").exists());
    }
}
