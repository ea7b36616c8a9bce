package com.htc.mediamanager.providers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.MediaFixture;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media manager's scan of videos: an MP4 that carries a Zoe block is a Zoe. */
@RunWith(RobolectricTestRunner.class)
public class ZoeVideoScanTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An MP4 of an ftyp and an empty mdat box, then, when a type is given, a data block of that type. */
    private static void mp4(File file, String blockType) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8);
            out.writeBytes("mdat");
            if (blockType != null) {
                out.writeBytes(blockType);
                out.writeInt(3);
                out.write(new byte[] {1, 2, 3});
            }
        }
    }

    private static int htcType(Application app, String name) {
        try (Cursor c = app.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"htc_type"},
                "_display_name=?", new String[] {name}, null)) {
            assertTrue(name, c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void scanMarksAnMp4WithOneZjpgBlockAsAZoeAndAPlainMp4AsNone() throws Exception {
        mp4(new File(folder.getRoot(), "DCIM/ZOE.mp4"), "ZJPG");
        mp4(new File(folder.getRoot(), "DCIM/PLAIN.mp4"), null);
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot());
        MediaFixture.waitFor(() -> MediaFixture.count(app, null) == 2);
        // a Zoe (0x1) of one ZJPG block (0x10)
        assertEquals(0x1 | 0x10, htcType(app, "ZOE.mp4"));
        assertEquals(0, htcType(app, "PLAIN.mp4"));
    }
}
