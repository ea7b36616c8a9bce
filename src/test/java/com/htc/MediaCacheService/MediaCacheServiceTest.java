/*
 * Tests the thumbnail cache service through broadcasts and service starts. Each broadcast goes to
 * the receiver from the manifest, which starts MediaCacheService with an intent that these tests
 * check. One test builds that service and checks that a delete request removes only the oldest
 * thumbnails. The other two check how the pause and car-mode actions are turned into service
 * intents.
 */
package com.htc.MediaCacheService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.opensense2.album.cache.CacheInfoUtil;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheServiceTest {
    private static final String ACTION_DELETE = "com.htc.mediacacheservice.ACTION_DELETE_THUMBS";

    /** Delivers the broadcasts sent (to the manifest's receiver) and returns the service start it made. */
    private static Intent startedService() {
        // Running the main looper delivers the pending broadcasts, so the receiver's startService
        // has already happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static Intent broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return startedService();
    }

    private static File[] thumbsIn(File folder) throws Exception {
        folder.mkdirs();
        // Five files, whose last-modified times grow with the index, so thumb0 is the oldest and
        // thumb4 the newest.
        File[] files = new File[5];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(folder, "thumb" + i);
            assertTrue(files[i].createNewFile() || files[i].exists());
            files[i].setLastModified(1_000_000L * (i + 1));
        }
        return files;
    }

    @Test
    public void deleteRequestRemovesTheOldestThumbnails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheStorage.initInternalStoragePath(app);
        File[] thumbs = thumbsIn(new File(CacheStorage.GetCachThumbnailPath(CacheStorage.INTERNAL), "00"));

        // Asks for 2 deletions in sub-folder "00", so thumb0 and thumb1 should go.
        CacheInfoUtil.sendDeleteIntent(app, CacheStorage.INTERNAL, "thumb", ACTION_DELETE, 2, new String[] {"00"}, 777);
        Intent start = startedService();
        assertEquals(MediaCacheService.class.getName(), start.getComponent().getClassName());
        assertEquals(ACTION_DELETE, start.getAction());

        ServiceController<MediaCacheService> service = Robolectric.buildService(MediaCacheService.class, start).create();
        service.startCommand(0, 1);
        // Deleting runs apart from this thread, so the test polls for up to 500 × 20 ms, about 10
        // s.
        for (int i = 0; i < 500 && (thumbs[0].exists() || thumbs[1].exists()); i++) Thread.sleep(20);
        assertTrue(!thumbs[0].exists() && !thumbs[1].exists());
        assertTrue(thumbs[2].exists() && thumbs[3].exists() && thumbs[4].exists());
        service.destroy();
    }

    @Test
    public void pauseIsHandedOnWithOnlyItsAction() {
        Intent start = broadcast(new Intent("com.htc.mediacacheservice.ACTION_PAUSE_GENTHUMBNAILS").putExtra("msgid", 5));
        assertEquals("com.htc.mediacacheservice.ACTION_PAUSE_GENTHUMBNAILS", start.getAction());
        // The action is also copied into an "action" extra.
        assertEquals("com.htc.mediacacheservice.ACTION_PAUSE_GENTHUMBNAILS", start.getStringExtra("action"));
        // The msgid extra is not passed on for a pause.
        assertTrue(!start.hasExtra("msgid"));
    }

    @Test
    public void carModeDeleteReachesTheServiceAsAPlainDelete() {
        // Car-mode delete arrives under its own action and reaches the service as the ordinary
        // delete action, with its msgid kept.
        Intent start = broadcast(new Intent("com.htc.MediaCacheService.ACTION_DELETE_CARMODETHUMBS").putExtra("msgid", 9));
        assertEquals(ACTION_DELETE, start.getAction());
        assertEquals(9, start.getIntExtra("msgid", 0));
    }
}
