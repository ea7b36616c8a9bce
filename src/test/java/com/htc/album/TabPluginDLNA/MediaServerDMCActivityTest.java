package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServerDMCActivityTest {

    /** A server's photo played on a TV: the DMC scene shows; back opens the server's directory in the browser. */
    @Test
    public void playsTheServersPhotoAndGoesBackToItsDirectory() {
        DLNAServiceDirectory path = new DLNAServiceDirectory();
        path.push(new DLNADirectoryInfo("0", "Home NAS", "", 1));
        Intent intent = new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .setClassName("com.htc.album", MediaServerDMCActivity.class.getName())
                .putExtra("from_gallery", true).putExtra("Render", "uuid:tv")
                .putExtra("server_id", "uuid:nas").putExtra("server_name", "Home NAS")
                .putExtra("container", "0").putExtra("content_id", "a.jpg")
                .putParcelableArrayListExtra("directory_info", path.exportDirectories());
        MediaServerDMCActivity activity = Robolectric.buildActivity(MediaServerDMCActivity.class, intent).setup().get();
        MediaServerDMCFragment fragment = (MediaServerDMCFragment) activity.currentFragment();
        assertTrue(fragment.getForegroundScene() instanceof MediaServerDMCScene);

        assertTrue(fragment.onBackPressedOverride());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.album.action.DLNA_BROWSE_DMS", back.getAction());
        assertEquals("uuid:nas", back.getBundleExtra("browse_info").getString("server_id"));
        assertEquals(path.exportDirectories(), back.getBundleExtra("browse_info").getParcelableArrayList("directory_info"));
        assertTrue(activity.isFinishing());
    }
}
