/*
 * The content-provider operations that each sub-provider supplies, matching ContentProvider's own
 * methods. The context is passed in through onCreate rather than held by the outer provider.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * One of the providers behind MediaManagerProvider; it picks one by the URI's first path segment.
 */
public interface IBaseProvider {
    /**
     * Providers shown here keep the context or build their database helpers in this method, so the
     * other methods depend on it having run first.
     */
    boolean onCreate(Context context);

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort);

    Uri insert(Uri uri, ContentValues values);

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    int delete(Uri uri, String selection, String[] selectionArgs);

    int bulkInsert(Uri uri, ContentValues[] values);

    ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws android.content.OperationApplicationException;

    ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException;
}
