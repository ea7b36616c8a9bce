/*
 * Covers the activity that plays local photos on a renderer: which DMC scene each launch action
 * picks, where back leads, and the round trip from a folder grid to the TV and back. start builds
 * the activity with a fixed renderer id and a burst-shot collection. fragment reaches its current
 * fragment, and has searches the view tree. The last test passes intents between screens through
 * sent, so extras are checked in their marshalled form, and it waits on background loads with
 * items.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.fullfilmview.FullFilmView;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocalDMCActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalDMCActivity start(String action) {
        // from_gallery, Render and collection_info are the extras passed to the DMC screen;
        // backFromABurstGoesToTheCameraShots later expects Render to still read uuid:tv.
        Intent intent = new Intent(action).setClassName("com.htc.album", LocalDMCActivity.class.getName())
                .putExtra("from_gallery", true).putExtra("Render", "uuid:tv")
                .putExtra("collection_info", new BurstShotCollection(RuntimeEnvironment.getApplication(), 7, "/sdcard/DCIM/100MEDIA/B.jpg"));
        return Robolectric.buildActivity(LocalDMCActivity.class, intent).setup().get();
    }

    private static LocalDMCFragment fragment(LocalDMCActivity activity) {
        // Asserting first gives a clear failure message instead of a ClassCastException when
        // another fragment is in front.
        assertTrue(activity.currentFragment() instanceof LocalDMCFragment);
        return (LocalDMCFragment) activity.currentFragment();
    }

    /**
     * Depth-first over the view tree, root included; returns true at the first view that is an
     * instance of type.
     */
    private static boolean has(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }

    /** Play to TV shows the caller's photos full screen in the DMC scene of its action. */
    @Test
    public void playToTvShowsTheDmcSceneOfTheCallersAction() {
        LocalDMCActivity activity = start("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC");
        assertTrue(fragment(activity).getForegroundScene() instanceof LocalPhotoDMCScene);
        assertTrue(has(activity.getWindow().getDecorView(), FullFilmView.class));
        // A second, separate activity is built for the burst action; it shares nothing with the
        // first.
        assertTrue(fragment(start("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC")).getForegroundScene() instanceof LocalBurstShotDMCScene);
    }

    /** Back from a burst on the TV goes to the camera shots' DMC scene on the same renderer. */
    @Test
    public void backFromABurstGoesToTheCameraShots() {
        LocalDMCActivity activity = start("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC");
        // Back from the burst scene is expected to rewrite this activity's own intent to the photo
        // DMC action and swap the scene in place, keeping the Render extra.
        fragment(activity).getForegroundScene().onBackPressed();
        assertEquals("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC", activity.getIntent().getAction());
        assertTrue(fragment(activity).getForegroundScene() instanceof LocalPhotoDMCScene);
        assertEquals("uuid:tv", activity.getIntent().getStringExtra("Render"));
    }

    /** The grid's items once it holds count of them (the load runs on its own thread). */
    private static ListAdapter items(SceneLocalPhotoThumbnail2D scene, int count) throws InterruptedException {
        ListAdapter items = null;
        // Polls up to 400 times, 25 ms apart, running main-looper tasks each round, until an
        // adapter exists and holds exactly count items; the assert then reports 0 if no adapter
        // ever appeared.
        for (int i = 0; i < 400 && (items == null || items.getCount() != count); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            items = ((GridView2D) scene.getMainView()).getSourceAdapter();
        }
        assertEquals(count, items == null ? 0 : items.getCount());
        return items;
    }

    /** The intent as the started screen's process gets it. */
    private static Intent sent(Intent intent) {
        // Writing to a Parcel and reading back from position 0 gives a copy whose extras have been
        // marshalled and unmarshalled, as between processes; the parcel is recycled once the copy
        // exists.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** Back from playing a folder's photo on a TV (DLNA_BROWSE_LOCAL) shows that folder's photos again. */
    @Test
    @Config(shadows = DataPartitionShadow.class)
    public void backFromTheTvShowsTheFoldersPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(folder.getRoot(), "Pictures");
        MediaFixture.photo(pictures, "other.jpg");
        MediaFixture.setUpAndBind(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg");
        // The collection id is the decimal String.hashCode of DCIM's lower-cased absolute path;
        // the grid must match it to list DCIM's two photos, and Locale.ROOT keeps the lower-casing
        // independent of the default locale.
        String dcim = String.valueOf(new File(folder.getRoot(), "DCIM").getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent open = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", dcim, "DCIM"));
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, open).setup().get();
        // Waits until the grid lists both DCIM photos, so getItem(0) below has data to hand over.
        MediaListAdapter photos = (MediaListAdapter) items((SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) grid.currentFragment()).getForegroundScene(), 2);

        // Starts play-to-TV for the first photo and its collection; the intent this records is
        // passed through sent before the DMC activity is built from it.
        DLNAHelper.doLaunchLocalDMC(grid, "uuid:tv", photos.getItem(0), photos.getCollection(), false, null);
        LocalDMCActivity dmc = Robolectric.buildActivity(LocalDMCActivity.class, sent(shadowOf(grid).getNextStartedActivity())).setup().get();
        fragment(dmc).getForegroundScene().onBackPressed();

        Intent back = sent(shadowOf(dmc).getNextStartedActivity());
        // Resolving through the package manager checks that the manifest routes the back intent to
        // ActivityMainLocal, not only that some component was named.
        assertEquals(ActivityMainLocal.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        ActivityMainLocal local = Robolectric.buildActivity(ActivityMainLocal.class, back).setup().get();
        assertTrue(local.getForegroundScene() instanceof SceneLocalPhotoThumbnail2D);
        // The reopened folder scene must list the same 2 photos; items fails the test if the count
        // never reaches 2.
        items((SceneLocalPhotoThumbnail2D) local.getForegroundScene(), 2);
    }
}
