/*
 * Serves the feature table of a SQLite database through an Android content provider. Every
 * operation matches the URI first: the bare /feature path addresses the whole table, and
 * /feature/<number> addresses one row, whose id is ANDed into the caller's selection. Query,
 * update and delete catch every exception, log it and return null or 0, so in those three an
 * unsupported URI surfaces as null or 0. Insert and getType throw for unsupported URIs. Writes
 * notify observers so that cursors registered in query can refresh.
 */
package com.htc.imagematch.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class FeatureDBContentProvider extends ContentProvider {
    public static final String TAG = FeatureDBContentProvider.class.getSimpleName();
    
    /**
     * Code 1 is the table URI and code 2 a row URI whose last segment is digits ('#'). Anything
     * else yields NO_MATCH (-1), which every switch treats as unsupported.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.htc.visual_search.provider", "/feature", 1);
        sUriMatcher.addURI("com.htc.visual_search.provider", "/feature/#", 2);
    }

    /**
     * Reassigned from the helper at the start of each operation, so it holds only the handle of
     * the latest call.
     */
    private FeatureDBSQLite mDBHelper;
    private SQLiteDatabase mDB;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is obtained inside each operation.
        mDBHelper = new FeatureDBSQLite(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
        case 1:
            type = "vnd.android.cursor.dir/vnd.com.htc.visual_search.provider";
            break;
        case 2:
            type = "vnd.android.cursor.item/vnd.com.htc.visual_search.provider";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        try {
            mDB = mDBHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("feature");

            switch (sUriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                // For example, /feature/42 with selection "state = ?" becomes "state = ? AND _id =
                // 42". The selectionArgs are passed unchanged, because the id adds no placeholder.
                String feature_id = "_id = " + uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = feature_id;
                } else {
                    selection += " AND " + feature_id;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

            c = qb.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
                
            // Registers the cursor for change notifications on the requested URI, so notifyChange
            // calls on a matching URI reach it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Uri _uri = null;
        try {
            mDB = mDBHelper.getWritableDatabase();

            // SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 check below filters
            // out, leaving the result null. The empty nullColumnHack only matters when values is
            // empty.
            long rowID = mDB.insert("feature", "", values);
                
            // If records was added successfully, notify content observers
            if (rowID > 0) {
                // Built from the contract's table URI, which carries the same authority and path
                // the matcher accepts, so the result matches code 2.
                _uri = ContentUris.withAppendedId(FeatureDBContract.CONTENT_URI, rowID);
                getContext().getContentResolver().notifyChange(_uri, null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return _uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int count = 0;
        try {
            mDB = mDBHelper.getWritableDatabase();
            // Selection handling mirrors query. Observers of the request URI are notified after
            // any update call that does not throw, even one that changed 0 rows.
            switch (sUriMatcher.match(uri)) {
            case 1:
                count = mDB.update("feature", values, selection,
                        selectionArgs);
                break;
            case 2:
                String feature_id = "_id = " + uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = feature_id;
                } else {
                    selection += " AND " + feature_id;
                }
                count = mDB.update("feature", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Notifies registered observers that resources have been updated
            getContext().getContentResolver().notifyChange(uri, null);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            mDB = mDBHelper.getWritableDatabase();
            // With the table URI and a null selection, SQLiteDatabase.delete removes every row;
            // the row URI narrows the delete to one id.
            switch (sUriMatcher.match(uri)) {
            case 1:
                count = mDB.delete("feature", selection, selectionArgs);
                break;
            case 2:
                String feature_id = "_id = " + uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = feature_id;
                } else {
                    selection += " AND " + feature_id;
                }
                count = mDB.delete("feature", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Notifies registered observers that resources have been updated
            getContext().getContentResolver().notifyChange(uri, null);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return count;
    }
}
