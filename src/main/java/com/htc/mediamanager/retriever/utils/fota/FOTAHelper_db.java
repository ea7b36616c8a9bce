/*
 * Routes the FOTAHelper query, update and delete hooks to the "groups" table of the SQLiteDatabase
 * passed to the constructor. Each hook checks the database first. When it is null, the hook logs a
 * warning and returns null or 0 instead of throwing.
 */
package com.htc.mediamanager.retriever.utils.fota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.lib1.mediamanager.LOG;

public class FOTAHelper_db extends FOTAHelper {
    private SQLiteDatabase mDataBase  = null;

    public FOTAHelper_db(Context context, SQLiteDatabase db) {
        super(context);
        mDataBase = db;
    }

    @Override
    protected Cursor queryFromMCP_Group(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        if (mDataBase != null) {
            cursor = mDataBase.query("groups", null, selection, selectionArgs, null, null, null);
        } else {
            LOG.W("FOTAHelper_db","[queryFromMCP_Group], mDatabase = null");
        }
        return cursor;
    }

    @Override
    protected int updateToMCP_Group(ContentValues values, String selection, String[] selectionArgs) {
        // Despite its name, this holds the number of rows the update affected, not a row id. A
        // result of 0 also covers a missing database.
        int rowId = 0;
        if (mDataBase != null) {
            rowId = mDataBase.update("groups", values, selection, selectionArgs);
        } else {
            LOG.W("FOTAHelper_db","[updateToMCP_Group], mDatabase = null");
        }
        return rowId;
    }

    @Override
    protected int deleteFromMCP_Group(String selection, String[] selectionArgs) {
        // Holds the number of deleted rows; with a null selection, SQLiteDatabase.delete removes
        // every row in the table.
        int rowId = 0;
        if (mDataBase != null) {
            rowId = mDataBase.delete("groups", selection, selectionArgs);
        } else {
            LOG.W("FOTAHelper_db","[deleteFromMCP_Group], mDatabase = null");
        }
        return rowId;
    }
}
