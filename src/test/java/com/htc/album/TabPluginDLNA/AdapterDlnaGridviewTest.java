/*
 * Tests the DLNA grid adapter on its own, with a bare activity as its context. browse() shares a
 * temporary Camera folder of numbered empty photos, points the adapter at one directory of it and
 * starts loading. The tests then poll until either the adapter's items or its error message
 * arrive. One test walks the paging of a large directory; the other browses a directory that does
 * not exist.
 */
package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.htcdlnamiddlelayer.DLNAService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdapterDlnaGridviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DLNAService.unregisterServer("uuid:nas");
    }

    /**
     * Photo names are zero-padded to three digits, p000.jpg to p249.jpg for 250. The handler and
     * the bundle are given to the adapter before onLoadData and bindDLNAService are called.
     */
    private AdapterDlnaGridview browse(String directory, int photos, Handler scene) throws Exception {
        File camera = folder.newFolder("share", "Camera");
        for (int i = 0; i < photos; i++) new File(camera, String.format("p%03d.jpg", i)).createNewFile();
        DLNAHost.withServer("uuid:nas", "NAS", camera.getParentFile());
        Bundle bundle = new Bundle();
        bundle.putString("server_id", "uuid:nas");
        // The directory path goes in as a flat list of strings, with the browsed directory's name
        // in two places. The raw cast lets this String list pass where a parcelable list is
        // declared.
        bundle.putParcelableArrayList("directory_info", (ArrayList) new ArrayList<Object>(Arrays.asList("1", "0", "NAS", "", "1", directory, directory, "0", "0")));
        AdapterDlnaGridview adapter = new AdapterDlnaGridview(Robolectric.buildActivity(Activity.class).setup().get());
        adapter.setHandler(scene);
        adapter.setDataBundle(bundle);
        adapter.onLoadData();
        adapter.bindDLNAService();
        return adapter;
    }

    /**
     * Polls up to 500 times 20 ms, idling the main looper each time, then asserts, so a condition
     * still false after about 10 seconds fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void aDirectoryIsShownAPageAtATimeWithPageCells() throws Exception {
        final AdapterDlnaGridview adapter = browse("Camera", 250, null);
        waitFor(() -> adapter.getCount() > 0);
        // 199 photos, then the cell that loads the next page
        assertEquals(200, adapter.getCount());
        assertEquals("p000.jpg", ((DLNAMediumInfo) adapter.getItem(0)).mName);
        assertEquals(1, ((DLNAPageInfo) adapter.getItem(199)).getDirection());

        adapter.browseNextPage();
        // The first item turning into a page cell shows that the next page has replaced the first.
        waitFor(() -> adapter.getItem(0) instanceof DLNAPageInfo);
        // the cell back to the previous page, then the last 51 photos
        assertEquals(-1, ((DLNAPageInfo) adapter.getItem(0)).getDirection());
        // The second page holds the back cell plus photos 199 to 249, that is 1 + 51 = 52 items.
        // The first photo after the cell has index 199.
        assertEquals(52, adapter.getCount());
        assertEquals(199, ((DLNAMediumInfo) adapter.getItem(1)).mIndexID);
    }

    @Test
    public void aDirectoryThatCannotBeBrowsedTellsTheSceneOfTheError() throws Exception {
        final ArrayList<Integer> told = new ArrayList<Integer>();
        Handler scene = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records the what code of each message delivered on the main looper.
                told.add(msg.what);
            }
        };
        AdapterDlnaGridview adapter = browse("Gone", 1, scene);
        waitFor(() -> !told.isEmpty());
        // The scene receives exactly one message, 10087, and the adapter stays empty.
        assertEquals(Arrays.asList(10087), told);
        assertEquals(0, adapter.getCount());
    }
}
