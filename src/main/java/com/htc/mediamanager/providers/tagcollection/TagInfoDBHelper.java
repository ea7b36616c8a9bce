/*
 * Defines and migrates the SQLite schema for tags. It holds a tag table, a table linking
 * media-provider image ids to tag ids, and a second link table keyed by document id.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * below DATABASE_VERSION.
 */
package com.htc.mediamanager.providers.tagcollection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TagInfoDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Tag_info";

	public TagInfoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_Tag_info_Table = "CREATE TABLE Tag_info_Table ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, Tag_name TEXT, " 
				+ "Tag_type INTEGER, Last_Modified_time TEXT)";

		db.execSQL(CREATE_Tag_info_Table);
		// Adding First through a separate ALTER leaves a new database with the same Tag_info_Table
		// columns as one migrated by onUpgrade.
		String ADD_col_First = "ALTER TABLE Tag_info_Table"
				+ " ADD First INTEGER";
		db.execSQL(ADD_col_First);

		// The UNIQUE pair rejects a second row for the same image id and tag id instead of storing
		// a duplicate.
		String CREATE_Image_tab_Table = "CREATE TABLE Image_tab_Table ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, Media_Provider_image_id INTEGER, " 
				+ "Tag_id INTEGER,  UNIQUE (Media_Provider_image_id,Tag_id))";
		db.execSQL(CREATE_Image_tab_Table);
		
		String CREATE_Image_tab_Table_neg = "CREATE TABLE Neg_Image_tab_Table ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, Doc_id String, " 
				+ "Tag_id INTEGER,  UNIQUE (Doc_id,Tag_id))";
		db.execSQL(CREATE_Image_tab_Table_neg);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 1 to 2 is handled; any other version pair leaves the schema
		// unchanged.
		if (oldVersion == 1 && newVersion == 2) {
			String CREATE_Image_tab_Table_neg = "CREATE TABLE Neg_Image_tab_Table ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, Doc_id String, " 
					+ "Tag_id INTEGER,  UNIQUE (Doc_id,Tag_id))";
			// Dropping first lets the CREATE succeed even if the table already exists, but it
			// discards any rows it held.
			db.execSQL("DROP TABLE IF EXISTS Neg_Image_tab_Table");
			db.execSQL(CREATE_Image_tab_Table_neg);
			String ADD_col_First = "ALTER TABLE Tag_info_Table"
					+ " ADD First INTEGER";
			db.execSQL(ADD_col_First);
		}
	}

}
