package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.MediaFixture;
import com.htc.opensense2.album.util.GalleryMedia;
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

/** A tap on a folder's photo opens the photo viewer on that photo; without storage the error scene shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainLocalFullscreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aTappedPhotoOpensTheViewerOnThatPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg");
        Intent bind = new Intent().setClassName(app, MMService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MMService.class.getName()),
                Robolectric.buildService(MMService.class, bind).create().get().onBind(bind));
        File dcim = new File(folder.getRoot(), "DCIM");
        String bucket = String.valueOf(dcim.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"))
                .putExtra("key_int_task_id", -2); // the media manager's loads take this id: below 0, as its clock-based ids often are
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();
        SceneLocalPhotoThumbnail2D thumbnails = (SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) grid.currentFragment()).getForegroundScene();
        ListAdapter items = ((GridView2D) thumbnails.getMainView()).getSourceAdapter();
        waitFor(() -> items.getCount() == 3);

        thumbnails.onItemSelected(null, 1);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ActivityMainLocalFullscreen.class.getName(), open.getComponent().getClassName());

        ActivityMainLocalFullscreen viewer = Robolectric.buildActivity(ActivityMainLocalFullscreen.class, open).setup().get();
        Object scene = ((FragmentMainLocalBase) viewer.currentFragment()).getForegroundScene();
        assertTrue(scene instanceof SceneLocalPhotoFullscreen);
        SceneLocalPhotoFullscreen photos = (SceneLocalPhotoFullscreen) scene;
        String tapped = ((GalleryMedia) items.getItem(1)).getDataPath();
        waitFor(() -> tapped.equals(shownPath(photos)));
        assertEquals(tapped, shownPath(photos));
    }

    private static String shownPath(SceneLocalPhotoFullscreen photos) {
        GalleryMedia shown = photos.getStartupImageForIndicator();
        return shown == null ? null : shown.getDataPath();
    }

    @Test
    public void missingStorageShowsTheErrorScene() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER").setClass(RuntimeEnvironment.getApplication(), ActivityMainLocal.class);
        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, intent).setup().get();
        assertTrue(activity.getForegroundScene() instanceof SceneLocalError);
    }
}
