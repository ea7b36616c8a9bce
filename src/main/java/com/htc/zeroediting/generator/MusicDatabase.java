/*
 * Stores per-music-file records in one SQLite table through Android's SQLiteOpenHelper. Each
 * record holds the file's path, detection option, start and end times, file size, full and
 * temporary script paths, a temp-or-full flag and a user clip count. The helper creates the table
 * on first open and rebuilds it on a version upgrade; every query and write goes through
 * getWritableDatabase. Lookups match on music path, while update matches rows by script path.
 * Returned cursors belong to the caller, who must close them.
 */
package com.htc.zeroediting.generator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MusicDatabase extends SQLiteOpenHelper {

    private static final String LOGTAG = "MusicDatabase";

    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 103;
    private static final String DATABASE_NAME = "music.db";
    private static final String TABLE_NAME = "MusicTable";

    public static final String MUSIC_ID = "music_id";
    public static final String MUSIC_PATHNAME = "music_pathname";
    public static final String MUSIC_DETECTION_OPTION = "music_detection_option";
    public static final String MUSIC_START_TIME = "music_start_time";
    public static final String MUSIC_END_TIME = "music_end_time";
    public static final String MUSIC_FILE_SIZE = "music_file_size";
    public static final String MUSIC_SCRIPT_PATHNAME = "music_script_pathname";
    public static final String MUSIC_TEMP_SCRIPT_PATHNAME = "music_temp_script_pathname"; 
    public static final String MUSIC_USE_TEMP_OR_FULL_SCRIPT = "music_use_temp_or_full_script";
    public static final String MUSIC_USER_CLIP_NUMBER = "music_user_clip_number";

    public MusicDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOGTAG, "[MBEAT][MusicDB] onCreate");

        // Columns declared LONG get SQLite's NUMERIC affinity, because that type name contains
        // none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB; whole-number values are still
        // stored as integers. music_id is assigned automatically.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + MUSIC_ID + " INTEGER primary key autoincrement, " + MUSIC_PATHNAME + " text, "
                + MUSIC_DETECTION_OPTION + " INT, " + MUSIC_START_TIME + " LONG, " + MUSIC_END_TIME + " LONG, " + MUSIC_FILE_SIZE
                + " LONG, " + MUSIC_SCRIPT_PATHNAME + " text, " + MUSIC_TEMP_SCRIPT_PATHNAME 
                + " TEXT, " + MUSIC_USE_TEMP_OR_FULL_SCRIPT + " INT, "
                + MUSIC_USER_CLIP_NUMBER + " INT );";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOGTAG, "[MBEAT][MusicDB] onUpgrade");
        // Rows are not migrated: the table is dropped and recreated empty, so every record is lost
        // on upgrade.
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        db.execSQL(DROP_TABLE);

        onCreate(db);
    }

    public SQLiteDatabase getDB() {
        // The first call creates or upgrades the database; later calls return the same open
        // instance while it stays open.
        SQLiteDatabase db = getWritableDatabase();
        return db;
    }

    public Cursor select() {
        Log.d(LOGTAG, "[MBEAT][MusicDB] select");

        SQLiteDatabase db = getWritableDatabase();
        // Returns every row and column, in no guaranteed order because no sort is given.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        return cursor;
    }

    public Cursor getData(String pathName) {
        Log.d(LOGTAG, "[MBEAT][MusicDB] getData pathName = " + pathName);
        SQLiteDatabase db = getWritableDatabase();
        // Matches the stored path exactly, bound as a parameter. Several rows can match, since the
        // path column has no uniqueness constraint.
        Cursor cursor = db.query(TABLE_NAME, null, MUSIC_PATHNAME + "=?", new String[] { pathName }, null, null, null);

        return cursor;
    }

    public long insert(String musicPathName, int musicDetectionOption, long startTime, long endTime, long fileSize, String musicScriptPathName, 
            String musicTempScriptPathName, int useTempOrFullScript, int userClipNumber) {
        Log.d(LOGTAG, "[MBEAT][MusicDB] insert");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(MUSIC_PATHNAME, musicPathName);
        cv.put(MUSIC_DETECTION_OPTION, musicDetectionOption);
        cv.put(MUSIC_START_TIME, startTime);
        cv.put(MUSIC_END_TIME, endTime);
        cv.put(MUSIC_FILE_SIZE, fileSize);
        cv.put(MUSIC_SCRIPT_PATHNAME, musicScriptPathName);
        cv.put(MUSIC_TEMP_SCRIPT_PATHNAME, musicTempScriptPathName);
        cv.put(MUSIC_USE_TEMP_OR_FULL_SCRIPT, useTempOrFullScript);
        cv.put(MUSIC_USER_CLIP_NUMBER, userClipNumber);

        // Returns the new row id, or -1 if the insert failed. Nothing stops a second row for the
        // same path.
        long row = db.insert(TABLE_NAME, null, cv);

        return row;
    }

    public int update(String musicPathName, int musicDetectionOption, long startTime, long endTime, long fileSize, String musicScriptPathName, 
            String musicTempScriptPathName, int useTempOrFullScript, int userClipNumber) {

        Log.d(LOGTAG, "[MBEAT][MusicDB] update");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(MUSIC_PATHNAME, musicPathName);
        cv.put(MUSIC_DETECTION_OPTION, musicDetectionOption);
        cv.put(MUSIC_START_TIME, startTime);
        cv.put(MUSIC_END_TIME, endTime);
        cv.put(MUSIC_FILE_SIZE, fileSize);
        cv.put(MUSIC_SCRIPT_PATHNAME, musicScriptPathName);
        cv.put(MUSIC_TEMP_SCRIPT_PATHNAME, musicTempScriptPathName);
        cv.put(MUSIC_USE_TEMP_OR_FULL_SCRIPT, useTempOrFullScript);
        cv.put(MUSIC_USER_CLIP_NUMBER, userClipNumber);

        // Rows are matched by script path name, not by music path, and every matched row has all
        // columns overwritten, including the music path. Returns the number of rows changed, which
        // is 0 when no row has that script path.
        int row = db.update(TABLE_NAME, cv, MUSIC_SCRIPT_PATHNAME + "=?", new String[] { musicScriptPathName });
        return row;
    }
}
