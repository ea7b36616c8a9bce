/*
 * Drives the DLNA media list end to end under Robolectric. A temporary folder is shared as a media
 * server through DLNAHost, and the list activity is started with a browse intent for the server's
 * Camera directory. The tests then follow the grid's items into the full-screen viewer and on to a
 * renderer. Robolectric does not start activities itself, so each intent an activity starts is
 * taken from its shadow and built by hand. Browsing runs off the main thread, so every check first
 * polls while idling the main looper.
 */
package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.htc.htcdlnamiddlelayer.DLNAService;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainMediaListTest {
    /**
     * A new temporary folder per test holds the files the server shares.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server and renderer are registered through static calls on DLNAService, so both ids are
     * removed after each test to keep one test's network from showing in the next.
     */
    @After
    public void tearDown() {
        DLNAService.unregisterServer("uuid:nas");
        DLNAService.unregisterRenderer("uuid:tv");
    }

    /**
     * Depth-first, pre-order search of the view tree: a view is checked before its children, the
     * first view of the given type is returned, and null means none matched.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the adapter holds count items (the browse runs on its own thread). */
    private static void waitForItems(android.widget.Adapter adapter, int count) throws InterruptedException {
        // Polls at most 500 times 20 ms, about 10 seconds, and never fails by itself, so the
        // caller's assertions report a timeout. Idling the main looper delivers what the browse
        // thread posts.
        for (int i = 0; i < 500 && adapter.getCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The media list, started with the intent the browser sends for the server's Camera directory. */
    private ActivityMainMediaList openCamera() throws Exception {
        // The share holds a Camera folder with two empty files, a.jpg and b.jpg, which the grid
        // test expects by name.
        File share = folder.newFolder("share");
        new File(share, "Camera").mkdir();
        new File(share, "Camera/a.jpg").createNewFile();
        new File(share, "Camera/b.jpg").createNewFile();
        DLNAHost.withServer("uuid:nas", "Home NAS", share);
        // The directory stack runs from the server's root container down to Camera, at levels 1
        // and 2, and is sent exported as the directory_info list.
        DLNAServiceDirectory path = new DLNAServiceDirectory();
        path.push(new DLNADirectoryInfo(DLNAService.ROOT_CONTAINER, "Home NAS", "", 1));
        path.push(new DLNADirectoryInfo("Camera", "Camera", DLNAService.ROOT_CONTAINER, 2));
        Bundle browse = new Bundle();
        browse.putString("server_id", "uuid:nas");
        browse.putString("server_name", "Home NAS");
        browse.putParcelableArrayList("directory_info", path.exportDirectories());
        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_DMS").putExtra("browse_info", browse);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ActivityMainMediaList.class, intent).setup().get();
    }

    @Test
    public void theServersDirectoryShowsItsPhotosInTheGrid() throws Exception {
        GridView2D grid = find(openCamera().getWindow().getDecorView(), GridView2D.class);
        // The grid must already have its adapter before any items arrive.
        assertNotNull(grid.getSourceAdapter());
        waitForItems(grid.getSourceAdapter(), 2);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getSourceAdapter().getCount(); i++) {
            names.add(((DLNAMediumInfo) grid.getSourceAdapter().getItem(i)).getDisplayName());
        }
        // Sorting keeps the check independent of the order in which the server lists its files.
        java.util.Collections.sort(names);
        assertEquals("[a.jpg, b.jpg]", names.toString());
    }

    /**
     * Set by tapSecondPhoto and read by the tests afterwards; JUnit makes a new instance per test,
     * so they never carry over between tests.
     */
    private String mTappedId;
    private org.robolectric.shadows.ShadowActivity.IntentForResult mOpen;

    /** The server's 2nd photo, tapped in the grid: full screen shows it. */
    private ActivityMainDLNAFullscreen tapSecondPhoto(ActivityMainMediaList list) throws Exception {
        GridView2D grid = find(list.getWindow().getDecorView(), GridView2D.class);
        waitForItems(grid.getSourceAdapter(), 2);
        // The id is read before the click so the tests can compare it with what full screen and
        // the renderer receive.
        mTappedId = ((DLNAMediumInfo) grid.getSourceAdapter().getItem(1)).mID;
        // Position 1 and id 1 pick the second item; the view argument is null.
        grid.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The list starts full screen for a result with request code 5037, so the shadow holds the
        // intent together with that code.
        mOpen = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(5037, mOpen.requestCode);
        assertEquals(ActivityMainDLNAFullscreen.class.getName(), mOpen.intent.getComponent().getClassName());
        ActivityMainDLNAFullscreen full = Robolectric.buildActivity(ActivityMainDLNAFullscreen.class, mOpen.intent).setup().get();
        com.htc.sunny2.fullfilmview.FullFilmView film = find(full.getWindow().getDecorView(), com.htc.sunny2.fullfilmview.FullFilmView.class);
        assertNotNull(film);
        // Waits, at most about 10 seconds, until the film strip has moved to position 1, the
        // tapped photo.
        for (int i = 0; i < 500 && film.getSelectedItemPosition() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, film.getSelectedItemPosition());
        return full;
    }

    /** A photo tapped in the grid opens full screen on that photo; back tells the grid it was viewed last. */
    @Test
    public void aTappedPhotoOpensFullScreen() throws Exception {
        ActivityMainMediaList list = openCamera();
        ActivityMainDLNAFullscreen full = tapSecondPhoto(list);
        // The browse bundle sent to full screen names the tapped item's id as its DLNA_CONTENT.
        assertEquals(mTappedId, mOpen.intent.getBundleExtra("browse_info").getString("DLNA_CONTENT"));
        Intent open = mOpen.intent;

        // Back: the grid hears which photo was viewed last.
        full.onBackPressed();
        assertEquals(true, full.isFinishing());
        // receiveResult hands full screen's result intent to the list's onActivityResult for the
        // original intent. The list records the viewed index 1 in its own intent; the default of
        // -1 makes an absent extra fail.
        shadowOf(list).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(full).getResultIntent());
        assertEquals(1, list.getIntent().getIntExtra("last_viewed_photo_index", -1));
    }

    /** Media output on a server's photo plays it on the TV that runs now. */
    @Test
    public void mediaOutputPlaysTheShownPhotoOnTheRunningTv() throws Exception {
        ActivityMainDLNAFullscreen full = tapSecondPhoto(openCamera());
        // The renderer is registered only once full screen is already open.
        DLNAService.Renderer tv = DLNAHost.withRenderer("uuid:tv");
        // clickMenuItem returns true when the activity handles item 78. The handler starts an
        // implicit intent, which must resolve to MediaServerDMCActivity.
        assertTrue(shadowOf(full).clickMenuItem(78));
        Intent dmc = shadowOf(full).getNextStartedActivity();
        assertEquals(MediaServerDMCActivity.class.getName(), full.getPackageManager().resolveActivity(dmc, 0).activityInfo.name);
        Robolectric.buildActivity(MediaServerDMCActivity.class, dmc).setup();
        // Polls until the renderer's playing field holds the tapped item's id.
        for (int i = 0; i < 500 && !mTappedId.equals(tv.playing); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(mTappedId, tv.playing);
    }
}
