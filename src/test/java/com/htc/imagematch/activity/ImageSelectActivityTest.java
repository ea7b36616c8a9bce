/*
 * Robolectric tests of the visual-search selection screen when it is launched by its search
 * action, covering two cases: a launch with no entry photo, where a background feature scan of the
 * media library runs first, and a Back press while that scan is still queued. The first test
 * builds a one-photo library through MediaFixture and adds a stale feature row, then polls the
 * main looper until a toast appears. It then checks the toast, the finishing state and the rows
 * the scan left behind.
 */
package com.htc.imagematch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.htc.imagematch.database.FeatureDBContract;
import com.htc.mediamanager.MediaFixture;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the state column of the first feature row whose path matches, or null when no row
     * matches; try-with-resources closes the cursor on either branch.
     */
    private static String state(Application app, String path) {
        try (Cursor c = app.getContentResolver().query(FeatureDBContract.CONTENT_URI, new String[] {"state"},
                "path = ?", new String[] {path}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void searchWithoutAnEntryPhotoSaysSoAndClosesAfterTheFeatureScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(folder.getRoot(), "DCIM");
        dcim.mkdirs();
        File photo = new File(dcim, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 16x11 PNG is enough for the scan to find and index a file under DCIM.
            Bitmap.createBitmap(16, 11, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaFixture.setUp(app, folder.getRoot());
        // The fixture indexes files asynchronously, so this waits up to 200 x 50 ms (10 s) for at
        // least one media row before the screen starts; on timeout the test goes on and the later
        // asserts fail.
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < 1; i++) {
            Thread.sleep(50);
        }
        // A feature whose photo is no longer in the library.
        ContentValues gone = new ContentValues();
        // Id 9999 and path /gone.png match nothing the fixture library holds, so the scan can only
        // see this row as vanished.
        gone.put("image_id", 9999);
        gone.put("path", "/gone.png");
        gone.put("ixdadex_tag", new byte[] {1});
        gone.put("state", "NEW");
        app.getContentResolver().insert(FeatureDBContract.CONTENT_URI, gone);

        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH")).setup().get();
        // The local feature scan runs in the background first; the entry photo is read after it.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // Each pass runs the work posted to the main thread, such as the scan's completion,
            // then sleeps so the background work can progress; the loop stops at the first toast
            // or after about 10 s.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // The intent carries no data URI, so there is no entry photo to read once the scan ends.
        assertEquals("This format is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The scan indexed the new photo and marked the vanished one's feature deleted.
        assertEquals("NEW", state(app, photo.getAbsolutePath()));
        assertEquals("DELETE", state(app, "/gone.png"));
    }

    @Test
    public void backDuringTheFeatureScanLeavesTheSearch() {
        // The scan is still running: its task is queued but not run yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH")).setup().get();
        // Back must finish the screen even though the scan task never runs, because the executor
        // override above drops every task.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
