/*
 * Checks two storage rules of the cache layer. First, the cache manager broadcasts a
 * thumbnail-delete request once a folder's thumbnail count reaches its limit. Second, free-space
 * checks judge each call by the size passed to it. The first test drives the manager's
 * asynchronous add and polls the application's recorded broadcasts, because the request is sent
 * off the test thread.
 */
package com.htc.sunny2.frameworks.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheClientMgrTest {

    /**
     * Keeps only recorded broadcasts whose action is the delete-thumbs action, so anything else
     * the app broadcasts does not count as a request.
     */
    private static List<Intent> deleteRequests(Application app) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CacheClientMgr.ACTION_DELETE_THUMBS.equals(i.getAction())) found.add(i);
        }
        return found;
    }

    @Test
    public void aFullCacheSetAsksTheMediaCacheServiceToDeleteItsOldestThumbnails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder id 117, passed to every add below, is expected back as the request's folders
        // extra.
        File folder = new File(app.getCacheDir(), "117");
        folder.mkdirs();
        File thumb = new File(folder, "a.jpg");
        thumb.createNewFile();
        CacheClientMgr mgr = new CacheClientMgr();
        for (int i = 0; i < CacheClientMgr.MAX_THUMB_COUNT - 1; i++) {
            mgr.asynAddCache("/sdcard/a.jpg", thumb.getPath(), 117, 10, app);
        }
        // Waits up to 100 × 20 ms = 2 s for a request that must not come, so a late asynchronous
        // broadcast still fails the next assertion.
        for (int i = 0; i < 100 && deleteRequests(app).isEmpty(); i++) Thread.sleep(20);
        assertEquals("one below the limit", 0, deleteRequests(app).size());

        // This add brings the count to MAX_THUMB_COUNT.
        mgr.asynAddCache("/sdcard/a.jpg", thumb.getPath(), 117, 10, app);
        // Allows up to 500 × 20 ms = 10 s for the request to appear.
        for (int i = 0; i < 500 && deleteRequests(app).isEmpty(); i++) Thread.sleep(20);
        List<Intent> requests = deleteRequests(app);
        assertEquals(1, requests.size());
        assertEquals("117", requests.get(0).getStringExtra("folders"));
        assertEquals(CacheClientMgr.MAX_DEL_THUMB_COUNT, requests.get(0).getIntExtra("max", 0));
    }

    @Test
    public void eachStorageCheckUsesItsOwnSize() {
        // 1000 free blocks of 4096 bytes: room for 1 MiB spare, not for 1 MiB plus 8 MiB
        // the manager keeps the external root of the first test that loaded it
        ShadowStatFs.registerStats(DeviceStorageManager.getExternalStoragePath(), 100000, 1000, 1000);
        assertFalse(DeviceStorageManager.checkStorageFullWithSize(0));
        // 8 << 20 is 8,388,608 bytes, more than the 4,096,000 free bytes registered above.
        assertTrue(DeviceStorageManager.checkStorageFullWithSize(8 << 20));
        assertTrue(DeviceStorageManager.checkStorageFullWithPathAndSize(null, 8 << 20, 1 << 20));
        // Size 0 still reports room after the larger checks, so no size is carried over from an
        // earlier call.
        assertFalse(DeviceStorageManager.checkStorageFullWithSize(0));
    }
}
