/*
 * Runs a whole export with no editing screen. The export activity receives a collection, a target
 * path and a messenger, and sends its requests as service intents. Robolectric only records
 * started services, so the test hands each intent to a real ApiService instance. A posted
 * notification marks that the export has begun. The test then pauses the export with the camera
 * broadcast, checks it stays pending at zero progress, resumes it, and steps the clock until it
 * finishes and leaves a non-empty file.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoeFixture.SurfaceInputCodec.class)
public class ExportFromZoeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsTheCollectionWithNoScreenAndShowsTheExport() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        // The messenger posts to the main looper, which the test drives itself.
        Messenger caller = new Messenger(new Handler(Looper.getMainLooper()));
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        // The collection name, Hike, matches the target file's name.
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-3");
        collection.putString("bkey_collection_name", "Hike");
        collection.putBundle("bkey_collection_where_params", where);
        Bundle export = new Bundle();
        export.putBundle("key_bundle_collection", collection);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ExportFromZoe.class)
                .putExtra("export_bundle", export)
                .putExtra("file_path", new File(folder.getRoot(), "Hike.mp4").getPath())
                .putExtra("export_messenger", caller);
        Application app = RuntimeEnvironment.getApplication();
        // the device's free space where exports go
        ShadowStatFs.registerStats(FileUtils.getExportStorage(), 1 << 20, 1 << 19, 1 << 19);
        ActivityController<ExportFromZoe> screen = Robolectric.buildActivity(ExportFromZoe.class, request).setup();
        // the host hands the requests the screen sends to the service
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String exportTo = null;
        // Up to 600 rounds of 50 ms. Start ids begin at 1 and rise with each delivered intent, and
        // the loop stops once any notification is posted.
        for (int i = 0, id = 1; i < 600 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued service start, since one idle of the main looper may send
            // several.
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; id++) {
                // Only the load-by-SQL request names the output file, which is kept for the
                // assertions.
                if (sent.getIntExtra(ZeroEditingApi.PARAM_OP, -1) == ZeroEditingApi.OP_VIDEO_EDITOR_LOAD_BY_SQL) {
                    exportTo = sent.getStringExtra(ZeroEditingApi.PARAM_FILENAME);
                }
                service.withIntent(sent).startCommand(0, id);
            }
            Thread.sleep(50);
        }
        // the service was asked to export the collection into the file, and shows the export
        assertEquals(request.getStringExtra("file_path"), exportTo);
        assertEquals(1, shadowOf(notifications).size());
        // the camera takes the codecs: the export waits until the camera hands them back
        app.sendBroadcast(new Intent(ZeroEditingApi.PARAM_REQUEST_FROM_CAMERA_TO_PAUSE_EXPORT).putExtra("requested_from", "com.android.camera"));
        // After 100 steps the export is still pending, so the pause held.
        serve(app, service, 100);
        assertTrue(ApiService.isZeroMovieExportPending());
        // Progress is read from the extras of the single posted notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        app.sendBroadcast(new Intent(ZeroEditingApi.PARAM_REQUEST_FROM_CAMERA_TO_RESUME_EXPORT).putExtra("requested_from", "com.android.camera"));
        // the export runs to its end (the engine's retries wait on the clock) and leaves the video
        serve(app, service, 1200);
        // Up to 1200 steps are allowed; by then the export must no longer be pending.
        assertFalse(ApiService.isZeroMovieExportPending());
        assertTrue(new File(exportTo).length() > 0);
        ZoeFixture.close(screen);
    }

    /** Runs the main thread on the advancing clock for up to rounds steps while the export is pending, handing the service its requests. */
    private static void serve(Application app, ServiceController<ApiService> service, int rounds) throws InterruptedException {
        // Ends early once the export is no longer pending. Start ids are 100 + i, shared by the
        // intents delivered in one round.
        for (int i = 0; i < rounds && ApiService.isZeroMovieExportPending(); i++) {
            ZoeFixture.step();
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(sent).startCommand(0, 100 + i);
            }
        }
    }
}
