/*
 * Persists serialized logs in one SQLite table and sends them through a Dispatcher. putHit rejects
 * logs that are too large, inserts the new row and trims the table to the newest rows. dispatch
 * reads the oldest rows in batches, hands them to the dispatcher and deletes the ids it reports as
 * sent.
 */
package com.htc.studio.software.BDILogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.studio.bdi.log.BDIPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps logs in a database until they are sent: at most MAX_NUM_STORED_HITS (the oldest go
 * first), sent MAX_REQUESTS_PER_DISPATCH at a time in the order they were recorded.
 */
class Store extends SQLiteOpenHelper {
    private static final String TABLE = "hits";
    private final Dispatcher mDispatcher;

    Store(Context context, Dispatcher dispatcher) {
        super(context, "bdilogger.db", null, 1);
        mDispatcher = dispatcher;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so a higher id always means a
        // later insert, and ordering by id is recording order.
        db.execSQL("CREATE TABLE hits (hit_id INTEGER PRIMARY KEY AUTOINCREMENT, hit_time INTEGER, hit_payload BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void putHit(BDIPayload.Builder payload, Long recordTime) {
        byte[] data = payload.build().toByteArray();
        if (data.length > ULoggerConstants.MAX_BDILOG_SIZE) {
            Log.e("Error: log of " + data.length + " bytes is too large and is dropped.");
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null record time falls back to the moment of storing.
        values.put("hit_time", recordTime == null ? System.currentTimeMillis() : recordTime);
        values.put("hit_payload", data);
        db.insert(TABLE, null, values);
        // Keeps only the newest rows by id: with a limit of, say, 1000 and 1001 rows present, the
        // row with the smallest id is deleted.
        db.execSQL("DELETE FROM hits WHERE hit_id NOT IN (SELECT hit_id FROM hits ORDER BY hit_id DESC LIMIT ?)",
                new Object[] { ULoggerConstants.MAX_NUM_STORED_HITS });
    }

    /** Sends the stored logs batch by batch; stops at the first batch nothing of which is sent. */
    void dispatch() {
        SQLiteDatabase db = getWritableDatabase();
        while (true) {
            List<Hit> hits = new ArrayList<Hit>();
            Cursor c = db.query(TABLE, new String[] { "hit_id", "hit_payload" }, null, null, null, null,
                    "hit_id", String.valueOf(ULoggerConstants.MAX_REQUESTS_PER_DISPATCH));
            try {
                while (c.moveToNext()) {
                    hits.add(new Hit(c.getLong(0), c.getBlob(1)));
                }
            } finally {
                c.close();
            }
            if (hits.isEmpty()) {
                return;
            }
            Collection<String> sent = mDispatcher.dispatchHits(hits);
            // Stopping when nothing is sent keeps the loop from resending the same batch forever,
            // for example while the server is unreachable.
            if (sent.isEmpty()) {
                return;
            }
            for (String id : sent) {
                db.delete(TABLE, "hit_id = ?", new String[] { id });
            }
        }
    }
}
