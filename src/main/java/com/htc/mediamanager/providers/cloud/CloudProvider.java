/*
 * Defines the cloud database's schema and ties it to the shared table-provider base, which serves
 * every cloud URI from the one files table. The nested helper creates the table the first time the
 * database is opened. The provider supplies only the helper factory and the table name, and the
 * base class does all querying and writing.
 */
package com.htc.mediamanager.providers.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.mediamanager.providers.media.MediaManagerProvider;
import com.htc.mediamanager.providers.media.SQLiteTableProvider;

/**
 * The cloud media table (content://mediamanager/cloud/files): the photo platform's documents as
 * the media manager keeps them (PPContentSyncer fills it).
 */
public class CloudProvider extends SQLiteTableProvider {
    static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            // The version is 1 and onUpgrade is empty, so raising the version would leave the
            // existing table and its columns unchanged.
            super(context, "cloud.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps the ids of deleted rows from being handed out again. The flag
            // columns default to 0, so inserts may leave them out.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _docid TEXT, dockey TEXT, doc_name TEXT,"
                    + " file_size INTEGER, datetime INTEGER, edit_time INTEGER, mime_type TEXT, latitude REAL,"
                    + " longitude REAL, poi TEXT, media_type INTEGER, favorite INTEGER DEFAULT 0, htc_type INTEGER DEFAULT 0,"
                    + " width INTEGER, height INTEGER, title TEXT, _display_name TEXT, v_folder TEXT, c_album TEXT,"
                    + " duration INTEGER, date_user INTEGER, service_type INTEGER, source_type INTEGER,"
                    + " is_localtime INTEGER DEFAULT 0, thumbnails TEXT, htc_filter INTEGER DEFAULT 0,"
                    + " duplicate INTEGER DEFAULT 0, deduplicate_hash1 INTEGER, deduplicate_hash2 INTEGER,"
                    + " deduplicate_hash3 INTEGER, dedup_hash1 INTEGER, dedup_hash2 INTEGER, dedup_hash3 INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public CloudProvider(MediaManagerProvider provider) {
        // The helper constructor is passed as a factory, so the base class decides when the
        // database helper is built.
        super(provider, DBHelper::new);
    }

    /** cloud/files → files. */
    @Override
    protected String getTable(Uri uri) {
        // Every cloud URI maps to the same table, whatever its path.
        return "files";
    }
}
