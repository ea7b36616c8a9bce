/*
 * Opens the viewer with VIEW intents and checks three outcomes. A sent file becomes the only item
 * of a full film view. Choosing a renderer starts a DMC activity whose scene lists the same file.
 * An intent without data starts the main tab host. The scene's item list is read through
 * reflection on the private mAdapter field of GalleryBaseScene.
 */
package com.htc.album.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.htc.album.TabPluginDevice.LocalDMCActivity;
import com.htc.album.TabPluginDevice.LocalDMCFragment;
import com.htc.album.TabPluginDevice.LocalPhotoDMCScene;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.sunny2.scene.GalleryBaseScene;
import com.htc.sunny2.fullfilmview.FullFilmView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityImageViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An image another app sends (VIEW, a file uri) shows on its own in the viewer. */
    @Test
    public void showsTheImageAnotherAppSends() throws Exception {
        // Three bytes do not form a real JPEG; only the listed path is checked, not decoding.
        File photo = folder.newFile("sent.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), ActivityImageViewer.class);
        // setup() runs create, start and resume; idling afterwards lets posted loading fill the
        // scene.
        ActivityImageViewer activity = Robolectric.buildActivity(ActivityImageViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getForegroundScene() instanceof ViewerScene);
        ViewerScene scene = (ViewerScene) activity.getForegroundScene();
        assertTrue(scene.getMainView() instanceof FullFilmView);
        // mAdapter is private to the base class, so it is read by reflection; renaming that field
        // breaks this test.
        java.lang.reflect.Field field = GalleryBaseScene.class.getDeclaredField("mAdapter");
        field.setAccessible(true);
        MediaListAdapter items = (MediaListAdapter) field.get(scene);
        assertEquals(1, items.getCount());
        assertEquals(photo.getPath(), items.getItem(0).getDataPath());
    }

    /** Play to TV from the viewer: the picked TV's DMC screen opens and shows the same photo. */
    @Test
    public void playToTvOpensTheDmcScreenOnThePhoto() throws Exception {
        // An empty file is enough, because only its path is compared on the DMC side.
        File photo = folder.newFile("tv.jpg");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), ActivityImageViewer.class);
        ActivityImageViewer activity = Robolectric.buildActivity(ActivityImageViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewerScene) activity.getForegroundScene()).onDMRSelected("uuid:tv", "TV", 0);

        // The renderer choice must start the local photo DMC action with the renderer id under
        // "Render".
        Intent dmc = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC", dmc.getAction());
        assertEquals("uuid:tv", dmc.getStringExtra("Render"));
        // The started intent carries only an action, so a class is set to build that activity
        // directly from it.
        dmc.setClass(activity, LocalDMCActivity.class);
        LocalDMCActivity tv = Robolectric.buildActivity(LocalDMCActivity.class, dmc).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Object scene = ((LocalDMCFragment) tv.currentFragment()).getForegroundScene();
        assertTrue(scene instanceof LocalPhotoDMCScene);
        java.lang.reflect.Field field = GalleryBaseScene.class.getDeclaredField("mAdapter");
        field.setAccessible(true);
        MediaListAdapter items = (MediaListAdapter) field.get(scene);
        // The DMC scene's first item must be the same file the viewer showed.
        assertEquals(photo.getPath(), items.getItem(0).getDataPath());
    }

    /** VIEW without data has nothing to show: the gallery's main screen opens instead. */
    @Test
    public void withoutDataTheMainScreenOpens() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), ActivityImageViewer.class);
        ActivityImageViewer activity = Robolectric.buildActivity(ActivityImageViewer.class, intent).setup().get();
        // With nothing to show, the viewer starts the main screen during setup.
        assertEquals("com.htc.album.AlbumMain.ActivityMainTabHost", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
