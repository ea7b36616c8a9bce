package com.htc.imagematch.database;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * This class helps doing batch operations using transactions.
 */
public class FeatureDBHelperTransaction {

    public final static String TAG = FeatureDBHelperTransaction.class.getSimpleName();

    private final FeatureDBSQLite mDBHelper;

    private final SQLiteDatabase mDB;

    private SQLiteStatement mStatement;

    /**
     * Opens a writable connection up front. One instance serves one batch, because endTransaction
     * closes this connection and nothing reopens it.
     */
    public FeatureDBHelperTransaction(Context context) {
        mDBHelper = new FeatureDBSQLite(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * Prepare precompiled statement and begin transaction.
     *
     * @param statement  SQL statement to be compiled (use ? to represent variables).
     */
    public void beginTransaction(String statement) {
        // The statement is compiled before the transaction starts. The bind methods rely on it, so
        // a beginTransaction call must come first or mStatement is null.
        mStatement = mDB.compileStatement(statement);
        mDB.beginTransaction();
    }

    /**
     * Commit transaction and close the database.
     */
    public void endTransaction() {
        // endTransaction always marks the transaction successful. Every insert that ran is
        // committed, including those before a failed row, which only returned -1.
        mStatement = null;
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        mDB.close();
    }

    /**
     * Prepare precompiled statement and begin transaction to insert cloud feature item.
     */
    public void beginTransactionCloudFeature() {
        // created_time is captured once, as a literal, when the batch begins. Every row in the
        // batch gets the same timestamp. INSERT OR REPLACE means a row with an existing doc_id
        // replaces the old row.
        String sql = "INSERT OR REPLACE INTO feature ("
                + "'image_id', "
                + "'doc_id', "
                + "'ixdadex_tag', "
                + "'state', "
                + "'ash_modeler_state', "
                + "'face_modeler_state', "
                + "'created_time'"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, ?"
                + ", '" + System.currentTimeMillis() + "'"
                + ")";

        beginTransaction(sql);
    }

    /**
     * Insert cloud feature item using the precompiled statement.
     *
     * @return The row ID of the newly inserted row, or -1 if an error occurred.
     */
    public long bindCloudFeature(long image_id, String doc_id, byte[] omrontag, FeatureDBContract.State state, FeatureDBContract.ModelerState ash_modeler_state, FeatureDBContract.ModelerState face_modeler_state) {
        long serverFeatureRowId = -1;
        try {
            // Clears the previous row's values so a row never inherits the last row's bindings.
            mStatement.clearBindings();
            mStatement.bindLong(1, image_id);
            mStatement.bindString(2, doc_id);
            mStatement.bindBlob(3, omrontag);
            // state must not be null; its NullPointerException is not caught below.
            mStatement.bindString(4, state.toString());
            // A null modeler state is stored as OUT, the same value as the column default.
            if (ash_modeler_state != null) {
                mStatement.bindString(5, ash_modeler_state.toString());
            } else {
                mStatement.bindString(5, FeatureDBContract.ModelerState.OUT.toString());
            }
            if (face_modeler_state != null) {
                mStatement.bindString(6, face_modeler_state.toString());
            } else {
                mStatement.bindString(6, FeatureDBContract.ModelerState.OUT.toString());
            }

            serverFeatureRowId = mStatement.executeInsert();
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "bindCloudFeature: " + e.toString());
        }
        return serverFeatureRowId;
    }

    /**
     * Prepare precompiled statement and begin transaction to insert local feature item.
     */
    public void beginTransactionLocalFeature() {
        // This is the same layout with path instead of doc_id, so doc_id stays NULL. A row with an
        // existing path is replaced.
        String sql = "INSERT OR REPLACE INTO feature ("
                + "'image_id', "
                + "'path', "
                + "'ixdadex_tag', "
                + "'state', "
                + "'ash_modeler_state', "
                + "'face_modeler_state', "
                + "'created_time'"
                + ") VALUES ("
                + "?, ?, ?, ?, ?, ?"
                + ", '" + System.currentTimeMillis() + "'"
                + ")";

        beginTransaction(sql);
    }

    /**
     * Insert local feature item using the precompiled statement.
     *
     * @return The row ID of the newly inserted row, or -1 if an error occurred.
     */
    public long bindLocalFeature(long image_id, String path, byte[] omrontag, FeatureDBContract.State state, FeatureDBContract.ModelerState ash_modeler_state, FeatureDBContract.ModelerState face_modeler_state) {
        long localFeatureRowId = -1;

        try {
            mStatement.clearBindings();
            mStatement.bindLong(1, image_id);
            mStatement.bindString(2, path);
            mStatement.bindBlob(3, omrontag);
            mStatement.bindString(4, state.toString());
            if (ash_modeler_state != null) {
                mStatement.bindString(5, ash_modeler_state.toString());
            } else {
                mStatement.bindString(5, FeatureDBContract.ModelerState.OUT.toString());
            }
            if (face_modeler_state != null) {
                mStatement.bindString(6, face_modeler_state.toString());
            } else {
                mStatement.bindString(6, FeatureDBContract.ModelerState.OUT.toString());
            }

            localFeatureRowId = mStatement.executeInsert();
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "bindLocalFeature: " + e.toString());
        }
        return localFeatureRowId;
    }
}
