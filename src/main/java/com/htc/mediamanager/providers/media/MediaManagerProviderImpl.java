/*
 * Serves the media URIs from a local mirror table and keeps that table aligned with the media
 * store. target parses each URI into a media-type filter and an optional row id, which where and
 * args turn into one SQL selection. Inserts, updates and deletes send media store columns to the
 * media store first, then change the mirror and notify observers of the files, images and video
 * URIs. syncFromMediaStore copies media store rows in, one or all of them. All callers share one
 * static database helper.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The media manager's media table (content://mediamanager/media/external/...): a mirror of the
 * media store's images and videos that also keeps the media manager's own columns (favorite,
 * htc_type, album, filter, de-duplication hashes ...). Writes of media store columns go on to the
 * media store; MMPScanService keeps the mirror in line with it.
 */
public class MediaManagerProviderImpl implements IBaseProvider {
    private static final String TAG = "MediaManagerProviderImpl";
    static final String DATABASE_NAME = "mediamanager.db";
    /**
     * Raising this runs onUpgrade, which drops and recreates the table. Media-manager-only values
     * such as favorite are lost, and the mirrored columns return only through the next sync.
     */
    static final int DATABASE_VERSION = 1;
    private static final String TABLE = "files";

    /**
     * The shared helper and the application context it was built with; getDatabase reads and
     * replaces both under the class lock.
     */
    private static DBHelper sHelper;
    private static Context sHelperContext;
    private final MediaManagerProvider mProvider;
    /**
     * Set in onCreate; every instance method reads it, so none of them works before onCreate.
     */
    private Context mContext;

    static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id has no AUTOINCREMENT because it takes the media store's id, so a row here and
            // its media store row share one id.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, media_type INTEGER, datetaken INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER, bucket_id TEXT,"
                    + " bucket_display_name TEXT, duration INTEGER, latitude REAL, longitude REAL, is_drm INTEGER DEFAULT 0,"
                    + " favorite INTEGER DEFAULT 0, htc_type INTEGER DEFAULT 0, v_folder TEXT, c_album TEXT,"
                    + " htc_filter INTEGER DEFAULT 0, date_user INTEGER, is_localtime INTEGER DEFAULT 0,"
                    + " deduplicate_hash1 INTEGER, deduplicate_hash2 INTEGER, deduplicate_hash3 INTEGER,"
                    + " duplicate INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS files");
            onCreate(db);
        }
    }

    public MediaManagerProviderImpl(MediaManagerProvider provider) {
        mProvider = provider;
    }

    /** The one database of the application (a new application, as in a new process, opens its own). */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt only when the application context differs. The first call builds
        // it, and later calls from any component of the same application reuse it.
        if (sHelper == null || sHelperContext != app) {
            sHelper = new DBHelper(app);
            sHelperContext = app;
        }
        return sHelper.getWritableDatabase();
    }

    public static int getDatabaseVersion(Context context) {
        // The context is not used; this is the compile-time version.
        return DATABASE_VERSION;
    }

    @Override
    public boolean onCreate(Context context) {
        mContext = context;
        // Asks for a scan as soon as the provider starts, so the mirror can catch up with the
        // media store.
        MMPUtils.requestScan(context, null, null);
        return true;
    }

    /** { media type filter or null, row id or null }; null for the scan state URI. */
    private static String[] target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        // media / external / (file | images media | video media) [/ id]
        if (seg.size() >= 3 && seg.get(2).equals("scan_state")) {
            return null;
        }
        String where;
        int idIndex;
        // media/external/images/media/42 gives {"media_type=1", "42"}, and media/external/file
        // gives {null, null}.
        if (seg.size() >= 4 && seg.get(2).equals("images")) {
            where = "media_type=1";
            idIndex = 4;
        } else if (seg.size() >= 4 && seg.get(2).equals("video")) {
            where = "media_type=3";
            idIndex = 4;
        } else if (seg.size() >= 3 && seg.get(2).equals("file")) {
            where = null;
            idIndex = 3;
        } else {
            // Any other path, such as media/external/audio/media/1, is rejected.
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        // Segments after the id position are ignored.
        return new String[] {where, seg.size() > idIndex ? seg.get(idIndex) : null};
    }

    /**
     * Joins the filter, the id test and the caller's selection with AND. The selection goes in
     * parentheses so that an OR in it stays inside: {"media_type=1", "42"} with "favorite=1 OR
     * duplicate=1" gives "media_type=1 AND _id=? AND (favorite=1 OR duplicate=1)". Null selects
     * every row.
     */
    private static String where(String[] target, String selection) {
        ArrayList<String> parts = new ArrayList<String>();
        if (target[0] != null) {
            parts.add(target[0]);
        }
        if (target[1] != null) {
            parts.add("_id=?");
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /** The arguments of where(target, selection): the row id first, then the selection's. */
    private static String[] args(String[] target, String[] selectionArgs) {
        // parseLong throws NumberFormatException for a non-numeric id and normalizes "042" to
        // "42".
        return SQLiteTableProvider.args(target[1] == null ? null : String.valueOf(Long.parseLong(target[1])),
                selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        String[] t = target(uri);
        // A null target means the scan state URI.
        if (t == null) {
            // A cursor only while the media store scans.
            if (MMPScanService.getMediaProviderState() != MMPScanService.StateMap.STATE_SCAN) {
                return null;
            }
            // A single "external" row means the media store is scanning.
            MatrixCursor c = new MatrixCursor(new String[] {"volume"});
            c.addRow(new Object[] {"external"});
            return c;
        }
        // The limit query parameter is passed on as the LIMIT clause; if it is absent, no limit
        // applies.
        String limit = uri.getQueryParameter("limit");
        Cursor c = getDatabase(mContext).query(TABLE, projection, where(t, selection), args(t, selectionArgs), null, null, sort,
                limit);
        // Cursors of all three kinds watch the files URI, which notifyChange always signals.
        c.setNotificationUri(mContext.getContentResolver(), MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        return c;
    }

    /**
     * Ids of the matching rows; an empty array rather than null, so callers can test its length.
     */
    private long[] matchingIds(String where, String[] args) {
        Cursor c = getDatabase(mContext).query(TABLE, new String[] {"_id"}, where, args, null, null, null);
        try {
            long[] ids = MMPUtils.cursorToLongArray(c, 0);
            return ids == null ? new long[0] : ids;
        } finally {
            MMPUtils.close(c);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies are split so the caller's values stay untouched. What remains in mp goes to the
        // media store, and what ends up in mine is written to the mirror.
        ContentValues mp = new ContentValues(values);
        ContentValues mine = new ContentValues();
        MMPUtils.seperateContentValues(mp, mine, MMPConstants.MMP_COLUMNS, MMPConstants.MMP_COLUMN_TYPES, false);
        ContentResolver cr = mContext.getContentResolver();
        Uri mpUri = cr.insert(MMPUtils.convertURI_MMPtoMP(uri), mp);
        // The media store assigns the id; a null result means its insert failed, and nothing is
        // written here.
        if (mpUri == null) {
            return null;
        }
        long id = ContentUris.parseId(mpUri);
        // The sync creates the mirror row first; updating before the row existed would change
        // nothing.
        syncFromMediaStore(mContext, id);
        if (mine.size() > 0) {
            getDatabase(mContext).update(TABLE, mine, "_id=?", new String[] {String.valueOf(id)});
        }
        notifyChange(mContext);
        // The caller's URI plus the new id: .../images/media with id 57 gives .../images/media/57.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        String where = where(t, selection);
        selectionArgs = args(t, selectionArgs);
        // The matching ids are found before any write, because they drive both the media store
        // update and the early return.
        long[] ids = matchingIds(where, selectionArgs);
        if (ids.length == 0) {
            return 0;
        }
        // With TriggerMMPUpdate=1, or with no values, nothing is written. Observers are notified
        // and the number of matching rows is returned.
        if ("1".equals(uri.getQueryParameter("TriggerMMPUpdate")) || values == null || values.size() == 0) {
            notifyChange(mContext);
            return ids.length;
        }
        ContentValues mp = new ContentValues(values);
        ContentValues mine = new ContentValues();
        MMPUtils.seperateContentValues(mp, mine, MMPConstants.MMP_COLUMNS, MMPConstants.MMP_COLUMN_TYPES, false);
        if (mp.size() > 0) {
            MMPUtils.upateMP(mContext.getContentResolver(), MMPUtils.MP_FILE_URI, mp, ids);
        }
        // Keeps only the media-manager-only and mirrored columns, so the local UPDATE names only
        // columns the table has.
        ContentValues local = new ContentValues(values);
        for (String key : values.keySet()) {
            if (!mine.containsKey(key) && !isMirrored(key)) {
                local.remove(key);
            }
        }
        // If no local column remains, the matched count is returned as the result.
        int count = local.size() > 0 ? getDatabase(mContext).update(TABLE, local, where, selectionArgs) : ids.length;
        notifyChange(mContext);
        return count;
    }

    private static boolean isMirrored(String column) {
        for (String col : MMPConstants.MP_COLUMNS) {
            if (col.equals(column)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        String where = where(t, selection);
        selectionArgs = args(t, selectionArgs);
        long[] ids = matchingIds(where, selectionArgs);
        if (ids.length == 0) {
            return 0;
        }
        // Media store rows are deleted first, then the mirror rows that matched.
        MMPUtils.bulkDeleteHelper(mContext, mContext.getContentResolver(), MMPUtils.MP_FILE_URI, ids);
        int count = getDatabase(mContext).delete(TABLE, where, selectionArgs);
        notifyChange(mContext);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        for (ContentValues v : values) {
            // Each value is inserted on its own, outside any transaction, and failed inserts are
            // not counted; three values with one failure return 2.
            if (insert(uri, v) != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Batches go back to the outer provider instead of being applied here.
        return mProvider.applyBatchHelper(operations);
    }

    /** The item's mime type as its row holds it; "" for a URI of no item. */
    public String getType(Uri uri) {
        String[] t = target(uri);
        // The scan state URI or a URI with no row id gets "" without a query.
        if (t == null || t[1] == null) {
            return "";
        }
        Cursor c = getDatabase(mContext).query(TABLE, new String[] {"mime_type"}, "_id=?", args(t, null), null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            MMPUtils.close(c);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        if (t == null || t[1] == null) {
            throw new FileNotFoundException("No item in " + uri);
        }
        Cursor c = getDatabase(mContext).query(TABLE, new String[] {"_data"}, "_id=?", args(t, null), null, null, null);
        try {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException("No item in " + uri);
            }
            // Opens the file at the path stored in the row. parseMode turns "r", "w", "rw" and
            // similar into flags and throws IllegalArgumentException for an unknown mode.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            MMPUtils.close(c);
        }
    }

    /**
     * Signals all three URIs, since cursors may be registered on any of them.
     */
    static void notifyChange(Context context) {
        context.getContentResolver().notifyChange(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, null);
        context.getContentResolver().notifyChange(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, null);
        context.getContentResolver().notifyChange(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, null);
    }

    /**
     * Copies the media store's images and videos (all of them, or the one row id) into the table:
     * new rows get the media manager's defaults and their HTC type, known rows keep their own columns. A full pass
     * also drops the rows the media store no longer has. Returns the number of rows written or
     * dropped.
     */
    static int syncFromMediaStore(Context context, Long id) {
        SQLiteDatabase db = getDatabase(context);
        // Only images (1) and videos (3), the same codes that target's filters use.
        String where = "media_type IN (1,3)" + (id != null ? " AND _id=?" : "");
        Cursor c = null;
        int count = 0;
        HashSet<Long> seen = new HashSet<Long>();
        try {
            c = context.getContentResolver().query(MMPUtils.MP_FILE_URI, null, where,
                    id != null ? new String[] {String.valueOf(id)} : null, null);
            // Without a media store cursor, nothing is changed or notified.
            if (c == null) {
                LOG.W(TAG, "[syncFromMediaStore] no media store");
                return 0;
            }
            // All writes of one pass share a transaction; if anything throws before
            // setTransactionSuccessful, endTransaction rolls them all back.
            db.beginTransaction();
            try {
                while (c.moveToNext()) {
                    ContentValues v = new ContentValues();
                    for (String col : MMPConstants.MP_COLUMNS) {
                        int i = c.getColumnIndex(col);
                        // Missing or null columns are left out, so an update never clears a value
                        // the mirror already holds.
                        if (i < 0 || c.isNull(i)) {
                            continue;
                        }
                        if (col.equals("latitude") || col.equals("longitude")) {
                            v.put(col, c.getDouble(i));
                        } else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            v.put(col, c.getLong(i));
                        } else {
                            v.put(col, c.getString(i));
                        }
                    }
                    long rowId = v.getAsLong("_id");
                    seen.add(rowId);
                    // An update that touches no row means the item is new here.
                    if (db.update(TABLE, v, "_id=?", new String[] {String.valueOf(rowId)}) == 0) {
                        // A new item: its HTC formats are read from the file, and its hashes
                        // queued for de-duplication.
                        v.put("htc_filter", 0);
                        HtcFormatDetector.getHtcType(v);
                        db.insert(TABLE, null, v);
                        if (MMPUtils.shouldDedup(context, v)) {
                            MediaManagerProvider.doDeduplicateRequest(context, v);
                        }
                    }
                    count++;
                }
                // Only a full pass prunes rows. If the mirror holds ids 1, 2 and 3 and the media
                // store returns 1 and 3, row 2 is deleted and the count is 2 written + 1 dropped =
                // 3.
                if (id == null) {
                    Cursor mine = db.query(TABLE, new String[] {"_id"}, null, null, null, null, null);
                    try {
                        while (mine.moveToNext()) {
                            long rowId = mine.getLong(0);
                            if (!seen.contains(rowId)) {
                                count += db.delete(TABLE, "_id=?", new String[] {String.valueOf(rowId)});
                            }
                        }
                    } finally {
                        mine.close();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            MMPUtils.close(c);
        }
        // Observers are notified even when nothing changed.
        notifyChange(context);
        return count;
    }
}
