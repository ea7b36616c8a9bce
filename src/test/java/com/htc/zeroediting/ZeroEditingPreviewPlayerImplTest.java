/*
 * Drives the embedded preview player under Robolectric. player() gets it from the factory over
 * fixture photos and playable theme music, and records each listener callback as a string in
 * events. waitFor then steps the main-thread clock until the wanted string appears. The tests
 * check refusal without a project, loading and previewing a collection, and, through the editor's
 * private semaphore read by reflection, that preview and export each give back exactly one permit.
 */
package com.htc.zeroediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Bundle;

import com.android.media.videoeditor.VideoEditorImpl;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroEditingPreviewPlayerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A copy-on-write list, because engine threads add to it while the test thread runs contains
     * and toString on it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    private void waitFor(String event) throws InterruptedException {
        // At most 600 steps of about 50 ms each, so roughly 30 s, before the assertion fails and
        // prints the events heard so far.
        for (int i = 0; i < 600 && !events.contains(event); i++) {
            // the engine's retries wait on the clock
            ZoeFixture.step();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void embeddedPlayerLoadsACollectionThenPlaysAndStopsItsPreview() throws Exception {
        ZeroEditingPreviewPlayerInterfaceV2 player = player();
        // the collection as the gallery hands it over
        Bundle request = collectionRequest("collection-2");
        // The name goes into the collection bundle that the request already holds, not into the
        // request itself; the title assertion below relies on it.
        request.getBundle("key_bundle_collection").putString("bkey_collection_name", "Picnic");
        request.putInt("key_texture_width", 640);
        request.putInt("key_texture_height", 360);
        // without a project the preview is refused (error 4: no project)
        assertEquals(-1, player.startPreview(new SurfaceTexture(0), 0, new Bundle()));
        // The list must hold exactly this one entry, so no load or start callback may fire for the
        // refused preview.
        assertEquals("[error 4]", events.toString());

        // The project is read only after the load event, since load returns before its work is
        // done.
        assertEquals(0, player.load(request));
        waitFor("load");
        assertEquals("Picnic", ((VideoEditorProject) player.getVideoProject()).getTitle());
        // the engine takes the project's play list for the preview
        assertEquals(0, player.startPreview(new SurfaceTexture(0), 0, new Bundle()));
        waitFor("start");
        assertEquals(0, player.stopPreview());
        player.deInit();
    }

    /** The embedded player, set up over two photos and the themes' music, its events recorded. */
    private ZeroEditingPreviewPlayerInterfaceV2 player() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        // The factory's result is cast to the V2 interface, so the test needs getPreviewPlayer to
        // return that type.
        ZeroEditingPreviewPlayerInterfaceV2 player = (ZeroEditingPreviewPlayerInterfaceV2) new ZeroEditingPreviewPlayerFactoryImpl().getPreviewPlayer(app);
        player.init(app);
        // Only load, error, start and stop are recorded, in the exact form that waitFor and the
        // toString check compare.
        player.setListener(new ZeroEditingPreviewPlayerListener() {
            public void onLoad() { events.add("load"); }
            public void onSetAspectRatio(int ratio) { }
            public void onError(int errorCode) { events.add("error " + errorCode); }
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onDurationFinished() { }
            public int onCallback(int type, Bundle args) { return 0; }
        });
        return player;
    }

    /** A load request for the photos as a collection, with the first theme. */
    private static Bundle collectionRequest(String collectionId) {
        // The selection and its argument sit in their own bundle under the collection, and they
        // select rows from the media provider that ZoeFixture.photos set up.
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", collectionId);
        collection.putBundle("bkey_collection_where_params", where);
        Bundle request = new Bundle();
        request.putBundle("key_bundle_collection", collection);
        // Every supported theme has a decodable track once themeMusicIsPlayable has run, and the
        // first one is used here.
        request.putString("theme_id", ZeroTheme.getSupportZeroTheme()[0]);
        request.putParcelable(ZeroEditingApi.KEY_LOAD_MEDIA_PROVIDER_URI, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        return request;
    }

    /** The embedded player with a collection of two photos loaded. */
    private ZeroEditingPreviewPlayerInterfaceV2 loadedPlayer(String collectionId) throws Exception {
        ZeroEditingPreviewPlayerInterfaceV2 player = player();
        assertEquals(0, player.load(collectionRequest(collectionId)));
        waitFor("load");
        return player;
    }

    /** The permits of the editor's semaphore, which a playing preview or an export holds. */
    private static Semaphore permits(ZeroEditingPreviewPlayerInterfaceV2 player) throws Exception {
        // Reads VideoEditorImpl's private mLock from the editor behind the loaded project, which
        // must be a VideoEditorProject for the cast to hold.
        Field lock = VideoEditorImpl.class.getDeclaredField("mLock");
        lock.setAccessible(true);
        return (Semaphore) lock.get(((VideoEditorProject) player.getVideoProject()).getVideoEditor());
    }

    /** Pausing, resuming and stopping a preview gives back the permit taken at its start once. */
    @Test
    public void aPausedAndResumedPreviewLeavesOnePermitWhenStopped() throws Exception {
        ZeroEditingPreviewPlayerInterfaceV2 player = loadedPlayer("collection-3");
        assertEquals(0, player.startPreview(new SurfaceTexture(0), 0, new Bundle()));
        waitFor("start");
        // Pausing twice with a resume between shows that neither pause nor resume takes or returns
        // a permit of its own.
        assertEquals(0, player.pausePreview(false));
        assertEquals(0, player.resumePreview(null, 0));
        assertEquals(0, player.pausePreview(false));
        assertEquals(0, player.stopPreview());
        assertEquals(1, permits(player).availablePermits());
        player.deInit();
    }

    /** An export holds the permit until its stop, which gives it back once. */
    @Test
    public void anExportHoldsThePermitUntilItsStop() throws Exception {
        ZeroEditingPreviewPlayerInterfaceV2 player = loadedPlayer("collection-4");
        VideoEditorProject project = (VideoEditorProject) player.getVideoProject();
        // The permit is checked right after this call, so it must already be held when
        // startPreviewExport returns.
        project.startPreviewExport(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "out.mp4").getPath(), 0, 8000000, null);
        assertEquals(0, permits(player).availablePermits());
        // stopPreview also ends an export, and the one permit it releases leaves a single permit
        // available.
        project.stopPreview();
        assertEquals(1, permits(player).availablePermits());
        player.deInit();
    }
}
