package com.htc.mediamanager.providers.mediacollection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.mediamanager.providers.media.MediaManagerProvider;
import com.htc.mediamanager.providers.media.SQLiteTableProvider;

/**
 * The media manager's collection tables: virtual albums (groups), album settings (albums),
 * resolved place names (addresses) and cloud tags (cloud_tag_info, cloud_tag_content).
 */
public class MediaCollectionProvider extends SQLiteTableProvider {
    private static final Uri BASE = Uri.parse("content://mediamanager");
    public static class Groups {
        public static Uri getContentUri() {
            return Uri.withAppendedPath(BASE, "groups");
        }
    }

    public static class Albums {
        public static Uri getContentUri() {
            return Uri.withAppendedPath(BASE, "albums");
        }
    }

    public static class Addresses {
        public static Uri getContentUri() {
            return Uri.withAppendedPath(BASE, "addresses");
        }
    }

    public static class CloudTagInfo {
        public static Uri getContentUri() {
            return Uri.withAppendedPath(BASE, "cloud_tag_info");
        }
    }

    public static class CloudTagContent {
        public static Uri getContentUri() {
            return Uri.withAppendedPath(BASE, "cloud_tag_content");
        }
    }

    /**
     * Version 1 of the database file; onCreate runs only when the file does not exist yet.
     */
    static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, "mediacollection.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE keys matter because inserts use CONFLICT_REPLACE: inserting a group_id,
            // bucket_id or tag_id already present replaces that row. For addresses and
            // cloud_tag_content the key spans several columns, so one location_key can hold one
            // name per locale.
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT UNIQUE, name TEXT,"
                    + " filter INTEGER DEFAULT 0, edit_time INTEGER)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id TEXT UNIQUE, type TEXT,"
                    + " media_type INTEGER, filter INTEGER DEFAULT 0, storage_type TEXT, storage_root TEXT, bucket_path TEXT)");
            db.execSQL("CREATE TABLE addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_key TEXT, locale TEXT,"
                    + " name TEXT, UNIQUE (location_key, locale))");
            db.execSQL("CREATE TABLE cloud_tag_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id TEXT UNIQUE,"
                    + " tag_name TEXT, source_type INTEGER)");
            db.execSQL("CREATE TABLE cloud_tag_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id TEXT, mp_id INTEGER,"
                    + " dockey TEXT, UNIQUE (tag_id, mp_id, dockey))");
        }

        /**
         * Empty, so a higher version number would leave the existing tables unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MediaCollectionProvider(MediaManagerProvider provider) {
        // DBHelper::new is the factory the base class calls with the context in onCreate.
        super(provider, DBHelper::new);
    }
}
