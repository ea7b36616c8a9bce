/*
 * Keeps an SQLite table that links user ids to image ids with a score, one row per link. Rows are
 * added singly or in batches. They are read back either as lookup maps (by user, by image and by
 * pair) or as three parallel lists. Rows are removed by image id, by user id or all at once, and
 * links can be moved from one user to another. Each data method opens the database, does its work
 * and closes it before returning; the batch methods wrap their statements in one transaction.
 */
package com.htc.inteabm.faceapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.inteabm.learner.Idset;

import java.util.ArrayList;
import java.util.HashMap;

public class FaceLinkTableHelper extends SQLiteOpenHelper {

	static final String dbName = "FaceLinkDB";
	static final String FACE_LINK_TABLE = "FaceLinkTable";
	public static final int CurrentDBVer = 1;
	private static final String TAG = "FaceLinkTableHelper";
	private final String USER_ID = "UserId";
	private final String IMAGE_ID = "_id";
	private final String SCORE = "score";

	private String mSqlFace;
	private Context mContext = null;

	/**
	 * The image id column is named _id, but row_id is the key, so one image may have many rows,
	 * one per linked user.
	 */
	public FaceLinkTableHelper(Context context) {
		// Create Database
		super(context, dbName, null, CurrentDBVer);
		mContext = context;

		// Create Face Link Table
		mSqlFace = "create table " + FACE_LINK_TABLE + "( "
				+ "row_id integer primary key autoincrement," + USER_ID
				+ " integer," + IMAGE_ID + " integer," + SCORE + " integer)";

	}

	/*
	 * Called when the database is created for the first time.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failed create is only logged, which leaves the database without the table.
		try {
			db.execSQL(mSqlFace);
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		}
	}

	/**
	 * Removes all rows but keeps the table, unlike dropnCreateTable, which drops it and rebuilds
	 * it from mSqlFace.
	 */
	public void deleteTable() {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.delete(FACE_LINK_TABLE, null, null);
	}
	
	public void dropnCreateTable(){
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + FACE_LINK_TABLE);
		sqliteDatabase.execSQL(mSqlFace);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version rise drops and recreates the table, so stored links are lost; the drop and
		// the create share one transaction.
		if (oldVersion < newVersion) {
			android.util.Log.e(TAG, "FaceDBHelper onUpgrade " + oldVersion
					+ "->" + newVersion);

			android.util.Log.e(TAG, "FaceDBHelper DROP table "
					+ FACE_LINK_TABLE);
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS " + FACE_LINK_TABLE);
			db.execSQL(mSqlFace);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Returns the new row id, or -1 if the insert failed or threw. The score column is left unset.
	 */
	public long AddtoFaceLinkTable(long userID, long imageId) {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		ContentValues cvInitVals = new ContentValues();
		cvInitVals.put(USER_ID, userID);
		cvInitVals.put(IMAGE_ID, imageId);
		long result = -1;
		try {
			result = sqliteDatabase.insert(FACE_LINK_TABLE, IMAGE_ID,
					cvInitVals);
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.close();
		}

		return result;
	}

	/**
	 * The three arrays are parallel and are walked by imageId's length, so the other two must be
	 * at least that long. Any exception skips setTransactionSuccessful, so endTransaction rolls
	 * back every row of the batch.
	 */
	public void AddFace(Long[] mappedUserId, Long[] imageId, Long[] score) {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.beginTransaction();
		try {
			for (int i = 0; i < imageId.length; i++) {
				ContentValues cvInitVals = new ContentValues();
				cvInitVals.put(USER_ID, mappedUserId[i]);
				cvInitVals.put(IMAGE_ID, imageId[i]);
				cvInitVals.put(SCORE, score[i]);
				sqliteDatabase.insert(FACE_LINK_TABLE, "row_id", cvInitVals);
			}
			sqliteDatabase.setTransactionSuccessful();

		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.endTransaction();
			sqliteDatabase.close();
		}
	}

	/**
	 * Fills outHM1 with each user id mapped to its image ids and outHM2 with each image id mapped
	 * to its user ids, both in cursor order. outHM3 maps the (user, image) Idset to the score.
	 * Keys and values are boxed Longs. A user with two rows gets two entries in its list. The maps
	 * are added to, not cleared.
	 */
	public void getTables(HashMap outHM1, HashMap outHM2, HashMap outHM3) {
		SQLiteDatabase sqliteDatabase = getReadableDatabase();
		Cursor cursor = sqliteDatabase.query(FACE_LINK_TABLE, new String[] { USER_ID, IMAGE_ID, SCORE }, null, null, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int imageIDIndex = cursor.getColumnIndex(IMAGE_ID);
					int userIDIndex = cursor.getColumnIndex(USER_ID);
					int scoreIndex = cursor.getColumnIndex(SCORE);
					do {
						long uID = cursor.getLong(userIDIndex);
						long imageID = cursor.getLong(imageIDIndex);
						long scoreID = cursor.getLong(scoreIndex);
						
						if(!outHM1.containsKey(uID)){
							ArrayList imageArr = new ArrayList();
							imageArr.add(imageID);
							outHM1.put(uID, imageArr);
						} else {
							ArrayList imageArr = (ArrayList)outHM1.get(uID);
							imageArr.add(imageID);
						}
						
						if(!outHM2.containsKey(imageID)){
							ArrayList userArr = new ArrayList();
							userArr.add(uID);
							outHM2.put(imageID, userArr);
						} else {
							ArrayList userArr = (ArrayList)outHM2.get(imageID);
							userArr.add(uID);
						}
						
						Idset pair = new Idset(uID, imageID);
						outHM3.put(pair, scoreID);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
			sqliteDatabase.close();
		}
	}

	/**
	 * Appends to three parallel lists, so index k in each list belongs to the same row. Rows are
	 * ordered by image id ascending, since _id is the image id column. The lists are not cleared
	 * first.
	 */
	public void getArrayTables(ArrayList outAl1, ArrayList outAl2,
			ArrayList outAl3) {
		SQLiteDatabase sqliteDatabase = getReadableDatabase();
		Cursor cursor = sqliteDatabase.query(FACE_LINK_TABLE, new String[] {
				USER_ID, IMAGE_ID, SCORE }, null, null, null, null, "_id ASC");
		try {

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int imageIDIndex = cursor.getColumnIndex(IMAGE_ID);
					int userIDIndex = cursor.getColumnIndex(USER_ID);
					int scoreIndex = cursor.getColumnIndex(SCORE);
					do {
						long uID = cursor.getLong(userIDIndex);
						long imageID = cursor.getLong(imageIDIndex);
						long scoreID = cursor.getLong(scoreIndex);

						outAl1.add(uID);
						outAl2.add(imageID);
						outAl3.add(scoreID);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
			sqliteDatabase.close();
		}
	}

	public void DeleteRecordByMediaId(long[] mediaId) {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.beginTransaction();
		try {
			for (int i = 0; i < mediaId.length; i++) {
				sqliteDatabase.delete(FACE_LINK_TABLE, IMAGE_ID + " = ?",
						new String[] { String.valueOf(mediaId[i]) });
			}
			sqliteDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.endTransaction();
			sqliteDatabase.close();
		}
	}

	/**
	 * Each comma-separated piece is parsed as a long, so "12, 7" becomes "_id in (12,7)". If any
	 * piece fails to parse, including an empty string, the exception is logged and nothing is
	 * deleted.
	 */
	public void DeleteRecordByMediaId(String mediaIdStr) {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.beginTransaction();
		try {
			// Rebuild the comma-separated id list from parsed numbers only
			StringBuilder idList = new StringBuilder();
			for (String id : mediaIdStr.split(",")) {
				if (idList.length() > 0)
					idList.append(',');
				idList.append(Long.parseLong(id.trim()));
			}
			sqliteDatabase.delete(FACE_LINK_TABLE, IMAGE_ID + " in ("
					+ idList + ")", null);
			sqliteDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.endTransaction();
			sqliteDatabase.close();
		}
	}

	/**
	 * Moves every link of user fromUserId to user toUserId.
	 */
	public void UpdateUserId(long fromUserId, long toUserId) {
		// A user with no rows makes this a no-op; the database is closed either way.
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		ContentValues cvVals = new ContentValues();
		cvVals.put(USER_ID, toUserId);
		try {
			sqliteDatabase.update(FACE_LINK_TABLE, cvVals, USER_ID + " = ?",
					new String[] { String.valueOf(fromUserId) });
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.close();
		}
	}

	/**
	 * Runs every delete in one transaction, so a failure undoes all of them.
	 */
	public void DeleteRecordByUserId(long[] mUserID) {
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		sqliteDatabase.beginTransaction();
		try {
			for (int i = 0; i < mUserID.length; i++) {
				sqliteDatabase.delete(FACE_LINK_TABLE, USER_ID + " = ?",
						new String[] { String.valueOf(mUserID[i]) });
			}
			sqliteDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error", ex);
		} finally {
			sqliteDatabase.endTransaction();
			sqliteDatabase.close();
		}
	}

}
