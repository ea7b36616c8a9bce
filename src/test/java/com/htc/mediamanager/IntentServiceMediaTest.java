/*
 * Starts IntentServiceMedia with one action per test and checks what it leaves in the media
 * manager's tables. setUp seeds a temporary folder with two selfie shots, one marked COVER, and a
 * plain photo. run builds the service and delivers a single start command. Because the results
 * appear later, each test polls its table in a bounded sleep loop before asserting. The cloud
 * tests insert their own rows into the cloud table and share recoverCloud and cloudCount for
 * polling and counting.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media manager's intent service, started as MMReceiver and the provider start it. */
@RunWith(RobolectricTestRunner.class)
public class IntentServiceMediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Both selfie files share the IMAG0001 prefix and only one is marked COVER, while
        // IMG_1.jpg belongs to no series.
        MediaFixture.setUp(mApp, folder.getRoot(), "IMAG0001_SELFIE001_COVER.jpg", "IMAG0001_SELFIE002.jpg", "IMG_1.jpg");
    }

    private void run(Intent intent) {
        // The work is not finished when startCommand returns, which is why every test polls
        // afterwards.
        Robolectric.buildService(IntentServiceMedia.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void recoveryMarksSelfieGroups() throws Exception {
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST")
                .putExtra("volume", "file://" + folder.getRoot()));
        // Polls up to 200 times at 50 ms, about 10 seconds, until both selfie shots carry the 2048
        // bit.
        for (int i = 0; i < 200 && MediaFixture.count(mApp, "htc_type & ? > 0", "2048") < 2; i++) {
            Thread.sleep(50);
        }
        // Exactly one row has both bits, because only the COVER shot also carries 4096.
        assertEquals(1, MediaFixture.count(mApp, "htc_type & ? > 0 AND htc_type & ? > 0", "2048", "4096"));
        assertEquals(2, MediaFixture.count(mApp, "htc_type & ? > 0", "2048"));
        // IFNULL counts a missing type as 0, so the plain photo passes whether its type is null or
        // zero.
        assertEquals(1, MediaFixture.count(mApp, "IFNULL(htc_type,0) = 0"));
    }

    @Test
    public void clearSourcesBroadcastsTheChange() throws Exception {
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES"));
        boolean sent = false;
        // Up to 500 rounds of 20 ms. Each round idles the main looper so queued broadcasts are
        // recorded, then scans every broadcast sent so far.
        for (int i = 0; i < 500 && !sent; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : shadowOf(mApp).getBroadcastIntents()) {
                sent |= "com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED".equals(b.getAction());
            }
        }
        assertTrue(sent);
    }

    /** Tags that a restore (MCPBackupAgent) left in the files folder come back into the tag table, once. */
    @Test
    public void restoreTagPutsTheBackedUpTagsBack() throws Exception {
        // The fields are separated by a backslash and a semicolon, and the second field, cats, is
        // the tag name looked up below.
        java.nio.file.Files.write(new java.io.File(mApp.getFilesDir(), "tag_info.raw").toPath(), "1\\;cats\\;1\\;123\\;".getBytes());
        java.io.File positive = new java.io.File(mApp.getFilesDir(), "tag_positive.raw");
        // The test expects this file to be deleted once the restore has used it, and the loop and
        // final check rely on that.
        java.nio.file.Files.write(positive.toPath(), "1;@".getBytes());
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG"));
        Uri tags = Uri.parse("content://mediamanager/Tag_info_Table");
        int found = 0;
        // The loop stops once the tag is found and the positive file is gone, or after about 10
        // seconds.
        for (int i = 0; i < 500 && (found == 0 || positive.exists()); i++) {
            Thread.sleep(20);
            try (Cursor c = mApp.getContentResolver().query(tags, null, "Tag_name=?", new String[] {"cats"}, null)) {
                found = c.getCount();
            }
        }
        // Exactly one row means the restore did not insert the tag twice.
        assertEquals(1, found);
        assertFalse(positive.exists());
    }

    /** After a restore from Sense 5.5, a virtual folder's photos go into the custom album of the same group. */
    @Test
    public void virtualFolderPhotosMoveIntoTheirAlbum() throws Exception {
        android.content.ContentValues group = new android.content.ContentValues();
        group.put("group_id", "g1");
        group.put("name", "Trip");
        // Group g1, named Trip, is the custom album that the virtual folder maps to.
        mApp.getContentResolver().insert(Uri.parse("content://mediamanager/groups"), group);
        android.content.ContentValues inFolder = new android.content.ContentValues();
        inFolder.put("v_folder", "g1");
        // Only IMG_1.jpg is placed in virtual folder g1.
        mApp.getContentResolver().update(com.htc.lib1.mediamanager.MediaManagerStore.Files.EXTERNAL_CONTENT_URI, inFolder,
                "_display_name=?", new String[] {"IMG_1.jpg"});
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM"));
        for (int i = 0; i < 500 && MediaFixture.count(mApp, "c_album=?", "g1") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, MediaFixture.count(mApp, "c_album=? AND _display_name=?", "g1", "IMG_1.jpg"));
        // No other photo may gain an album, so the move is limited to the folder's members.
        assertEquals(0, MediaFixture.count(mApp, "c_album IS NOT NULL AND _display_name<>?", "IMG_1.jpg"));
    }

    /** The full virtual-folder update gives every photo the id of its timeline span. */
    @Test
    public void updateVirtualFolderFilesEachPhotoUnderItsTimelineSpan() throws Exception {
        // All three seeded photos start without a virtual folder.
        assertEquals(3, MediaFixture.count(mApp, "media_type=? AND v_folder IS NULL", "1"));
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER"));
        // Polls every 20 ms, for about 10 seconds at most, until no photo is left without
        // v_folder.
        for (int i = 0; i < 500 && MediaFixture.count(mApp, "media_type=? AND v_folder IS NULL", "1") > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, MediaFixture.count(mApp, "media_type=? AND v_folder IS NULL", "1"));
    }

    /** The cloud favourite recovery marks a selfie series among the cloud's items: each shot, and its cover. */
    @Test
    public void cloudRecoveryMarksCloudSelfieSeries() throws Exception {
        // Both cloud shots must carry the 2048 bit, and only the COVER shot the 4096 bit.
        assertEquals(2, recoverCloud("htc_type & ? > 0", new String[] {"2048"},
                "IMAG0002_SELFIE001_COVER.jpg", "IMAG0002_SELFIE002.jpg"));
        assertEquals(1, cloudCount("htc_type & ? > 0", "4096"));
    }

    /** The same recovery marks a cloud Zoe: its video, and the photo of the same name beside it. */
    @Test
    public void cloudRecoveryMarksCloudZoeVideoAndPhoto() throws Exception {
        // Each row counts if it carries bit 1 or bit 2, and the next check pins bit 2 on the
        // photo.
        assertEquals(2, recoverCloud("htc_type & ? > 0 OR htc_type & ? > 0", new String[] {"1", "2"},
                "ZOE_0003.mp4", "ZOE_0003.jpg"));
        assertEquals(1, cloudCount("htc_type & ? > 0 AND _display_name=?", "2", "ZOE_0003.jpg"));
    }

    /** Puts the named items in the cloud table, runs the cloud favourite recovery and returns how many it marked as the selection asks. */
    private int recoverCloud(String marks, String[] markArgs, String... names) throws Exception {
        Uri cloud = com.htc.lib1.mediamanager.MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
        for (String name : names) {
            android.content.ContentValues v = new android.content.ContentValues();
            // Only the name and title are set, so any marking the recovery makes comes from the
            // names.
            v.put("_display_name", name);
            v.put("title", name);
            mApp.getContentResolver().insert(cloud, v);
        }
        run(new Intent(mApp, IntentServiceMedia.class).setAction("com.htc.providers.mediamanager.Intent.ACTION_RECOVERY_CLOUD_FAVORITE_HTCTYPE"));
        int marked = 0;
        // The loop stops as soon as every inserted row matches the selection, or after about 10
        // seconds; a partial count is returned as it stands.
        for (int i = 0; i < 500 && marked < names.length; i++) {
            Thread.sleep(20);
            marked = cloudCount(marks, markArgs);
        }
        return marked;
    }

    private int cloudCount(String selection, String... args) {
        Uri cloud = com.htc.lib1.mediamanager.MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
        // The query runs against the cloud table's URI, so the local seed photos never count here.
        try (Cursor c = mApp.getContentResolver().query(cloud, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
