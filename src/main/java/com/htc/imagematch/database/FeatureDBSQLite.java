/*
 * Opens the "FeatureDB" SQLite database at schema version 2, creating the feature table on first
 * use and migrating version-1 databases. onCreate writes the full version-2 schema directly, so
 * onUpgrade runs only for databases that already exist at an older version. The stored Context is
 * used only so the upgrade can locate the app's files directory.
 */
package com.htc.imagematch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Creates and upgrades the FeatureDB database.
 */
public class FeatureDBSQLite extends SQLiteOpenHelper {

    private Context mContext = null;

    public FeatureDBSQLite(Context context) {
        // SQLiteOpenHelper compares version 2 with the version stored in the file and calls
        // onUpgrade when the stored one is lower; the null argument selects the default cursor
        // factory.
        super(context, "FeatureDB", null, 2);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // doc_id and path are UNIQUE, so an INSERT OR REPLACE that repeats an existing doc_id or
        // path replaces that row; both modeler columns default to OUT.
        final String SQL_CREATE_TABLE =
                "CREATE TABLE feature(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "image_id INTEGER, " +
                        "doc_id TEXT UNIQUE, " +
                        "path TEXT UNIQUE, " +
                        "ixdadex_tag BLOB, " +
                        "vima_tag BLOB, " +
                        "date_taken TIMESTAMP, " +
                        "latitude DECIMAL(9,6), " +
                        "longitude DECIMAL(9,6), " +
                        "created_time TIMESTAMP, " +
                        "state VARCHAR(10), " +
                        "ash_modeler_state VARCHAR(10) DEFAULT '" + FeatureDBContract.ModelerState.OUT.toString() + "', " +
                        "face_modeler_state VARCHAR(10) DEFAULT '" + FeatureDBContract.ModelerState.OUT.toString() + "'" +
                        ");";
        db.execSQL(SQL_CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only an upgrade from 1 to 2 does any work; every other version pair leaves the database
        // unchanged.
        switch (oldVersion) {

            case (1):

                switch (newVersion) {

                    // Adding each column with a DEFAULT fills every existing row with OUT; the two
                    // UPDATEs then map version-1 states to current ones, PROCESSED becoming NEW
                    // and DELETED becoming DELETE.
                    case (2):

                        /* add modeler state columns and migrate old states */
                        db.execSQL("ALTER TABLE feature ADD COLUMN "
                                + "ash_modeler_state VARCHAR(10) DEFAULT '"
                                + FeatureDBContract.ModelerState.OUT.toString() + "';");
                        db.execSQL("ALTER TABLE feature ADD COLUMN "
                                + "face_modeler_state VARCHAR(10) DEFAULT '"
                                + FeatureDBContract.ModelerState.OUT.toString() + "';");
                        db.execSQL("UPDATE feature SET "
                                + "state = '" + FeatureDBContract.State.NEW
                                + "' WHERE state = '" + FeatureDBContract.State.PROCESSED + "';");
                        db.execSQL("UPDATE feature SET "
                                + "state = '" + FeatureDBContract.State.DELETE
                                + "' WHERE state = '" + FeatureDBContract.State.DELETED + "';");

                        // delete the encoded file
                        String encodedFilePath = mContext.getFilesDir().getAbsolutePath() + "/encodedFile";
                        File encodedFile = new File(encodedFilePath);
                        // The result of delete is ignored, and a missing file is simply skipped.
                        if (encodedFile.exists()) {
                            encodedFile.delete();
                        }

                        break;

                    default: break;
                }

                // fall through

            default:
                break;
        }
    }
}
