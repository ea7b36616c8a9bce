package com.htc.mediamanager.providers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.lib1.mediamanager.MediaManagerStore;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media manager's provider as apps reach it: content://mediamanager through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File dcim = folder.newFolder("DCIM");
        for (String name : new String[] {"IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dcim, name))) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        System.setProperty("media", folder.getRoot().getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(MediaManagerProvider.class, "mediamanager");
        mResolver = mApp.getContentResolver();
        // The provider asks its scan service for a first pass, as on a phone.
        Intent scan = shadowOf(mApp).getNextStartedService();
        assertNotNull(scan);
        Robolectric.buildService(MMPScanService.class, scan).create().startCommand(0, 1);
        waitForRows(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, 3);
    }

    private int count(Uri uri, String where) {
        try (Cursor c = mResolver.query(uri, new String[] {"_id"}, where, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    private void waitForRows(Uri uri, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && count(uri, null) < rows; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void mirrorsTheMediaStoreAndAnswersItsCommands() {
        assertEquals(2, count(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, null));
        assertEquals(1, count(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, null));
        Bundle version = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_GET_VERSION", null, null);
        assertEquals(1.6f, version.getFloat("MMP_CALL_COMMAND_GET_VERSION"), 0f);
        Bundle dbVersion = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_GET_MMPDB_VERSION", null, null);
        assertEquals(MediaManagerProviderImpl.DATABASE_VERSION, dbVersion.getInt("MMP_CALL_COMMAND_GET_MMPDB_VERSION"));
    }

    @Test
    public void ownColumnsStayHereAndMediaStoreColumnsGoOn() {
        ContentValues v = new ContentValues();
        v.put("favorite", 1);
        v.put("title", "renamed");
        assertEquals(1, mResolver.update(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, v, "_display_name=?", new String[] {"IMG_1.jpg"}));
        assertEquals(1, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "favorite=1"));
        assertEquals(1, count(Uri.parse("content://media/external/file"), "title='renamed'"));
    }

    @Test
    public void cloneSourcesCopiesTheSourcesMarks() {
        ContentValues v = new ContentValues();
        v.put("favorite", 1);
        v.put("c_album", "album-1");
        mResolver.update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, v, "_display_name=?", new String[] {"IMG_1.jpg"});
        long source = id("IMG_1.jpg");
        long target = id("IMG_2.jpg");
        Bundle extras = new Bundle();
        extras.putParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI", Uri.parse("content://media/external/images/media/" + source));
        ArrayList<Uri> targets = new ArrayList<Uri>();
        targets.add(Uri.parse("content://media/external/images/media/" + target));
        extras.putParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI", targets);
        Bundle result = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_CLONE_SOURCES", null, extras);
        assertTrue(result.getBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT"));
        assertEquals(2, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "favorite=1 AND c_album='album-1'"));
    }

    @Test(expected = IllegalStateException.class)
    public void refusesUnknownTables() {
        mResolver.query(Uri.parse("content://mediamanager/nothing"), null, null, null, null);
    }

    private long id(String name) {
        try (Cursor c = mResolver.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_display_name=?",
                new String[] {name}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
