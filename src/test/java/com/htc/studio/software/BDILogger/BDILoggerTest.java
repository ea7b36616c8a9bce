/*
 * Sends one event through the BDILogger tracker, then polls the logger's SQLite file until that
 * event's serialized payload shows up in its hits table. Each stored row is decoded with Wire to
 * check the tracker name, category, attribute and package that end up around the event. A second
 * test checks how BDILogFillingHelper.checkAppId rewrites app ids.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.htc.studio.bdi.log.BDIPayload;
import com.squareup.wire.Wire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An event sent as visual search's user logger sends it ends up stored until it can be uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BDILoggerTest {
    @Test
    public void sentEventIsStoredWithItsContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Tracker tracker = BDILogger.getInstance(context).getTracker();
        tracker.send(BDILogBuilder.createEvent("search", "result", "", 0L)
                .addAttribute("num_iteration", "3")
                .build());

        SQLiteDatabase db = null;
        BDIPayload result = null;
        // The event is stored off the test thread, so the loop polls every 50 ms for up to 200
        // rounds, about ten seconds. It waits first for the database file, then for the hits
        // table, then for a row whose action is result.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            if (db == null && context.getDatabasePath("bdilogger.db").exists()) {
                // Opened once, with flags 0 (read-write), and kept across rounds. The file can
                // exist before its tables do, hence the separate sqlite_master check that follows.
                db = SQLiteDatabase.openDatabase(context.getDatabasePath("bdilogger.db").getPath(), null, 0);
            }
            if (db != null && DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[] {"hits"}) > 0) {
                try (Cursor c = db.rawQuery("SELECT hit_payload FROM hits ORDER BY hit_id", null)) {
                    while (c.moveToNext()) {
                        BDIPayload p = new Wire().parseFrom(c.getBlob(0), BDIPayload.class);
                        // Rows are read in hit_id order and the last one whose action is result
                        // wins, so rows stored for other events are passed over.
                        if ("result".equals(p.action)) result = p;
                    }
                }
            }
        }
        // Neither the tracker name nor the package appears in the send call above; both are filled
        // in by the logger itself.
        assertEquals("gallery", result.tracker);
        assertEquals("search", result.category);
        assertEquals("num_iteration", result.attribute.get(0).key);
        assertEquals("3", result.attribute.get(0).value);
        assertEquals(context.getPackageName(), result.app._package);
    }

    @Test
    public void appIdIsCleanedOfSpecialCharacters() {
        // A space is replaced by 20, its hex code, and an empty id is replaced by a fixed
        // placeholder string.
        assertEquals("Htc20Gallery", BDILogFillingHelper.checkAppId("Htc Gallery"));
        assertEquals("FakeAppIdFilledByBdiloggerForAppUseEmptyAppId", BDILogFillingHelper.checkAppId(""));
    }
}
