/*
 * Robolectric tests that open the one-folder thumbnail activity on a temporary DCIM folder of
 * fixture photos. They check the grid's adapter count in three cases: a delete made through the
 * scene, a delete made straight in the media store, and a reload broadcast sent while the
 * adapter's observer is off. openGrid must run first in each test, because it fills the scene and
 * items fields that the tests and the waitFor lambdas read. Each wait is followed by an assert of
 * the same count.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The grid of one folder: it shows the folder's items, a delete takes an item off the disk and the grid, and it follows changes made elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class SceneLocalPhotoThumbnail2DTest {
    /**
     * A fresh temporary directory for each test serves as the storage root that MediaFixture.setUp
     * fills, so tests share no files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openGrid to the opened activity's foreground scene, cast to the folder-grid scene
     * type.
     */
    private SceneLocalPhotoThumbnail2D scene;
    /**
     * Set by openGrid to the grid's source adapter; the waitFor lambdas read it live, so its count
     * follows reloads.
     */
    private ListAdapter items;

    /** The grid of the DCIM folder of these photos, once it shows them. */
    private ActivityMainLocalThumbnail openGrid(String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the named photos under the temporary root's DCIM folder (the tests later look
        // for them there) and binds the media service before the activity is built.
        MediaFixture.setUp(app, folder.getRoot(), names);
        MediaFixture.bindService(app);
        File dcim = new File(folder.getRoot(), "DCIM");
        // The bucket id is the hash code of the folder's lower-cased absolute path, taken with
        // Locale.ROOT so the lower-casing does not depend on the default locale; the Collection in
        // the intent names the DCIM folder by this id.
        String bucket = String.valueOf(dcim.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"));

        // setup() drives the activity through create, start and resume, and the fragment's
        // foreground scene is read right after.
        ActivityMainLocalThumbnail activity = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();
        scene = (SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) activity.currentFragment()).getForegroundScene();
        items = ((GridView2D) scene.getMainView()).getSourceAdapter();
        // Loading happens off the test thread, so this waits until the adapter holds one item per
        // name, for example 2 for IMG_1.jpg and IMG_2.jpg.
        MediaFixture.waitFor(() -> items.getCount() == names.length);
        assertEquals(names.length, items.getCount());
        return activity;
    }

    /** A photo deleted in the media store (mounted) as the app's own delete does it. */
    private static void deleteElsewhere(String path) {
        // Marks external storage mounted, then removes the row whose _data column equals the path
        // through the content resolver; the scene is not told of the delete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                "_data=?", new String[] {path});
    }

    @Test
    public void folderGridShowsItsItemsAndDeletesOne() throws Exception {
        openGrid("IMG_1.jpg", "IMG_2.jpg");
        File dcim = new File(folder.getRoot(), "DCIM");
        MediaListAdapter adapter = (MediaListAdapter) items;
        String path = adapter.getItem(0).getDataPath();
        // The path is read before the delete, because position 0 holds another item once the
        // adapter reloads.
        scene.onDeleteSingle(0, adapter.getItem(0));
        MediaFixture.waitFor(() -> items.getCount() == 1);
        assertFalse(new File(path).exists());
        assertEquals(1, items.getCount());
        // XOR: exactly one of the two files is left, namely whichever was not at position 0, since
        // the test does not fix the grid's order.
        assertTrue(new File(dcim, "IMG_1.jpg").exists() ^ new File(dcim, "IMG_2.jpg").exists());
    }

    @Test
    public void aPhotoDeletedElsewhereLeavesTheOpenGrid() throws Exception {
        openGrid("IMG_1.jpg", "IMG_2.jpg");
        deleteElsewhere(((MediaListAdapter) items).getItem(0).getDataPath());
        // Only the adapter following the media store can bring the count from 2 down to 1 here.
        MediaFixture.waitFor(() -> items.getCount() == 1);
        assertEquals(1, items.getCount());
    }

    /** A change held back (observer off) shows once the app's NOTIFY_RELOAD comes to the grid's host. */
    @Test
    public void theReloadNoticeReloadsTheGridInFront() throws Exception {
        ActivityMainLocalThumbnail activity = openGrid("IMG_1.jpg", "IMG_2.jpg");
        ((MediaListAdapter) items).setEnableObserver(false);
        // The observer is off for this delete, so the count reaching 1 is credited to the reload
        // broadcast on the next line.
        deleteElsewhere(((MediaListAdapter) items).getItem(0).getDataPath());
        // setPackage limits the broadcast to the app's own package, where the activity hosting the
        // grid receives it.
        activity.sendBroadcast(new Intent("com.htc.album.action.NOTIFY_RELOAD").setPackage(activity.getPackageName()));
        MediaFixture.waitFor(() -> items.getCount() == 1);
        assertEquals(1, items.getCount());
    }
}
