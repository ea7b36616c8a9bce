/*
 * Checks that MCPBackupAgent's backup and restore round-trip a virtual album row and a city cache
 * row: the rows are inserted through their providers, onBackup writes entities into a
 * BackupDataOutput, both tables are emptied, the same entities are fed back through a
 * BackupDataInputBuilder to onRestore, and the rows are looked for again. A second test sends a
 * cursor through MCPBackupUtils' XML conversion and back.
 */
package com.htc.mediamanager.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.MediaFixture;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

/** The media manager's backup agent: its virtual albums and location cache survive a backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class MCPBackupAgentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // One photo and a first scan set up the media providers the agent reads and writes
        // through.
        MediaFixture.setUp(mApp, folder.getRoot(), "IMG_1.jpg");
    }

    private int rows(Uri uri, String where, String... args) {
        try (Cursor c = mApp.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void albumsAndCitiesComeBackAfterRestore() throws Exception {
        ContentValues group = new ContentValues();
        group.put("group_id", "g1");
        group.put("name", "Trip");
        mApp.getContentResolver().insert(MCPBackupUtils.URI_GRUOP, group);
        ContentValues city = new ContentValues();
        city.put("city_id", "c1");
        city.put("city_name", "Taipei");
        mApp.getContentResolver().insert(CityCacheDbHelper.CONTENT_URI, city);

        MCPBackupAgent agent = Robolectric.setupBackupAgent(MCPBackupAgent.class);
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // No old or new state descriptors are given; the agent's output goes only to out.
        agent.onBackup(null, out, null);

        // Both tables are emptied so any matching row afterwards can only come from the restored
        // data.
        mApp.getContentResolver().delete(MCPBackupUtils.URI_GRUOP, null, null);
        mApp.getContentResolver().delete(CityCacheDbHelper.CONTENT_URI, null, null);
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        // Every entity onBackup wrote is replayed in the order it was written.
        for (BackupDataEntity entity : shadowOf(out).getEntities()) {
            in.addEntity(entity);
        }
        agent.onRestore(in.build(), 1, null);

        // Exactly one row each: the restore brings the values back without duplicating them.
        assertEquals(1, rows(MCPBackupUtils.URI_GRUOP, "group_id=? AND name=?", "g1", "Trip"));
        assertEquals(1, rows(CityCacheDbHelper.CONTENT_URI, "city_name=?", "Taipei"));
    }

    @Test
    public void xmlKeepsValuesThatNeedEscaping() throws Exception {
        android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_id", "name"});
        // The name holds &, <, > and double quotes, all of which XML must escape to survive.
        c.addRow(new Object[] {5, "A & <B> \"C\""});
        ContentValues row = MCPBackupUtils.fromXML(MCPBackupUtils.toXML(c)).get(0);
        assertEquals("A & <B> \"C\"", row.getAsString("name"));
        // The parsed values carry no _id column, only the data columns.
        assertEquals(false, row.containsKey("_id"));
    }
}
