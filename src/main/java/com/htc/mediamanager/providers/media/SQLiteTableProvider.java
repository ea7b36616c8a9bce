/*
 * Maps content URIs of the form TABLE or TABLE/ID onto SQLite calls for one table. Query, insert,
 * update, delete and bulk insert each pick the database through getHelper and the table through
 * getTable, narrow to one row when the second path segment is all digits, and notify observers of
 * the URI after a write that changed something. onCreate must run before any other call, since it
 * stores the context and builds the helper from the constructor's factory. Batches run inside a
 * transaction on the first operation's database while the owning MediaManagerProvider applies
 * them; without an owner a batch is refused.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The part the table providers behind MediaManagerProvider share: content://mediamanager/TABLE[/_id]
 * reads and writes the table of that name in the database the subclass opens.
 */
public abstract class SQLiteTableProvider implements IBaseProvider {
    protected Context mContext;
    /**
     * Owner that applies batches; null makes applyBatch throw.
     */
    private final MediaManagerProvider mProvider;
    /**
     * Called once in onCreate; when null, mHelper stays null, so a subclass that passes null must
     * override getHelper.
     */
    private final Function<Context, SQLiteOpenHelper> mHelperFactory;
    private SQLiteOpenHelper mHelper;

    protected SQLiteTableProvider(MediaManagerProvider provider) {
        // No helper factory: the subclass supplies its databases by overriding getHelper.
        this(provider, null);
    }

    /** helper: opens the one database that holds all of this provider's tables (in onCreate). */
    protected SQLiteTableProvider(MediaManagerProvider provider, Function<Context, SQLiteOpenHelper> helper) {
        mProvider = provider;
        mHelperFactory = helper;
    }

    /** The database that holds the table of this URI: by default the one the constructor's helper opens. */
    protected SQLiteOpenHelper getHelper(Uri uri) {
        return mHelper;
    }

    /** The table (or view) of this URI; by default the first path segment. */
    protected String getTable(Uri uri) {
        // An empty path throws here, since get(0) on an empty list fails, so every URI must name a
        // table.
        return uri.getPathSegments().get(0);
    }

    @Override
    public boolean onCreate(Context context) {
        mContext = context;
        if (mHelperFactory != null) {
            // Built here rather than in the constructor because the factory needs the context.
            mHelper = mHelperFactory.apply(context);
        }
        return true;
    }

    /** The row id the URI names, or null. */
    private static String id(Uri uri) {
        List<String> seg = uri.getPathSegments();
        // Example: /groups/12 gives "12", while /groups/abc and /groups give null, so the URI then
        // stands for the whole table.
        String id = seg.size() > 1 ? seg.get(1) : null;
        return id == null || !TextUtils.isDigitsOnly(id) ? null : id;
    }

    /**
     * Puts the row id test before the caller's selection and wraps the selection in parentheses so
     * an OR inside it cannot escape the id test. Example: /albums/5 with "filter=1" gives "_id=?
     * AND (filter=1)".
     */
    private static String where(Uri uri, String selection) {
        if (id(uri) == null) {
            return selection;
        }
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    /** The arguments of where(uri, selection): the row id first, then the selection's. */
    static String[] args(String id, String[] selectionArgs) {
        if (id == null) {
            return selectionArgs;
        }
        // A null selection array counts as empty: id 7 with null gives {"7"}, and with {"a","b"}
        // gives {"7","a","b"}, matching the placeholder order where builds.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = id;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    protected void notifyChange(Uri uri) {
        mContext.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        // A missing limit query parameter passes null, which SQLiteDatabase.query treats as no
        // limit.
        Cursor c = getHelper(uri).getReadableDatabase().query(getTable(uri), projection, where(uri, selection),
                args(id(uri), selectionArgs), null, null, sort, uri.getQueryParameter("limit"));
        // Registers the URI so a later notifyChange on it tells this cursor's observers to reload.
        c.setNotificationUri(mContext.getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes a row that clashes on a UNIQUE column and inserts the new one,
        // so inserting a known key overwrites rather than fails.
        long id = getHelper(uri).getWritableDatabase().insertWithOnConflict(getTable(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure; null tells the caller nothing was written,
        // and no change is sent.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = getHelper(uri).getWritableDatabase().update(getTable(uri), values, where(uri, selection),
                args(id(uri), selectionArgs));
        // Observers are told only when some row changed.
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = getHelper(uri).getWritableDatabase().delete(getTable(uri), where(uri, selection),
                args(id(uri), selectionArgs));
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getHelper(uri).getWritableDatabase();
        int n = 0;
        // One transaction for all rows: they commit together, a row that returns -1 is skipped
        // without stopping the others, and an exception skips setTransactionSuccessful so
        // endTransaction rolls the whole set back.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insertWithOnConflict(getTable(uri), null, v, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    n++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole batch instead of one per row.
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** All operations run in one transaction of the first operation's database, through MediaManagerProvider. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (mProvider == null) {
            throw new OperationApplicationException("no batch for " + operations.get(0).getUri());
        }
        // The transaction covers only the first operation's database. If the owner's helper
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back the writes
        // made within it.
        SQLiteDatabase db = getHelper(operations.get(0).getUri()).getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = mProvider.applyBatchHelper(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Table rows hold no files, so every open is refused.
        throw new FileNotFoundException("No files in " + uri);
    }
}
