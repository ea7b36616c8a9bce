/*
 * Reaches MediaManagerProvider only through the app's ContentResolver, after MediaFixture has
 * scanned two images and a video into it. The tests cover per-type queries, call() commands,
 * updates whose columns are split between this provider and the platform media store, a scan that
 * reads marks from a photo's EXIF description, a scan without storage permission, the tag and
 * album databases, and rejection of unknown paths. Rows are counted with an _id projection; a null
 * cursor counts as -1 so a failed query cannot pass as zero rows.
 */
package com.htc.mediamanager.providers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.MarkedPhoto;
import com.htc.mediamanager.MediaFixture;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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
        MediaFixture.setUp(mApp, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4");
        mResolver = mApp.getContentResolver();
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = mResolver.query(uri, new String[] {"_id"}, where, args, null)) {
            // -1 for a null cursor keeps a failed query apart from an empty result.
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void mirrorsTheMediaStoreAndAnswersItsCommands() {
        // Of the three fixture files, two are images and one is a video.
        assertEquals(2, count(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, null));
        assertEquals(1, count(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, null));
        Bundle version = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_GET_VERSION", null, null);
        // The version comes back as a float under the command's own name as key, compared exactly
        // with delta 0.
        assertEquals(1.6f, version.getFloat("MMP_CALL_COMMAND_GET_VERSION"), 0f);
        Bundle dbVersion = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_GET_MMPDB_VERSION", null, null);
        // Compared with the implementation's constant, so only the wiring is tested, not a fixed
        // number.
        assertEquals(MediaManagerProviderImpl.DATABASE_VERSION, dbVersion.getInt("MMP_CALL_COMMAND_GET_MMPDB_VERSION"));
    }

    /** The scan reads a photo's HTC marks into htc_type; a plain video is no Zoe. */
    @Test
    public void scanMarksDualLensAndPanoramaPhotosAndNoPlainVideo() throws Exception {
        // A 64 × 48 JPEG carrying the marks in its EXIF description, written into the same DCIM
        // folder.
        File photo = MarkedPhoto.write(new File(folder.getRoot(), "DCIM/IMG_3.jpg"), 64, 48, "DualCam=1 DualHasDepth=1 PanoPlus=1 Macro3D=0");
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        row.put("_display_name", photo.getName());
        row.put("mime_type", "image/jpeg");
        // Inserted into the platform media store only; the scan that scanFinished starts must copy
        // it over.
        mResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        MediaFixture.scanFinished(mApp);
        // Waits at most 200 × 50 ms, about 10 s, for any row to get a nonzero htc_type.
        for (int i = 0; i < 200 && count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "htc_type > 0") == 0; i++) {
            Thread.sleep(50);
        }
        // 0x20 | 0x100 | 0x8 is 296; IMG_3 must hold exactly this, and the next check shows no
        // other row, the video included, got a nonzero value.
        assertEquals(1, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "_display_name=? AND htc_type=?", "IMG_3.jpg",
                String.valueOf(0x20 | 0x100 | 0x8)));
        assertEquals(1, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "htc_type > 0"));
    }

    @Test
    public void ownColumnsStayHereAndMediaStoreColumnsGoOn() {
        ContentValues v = new ContentValues();
        v.put("favorite", 1);
        v.put("title", "renamed");
        // One update carrying both columns must report one row changed.
        assertEquals(1, mResolver.update(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, v, "_display_name=?", new String[] {"IMG_1.jpg"}));
        // favorite stays in this provider's table, while title reaches the media store's file
        // table below.
        assertEquals(1, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "favorite=?", "1"));
        assertEquals(1, count(Uri.parse("content://media/external/file"), "title=?", "renamed"));
    }

    @Test
    public void cloneSourcesCopiesTheSourcesMarks() {
        ContentValues v = new ContentValues();
        v.put("favorite", 1);
        v.put("c_album", "album-1");
        mResolver.update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, v, "_display_name=?", new String[] {"IMG_1.jpg"});
        long source = MediaFixture.id(mApp, "IMG_1.jpg");
        long target = MediaFixture.id(mApp, "IMG_2.jpg");
        Bundle extras = new Bundle();
        // Source and target are media store image URIs built from the ids this provider reports.
        extras.putParcelable("MMP_CALL_COMMAND_CLONE_SOURCES_SOURCE_URI", Uri.parse("content://media/external/images/media/" + source));
        ArrayList<Uri> targets = new ArrayList<Uri>();
        targets.add(Uri.parse("content://media/external/images/media/" + target));
        extras.putParcelableArrayList("MMP_CALL_COMMAND_CLONE_SOURCES_DESTINATION_URI", targets);
        Bundle result = mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_CLONE_SOURCES", null, extras);
        assertTrue(result.getBoolean("MMP_CALL_COMMAND_GET_CLONE_SOURCES_RESULT"));
        // Two rows now carry both marks: the source and the one target.
        assertEquals(2, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "favorite=? AND c_album=?", "1", "album-1"));
    }

    @Test
    public void withoutStoragePermissionTheScanAsksForIt() throws Exception {
        // Denied only after setUp, so the fixture's first scan already ran with the permission.
        shadowOf(mApp).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentValues v = new ContentValues();
        v.put("_data", "/x/IMG_9.jpg");
        v.put("_display_name", "IMG_9.jpg");
        v.put("mime_type", "image/jpeg");
        // IMG_9 goes only into the media store, with a path that does not exist.
        mResolver.insert(Uri.parse("content://media/external/images/media"), v);
        Bundle scan = new Bundle();
        scan.putString("action", "com.htc.mediamanager.MMPLaunch");
        // The scan returns 0 and copies nothing, so the count stays at the fixture's 3, and it
        // posts one notification.
        assertEquals(0, MMPScanService.handle(mApp, scan));
        assertEquals(3, count(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, null));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void tagAndCollectionTablesAreServedFromTheirDatabases() {
        ContentValues tag = new ContentValues();
        tag.put("Tag_name", "cats");
        tag.put("Tag_type", 1);
        // insert must return a URI for the new tag row.
        assertNotNull(mResolver.insert(Uri.parse("content://mediamanager/Tag_info_Table"), tag));
        ContentValues album = new ContentValues();
        album.put("bucket_id", "b1");
        album.put("filter", 1);
        mResolver.insert(Uri.parse("content://mediamanager/albums"), album);
        assertEquals(1, count(Uri.parse("content://mediamanager/Tag_info_Table"), "Tag_name=?", "cats"));
        assertEquals(1, count(Uri.parse("content://mediamanager/albums"), "filter=?", "1"));
        // The tag table lives in its own Tag_info database file under the app's database folder.
        assertTrue(mApp.getDatabasePath("Tag_info").exists());
    }

    @Test
    public void clearSourcesGoesToTheIntentServiceAndDumpCopiesTheDatabases() {
        Bundle extras = new Bundle();
        extras.putString("source", "cloud");
        // The clear-sources command is handed to IntentServiceMedia with the same action and the
        // "source" extra.
        mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES", null, extras);
        android.content.Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(com.htc.mediamanager.IntentServiceMedia.class.getName(), started.getComponent().getClassName());
        assertEquals("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES", started.getAction());
        assertEquals("cloud", started.getStringExtra("source"));

        // debug_dumpdb copies the databases into mediamanager_dump; each database that is a plain
        // file must match its copy in size.
        mResolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "debug_dumpdb", null, null);
        java.io.File dump = mApp.getExternalFilesDir("mediamanager_dump");
        for (String name : mApp.databaseList()) {
            if (mApp.getDatabasePath(name).isFile()) {
                assertEquals(name, mApp.getDatabasePath(name).length(), new java.io.File(dump, name).length());
            }
        }
        // The dump folder must not be empty, so the loop above checked at least one copy.
        assertTrue(dump.list().length > 0);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesUnknownTables() {
        // A path the provider does not know throws IllegalStateException instead of returning an
        // empty cursor.
        mResolver.query(Uri.parse("content://mediamanager/nothing"), null, null, null, null);
    }
}
