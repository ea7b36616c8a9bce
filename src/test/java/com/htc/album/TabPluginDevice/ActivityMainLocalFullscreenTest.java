/*
 * Runs the local photo viewer end to end. MediaFixture builds a media store over files in a
 * temporary folder and binds the media manager. openViewerOn opens the folder's thumbnail grid,
 * taps a photo and builds the viewer from the intent the grid starts, leaving viewer, photos and
 * tapped for the tests. Each test polls through MediaFixture.waitFor until the viewer shows the
 * tapped path, acts through menu items, footer buttons, touch events or the content resolver, and
 * checks the intent or media that results. Robolectric never starts activities itself, so every
 * started intent is taken from the shadow and built by hand.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDLNA.DLNAHost;
import com.htc.album.TabPluginDevice.timeline.EventsScene;
import com.htc.album.TabPluginDevice.timeline.TimelineFullscreenScene;
import com.htc.album.TabPluginDevice.timeline.TimelineItemRow;
import com.htc.album.TabPluginDevice.timeline.TimelineView;
import com.htc.htcdlnamiddlelayer.DLNAService;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.MarkedPhoto;
import com.htc.mediamanager.MediaFixture;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.photoenhancer.effect3d.DimensionPlusFragment;
import com.htc.photoenhancer.effect3d.Effect3DViewerActivity;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A tap on a folder's photo opens the photo viewer on that photo, whose menu shares it and shows its place on the map and
 * whose footer edits and deletes it; a tap on a Timeline photo opens the viewer on it too; without storage the error
 * scene shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainLocalFullscreenTest {
    /**
     * A new temporary folder per test; its DCIM folder holds the photos.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openViewerOn or by the timeline test and read by the test afterwards; JUnit makes a
     * fresh instance per test.
     */
    private ActivityMainLocalFullscreen viewer;
    private SceneLocalPhotoFullscreen photos;
    private GalleryMedia tapped;

    /** The grid of a folder of three photos (IMG_2 with a place), its 2nd photo tapped: the viewer opens. */
    private void tapSecondPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg");
        // Only IMG_2 gets a place, matched by display name: latitude 25.5 and longitude 121.25.
        // The map test expects exactly these numbers in its URL.
        ContentValues place = new ContentValues();
        place.put("latitude", 25.5);
        place.put("longitude", 121.25);
        app.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, place, "_display_name=?", new String[] {"IMG_2.jpg"});
        openViewerOn("IMG_2.jpg", 3);
    }

    /** The grid of the folder DCIM of count photos, the named one tapped: the viewer opens on it. */
    private void openViewerOn(String name, int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.bindService(app);
        File dcim = new File(folder.getRoot(), "DCIM");
        // The bucket id is the decimal String hashCode of the lower-cased absolute DCIM path.
        // Locale.ROOT keeps the lower-casing the same under any default locale.
        String bucket = String.valueOf(dcim.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"))
                .putExtra("key_int_task_id", -2); // the media manager's loads take this id: below 0, as its clock-based ids often are
        // setup() takes the grid activity through create, start and resume. The main view of its
        // foreground scene is the GridView2D whose adapter holds the folder's media.
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();
        SceneLocalPhotoThumbnail2D thumbnails = (SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) grid.currentFragment()).getForegroundScene();
        ListAdapter items = ((GridView2D) thumbnails.getMainView()).getSourceAdapter();
        // The grid loads on its own, so this waits until all count items are there.
        MediaFixture.waitFor(() -> items.getCount() == count);

        int index = 0;
        // Finds the photo by path. The leading slash makes the whole file name match, so IMG_2.jpg
        // does not match a path ending in XIMG_2.jpg.
        while (!((GalleryMedia) items.getItem(index)).getDataPath().endsWith("/" + name)) {
            index++;
        }
        // Calls the scene's item handler directly instead of sending touches. The media object is
        // then read from the same adapter, so it is the grid's own item.
        thumbnails.onItemSelected(null, index);
        tapped = (GalleryMedia) items.getItem(index);
        // The grid starts the viewer with a plain intent, which is taken here and checked to name
        // ActivityMainLocalFullscreen.
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ActivityMainLocalFullscreen.class.getName(), open.getComponent().getClassName());
        viewer = Robolectric.buildActivity(ActivityMainLocalFullscreen.class, open).setup().get();
        Object scene = ((FragmentMainLocalBase) viewer.currentFragment()).getForegroundScene();
        assertTrue(scene instanceof SceneLocalPhotoFullscreen);
        photos = (SceneLocalPhotoFullscreen) scene;
    }

    /**
     * Removes the renderer that the media output test registers through a static call, so it does
     * not stay registered for later tests.
     */
    @After
    public void tearDown() {
        DLNAService.unregisterRenderer("uuid:tv");
    }

    /**
     * Null while the scene has no startup image. Waits call equals on the tapped path with this
     * value as the argument, so a null here reads as not yet shown.
     */
    private String shownPath() {
        GalleryMedia shown = photos.getStartupImageForIndicator();
        return shown == null ? null : shown.getDataPath();
    }

    @Test
    public void aTappedPhotoOpensTheViewerOnThatPhoto() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        assertEquals(tapped.getDataPath(), shownPath());
    }

    @Test
    public void shareSendsTheShownPhoto() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        // Menu item 1 starts an intent that wraps the send intent in EXTRA_INTENT. The wrapped
        // intent carries the tapped photo's content URI as its stream.
        assertTrue(shadowOf(viewer).clickMenuItem(1));
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tapped.getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mediaOutputPlaysTheShownPhotoOnTheRunningTv() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        // The renderer is registered only once the viewer is already open.
        DLNAService.Renderer tv = DLNAHost.withRenderer("uuid:tv");
        assertTrue(shadowOf(viewer).clickMenuItem(78));
        Intent dmc = shadowOf(viewer).getNextStartedActivity();
        // The DMC intent names the renderer in its Render extra.
        assertEquals("uuid:tv", dmc.getStringExtra("Render"));
        Robolectric.buildActivity(LocalDMCActivity.class, dmc).setup();
        // The renderer reports the item it plays as a string, here the tapped photo's id in
        // decimal.
        MediaFixture.waitFor(() -> String.valueOf(tapped.Id()).equals(tv.playing));
        assertEquals(String.valueOf(tapped.Id()), tv.playing);
    }

    @Test
    public void showOnMapOpensTheMapAtThePhotosPlace() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        // Menu item 27 starts a VIEW intent whose URL holds the coordinates written into the media
        // store by tapSecondPhoto.
        assertTrue(shadowOf(viewer).clickMenuItem(27));
        Intent map = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?f=q&q=(25.5,121.25)", map.getDataString());
    }

    @Test
    public void editOpensThePhotoEditorOnTheShownPhoto() throws Exception {
        tapSecondPhoto();
        // The footer bar is built after the viewer opens, so the test waits for the bar and its
        // button 10 before clicking.
        MediaFixture.waitFor(() -> photos.getFooterBar() != null && photos.getFooterBar().findButton(10) != null);
        photos.getFooterBar().findButton(10).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        // Button 10 starts the photo editor by class name, with the shown photo's path as
        // filePath.
        assertEquals("com.htc.photoenhancer.PhotoEnhancer", edit.getComponent().getClassName());
        assertEquals(tapped.getDataPath(), edit.getStringExtra("filePath"));
    }

    /** The editor's rotate result in the viewer turns the photo in the grid behind it too (NOTIFY_IMAGE_ROTATED to its host). */
    @Test
    public void aPhotoRotatedInTheViewerTurnsInTheGridBehind() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> photos.getFooterBar() != null && photos.getFooterBar().findButton(10) != null);
        photos.getFooterBar().findButton(10).performClick();
        // The result reports a rotation of 90 degrees for the tapped file's path.
        Intent rotated = new Intent().putExtra("degree", 90).putExtra("filePath", tapped.getDataPath());
        // receiveResult delivers this to the viewer's onActivityResult as the answer to the editor
        // intent just started.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, rotated);
        // tapped is the grid adapter's own item, so its rotation reaching 90 shows that the change
        // reached the grid behind the viewer.
        MediaFixture.waitFor(() -> tapped.getDegreesRotated() == 90);
        assertEquals(90, tapped.getDegreesRotated());
    }

    @Test
    public void deleteRemovesTheShownPhotoAndShowsAnother() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> photos.getFooterBar() != null && photos.getFooterBar().findButton(2) != null);
        // Footer button 2 deletes the shown photo.
        photos.getFooterBar().findButton(2).performClick();
        File shown = new File(tapped.getDataPath());
        // The wait ends when the file is gone and the viewer shows some other, non-null path.
        MediaFixture.waitFor(() -> !shown.exists() && shownPath() != null && !shown.getPath().equals(shownPath()));
        assertFalse(shown.exists());
        assertNotEquals(shown.getPath(), shownPath());
        assertNotNull(shownPath());
    }

    @Test
    public void aPhotoDeletedElsewhereLeavesTheViewerOnItsPhoto() throws Exception {
        tapSecondPhoto();
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        // Moves to the first and then to the third photo to record each path; the viewer is left
        // on index 2.
        photos.getMainView().setSelection(0);
        String first = shownPath();
        photos.getMainView().setSelection(2);
        String third = shownPath();

        // the first photo goes from the media store (mounted) while the viewer shows the third
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                "_data=?", new String[] {first});
        // With 3 photos, removing the first moves the third from index 2 to index 1. The viewer
        // must follow it to index 1 and keep showing it.
        MediaFixture.waitFor(() -> photos.getMainView().getSelectedItemPosition() == 1 && third.equals(shownPath()));
        assertEquals(1, photos.getMainView().getSelectedItemPosition());
        assertEquals(third, shownPath());
    }

    @Test
    public void aTappedTimelinePhotoOpensTheViewerOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg");
        MediaFixture.bindService(app);
        // Starts the launcher activity and switches to the Events tab, whose main view is the
        // timeline.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost main = Robolectric.buildActivity(ActivityMainTabHost.class, launch).setup().get();
        main.switchTab("EventsScene", "EventsScene");
        TimelineView days = (TimelineView) ((EventsScene) ((FragmentMainLocalBase) main.tabFragmentReference()).getForegroundScene()).getMainView();
        // The timeline counts as ready once it has exactly one row and that row has a cell at
        // index 3.
        MediaFixture.waitFor(() -> days.getChildCount() == 1 && ((TimelineItemRow) days.getChildAt(0)).getCellView(3) != null);

        ((TimelineItemRow) days.getChildAt(0)).getCellView(2).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!ActivityMainLocalFullscreen.class.getName().equals(open.getComponent().getClassName())) open = shadowOf(main).getNextStartedActivity();
        // With no grid adapter here, the tapped media comes from the intent's key_source_image
        // extra.
        tapped = open.getParcelableExtra("key_source_image");
        viewer = Robolectric.buildActivity(ActivityMainLocalFullscreen.class, open).setup().get();
        Object scene = ((FragmentMainLocalBase) viewer.currentFragment()).getForegroundScene();
        // The timeline opens its own scene type; the cast below relies on it also being a
        // SceneLocalPhotoFullscreen.
        assertTrue(scene instanceof TimelineFullscreenScene);
        photos = (SceneLocalPhotoFullscreen) scene;
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        assertEquals(tapped.getDataPath(), shownPath());
    }

    /** A tap on the middle of a marked photo in the viewer opens its own viewer: the panorama or the 3D macro viewer. */
    private Intent tapTheMiddleOf(String name, String marks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes two 64 by 48 photos: IMG_1 with empty marks and the named one with the given
        // marks, so the viewer has a plain photo besides the marked one.
        MarkedPhoto.write(new File(folder.getRoot(), "DCIM/IMG_1.jpg"), 64, 48, "");
        MarkedPhoto.write(new File(folder.getRoot(), "DCIM/" + name), 64, 48, marks);
        MediaFixture.setUp(app, folder.getRoot());
        // Waits until exactly one media store row has htc_type above 0, then opens the viewer on
        // the named photo out of the 2.
        MediaFixture.waitFor(() -> MediaFixture.count(app, "htc_type > 0") == 1);
        openViewerOn(name, 2);
        MediaFixture.waitFor(() -> tapped.getDataPath().equals(shownPath()));
        View film = photos.getMainView();
        // The film view is laid out by hand, so a tap at 240, 400 lands in its centre.
        film.layout(0, 0, 480, 800); // the screen's size
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        film.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        film.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0));
        // The clock is advanced past the double-tap timeout so the tap counts as a single tap and
        // its action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void aPanoramaPlusPhotoOpensInThePanoramaViewer() throws Exception {
        Intent pano = tapTheMiddleOf("PANO_2.jpg", "PanoPlus=1");
        // The panorama viewer is started by class name, with the tapped photo's URI as its data.
        assertEquals("com.htc.album.addons.panoramaplus.ActivityPanoramaViewer", pano.getComponent().getClassName());
        assertEquals(tapped.getUri(), pano.getData());
    }

    @Test
    public void a3DMacroPhotoOpensIn3DMacroViewer() throws Exception {
        Intent macro = tapTheMiddleOf("MACRO_2.jpg", "Macro3D=1");
        // The 3D macro viewer is started by action. Resolving that action through the package
        // manager must land on Effect3DViewerActivity, which is then built and must show
        // DimensionPlusFragment in its container without finishing.
        assertEquals("com.htc.intent.action.LAUNCH_3DMACRO_ACTIVITY", macro.getAction());
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(macro, 0);
        assertEquals(Effect3DViewerActivity.class.getName(), to.activityInfo.name);
        Effect3DViewerActivity shown = Robolectric.buildActivity(Effect3DViewerActivity.class, macro).setup().get();
        assertFalse(shown.isFinishing());
        assertTrue(shown.getFragmentManager().findFragmentById(com.htc.photoenhancer.R.id.fragment_container) instanceof DimensionPlusFragment);
    }

    @Test
    public void missingStorageShowsTheErrorScene() {
        // With storage removed, opening a folder must bring up SceneLocalError as the foreground
        // scene.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER").setClass(RuntimeEnvironment.getApplication(), ActivityMainLocal.class);
        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, intent).setup().get();
        assertTrue(activity.getForegroundScene() instanceof SceneLocalError);
    }
}
