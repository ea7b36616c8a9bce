/*
 * Starts the photo DMC activity directly with the extras sent for a media server's photo on a
 * renderer, and waits until its scene's title shows that photo. It then checks that back reopens
 * the server's directory in the browser and finishes the activity. The server shares a temporary
 * folder with two files at its root, and its registration is removed after the test.
 */
package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.htc.htcdlnamiddlelayer.DLNAService;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServerDMCActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DLNAService.unregisterServer("uuid:nas");
    }

    /** A server's photo played on a TV: the DMC scene shows the directory from that photo; back opens the directory in the browser. */
    @Test
    public void playsTheServersPhotoAndGoesBackToItsDirectory() throws Exception {
        File share = folder.newFolder("share");
        new File(share, "a.jpg").createNewFile();
        new File(share, "b.jpg").createNewFile();
        DLNAHost.withServer("uuid:nas", "Home NAS", share);
        DLNAServiceDirectory path = new DLNAServiceDirectory();
        // Only the root container is on the directory stack, matching the container extra.
        path.push(new DLNADirectoryInfo(DLNAService.ROOT_CONTAINER, "Home NAS", "", 1));
        // The explicit class name lets the intent reach the activity without resolution.
        // content_id b.jpg is the photo whose name the title must show.
        Intent intent = new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .setClassName("com.htc.album", MediaServerDMCActivity.class.getName())
                .putExtra("from_gallery", true).putExtra("Render", "uuid:tv")
                .putExtra("server_id", "uuid:nas").putExtra("server_name", "Home NAS")
                .putExtra("container", DLNAService.ROOT_CONTAINER)
                .putParcelableArrayListExtra("directory_info", path.exportDirectories())
                .putExtra("content_id", "b.jpg");
        MediaServerDMCActivity activity = Robolectric.buildActivity(MediaServerDMCActivity.class, intent).setup().get();
        // The foreground scene belongs to the activity's current fragment.
        MediaServerDMCFragment fragment = (MediaServerDMCFragment) activity.currentFragment();
        assertTrue(fragment.getForegroundScene() instanceof MediaServerDMCScene);
        // Polls, at most about 10 seconds, until the scene's title reads b.jpg.
        for (int i = 0; i < 500 && !"b.jpg".equals(((MediaServerDMCScene) fragment.getForegroundScene()).onUpdateActionBarTitle()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("b.jpg", ((MediaServerDMCScene) fragment.getForegroundScene()).onUpdateActionBarTitle());

        // onBackPressedOverride returns true when the fragment has handled back itself.
        assertTrue(fragment.onBackPressedOverride());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.album.action.DLNA_BROWSE_DMS", back.getAction());
        assertEquals("uuid:nas", back.getBundleExtra("browse_info").getString("server_id"));
        // The directory list is exported again for the comparison. ArrayList equality compares
        // element by element, so the browser gets the same path the activity was given.
        assertEquals(path.exportDirectories(), back.getBundleExtra("browse_info").getParcelableArrayList("directory_info"));
        assertTrue(activity.isFinishing());
    }
}
