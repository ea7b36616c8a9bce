/*
 * Stores one fixed-length feature vector per media item in a local SQLite table keyed by the media
 * provider id, together with its file path, an EXIF time and GPS latitude/longitude. Float vectors
 * are packed into big-endian BLOBs by the static converters at the end, and the bulk readers
 * unpack them back into float[] rows. Most methods that touch the database open it through the
 * helper, do their work (batches inside one transaction) and close it before returning, so callers
 * keep no connection between calls. Raising the schema version copies the database file to
 * external storage, then drops and rebuilds the table empty.
 */
package com.htc.inteabm.featuredb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AFeatureDBHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade, which wipes every
	 * stored feature.
	 */
	public static final int CurrentDBVer = 4;
	private static final String TAG = "AFeatureDBHelper";

	/**
	 * Kept only for its content resolver, which the path-based AddFeature uses to look up a media
	 * id.
	 */
	private Context mContext = null;

/****** DB attribute ******/	
	static final String dbName = "AFeatureDB";
	static final String AFeatureTable = "AFeatureTable";

	/****** AFeatureTable columns name ******/
	static final String colMediaProviderID = "MediaProviderID";
	static final String colPath = "Path";
	static final String colFeatureArray = "FeatureArray";
	static final String colExifTime = "ExifTime";
	static final String colExifGPSLat = "ExifGPSLat";
	static final String colExifGPSLon = "ExifGPSLon";

	/**
	 * Default ordering for the readers: newest media id first.
	 */
	static final String strSortBy = colMediaProviderID + " DESC";

	public AFeatureDBHelper(Context context) {
		super(context, dbName, null, CurrentDBVer);	
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The media id is the INTEGER PRIMARY KEY, so it doubles as the SQLite row id and a
			// second insert with the same id is rejected.
			final String sCreateFaceTable = 
					"CREATE TABLE "+AFeatureTable+" ("
					+ colMediaProviderID +" INTEGER PRIMARY KEY , "
					+ colPath + " TEXT , "
					+ colFeatureArray + " BLOB , " 
					+ colExifTime + " INTEGER , "
					+ colExifGPSLat + " REAL , "
					+ colExifGPSLon + " REAL )";
			db.execSQL(sCreateFaceTable);
		} catch (Exception e) {
			// Errors are only logged, so a failed create leaves the helper open with no table and
			// later queries fail instead.
			Log.e(TAG, "Error", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			Log.i(TAG, "AFeatureDBHelper onUpgrade " + oldVersion + "->" + newVersion);
			
			// Backup DB
			String backupPath = Environment.getExternalStorageDirectory().toString()+"/adaptive/DB_v2_Backup.db";
			// The copy is taken before the drop below, so the backup file still holds the
			// old-version rows.
			BackupDB(db, backupPath);

			// Drop previous table
			Log.i(TAG, "AFeatureDBHelper DROP table AFeatureTable");
			db.execSQL("DROP TABLE IF EXISTS " + AFeatureTable);
			// Recreates the table empty; features must be computed and added again after any
			// version change.
			onCreate(db);
		}
	}

	public long getLastRowId() {
		// Stays -1 when the table has no rows.
		long lastRow = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT " + colMediaProviderID + " From "
				+ AFeatureTable + " ORDER BY " + colMediaProviderID + " DESC limit 1", null);
		// The query sorts by id descending with limit 1, so the first row holds the largest media
		// id.
		try {
			if (cursor != null && cursor.moveToFirst())
				lastRow = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
		return lastRow;
	}

	/**
	 * Caller supplies the media id, which must not already be in the table for the insert to
	 * succeed.
	 */
	public long AddFeature(long id, String path, byte[] feature, long exifTime, 
			               float exifGPS_Lat, float exifGPS_Lon) {

		SQLiteDatabase db = this.getWritableDatabase();

		long result = 0;
		ContentValues values = new ContentValues();
		values.put(colMediaProviderID, id);        	
		values.put(colPath, path);
		values.put(colFeatureArray, feature);		
		values.put(colExifTime, exifTime);
		values.put(colExifGPSLat, exifGPS_Lat);
		values.put(colExifGPSLon, exifGPS_Lon);        

		try {
			// SQLiteDatabase.insert returns the new row id, here equal to the media id, or -1 on a
			// failure such as a duplicate key; 0 is left only if something outside that call
			// throws.
			result = db.insert(AFeatureTable, colMediaProviderID, values);
		} catch (Exception e) {    
			Log.e(TAG, "Error", e);				
		}
		db.close();
		return result;
	}

	/**
	 * Rewrites every column of the row whose media id matches.
	 */
	public long UpdateFeature(long id, String path, byte[] feature, long exifTime, 
			 				  float exifGPS_Lat, float exifGPS_Lon) {

		SQLiteDatabase db = this.getWritableDatabase();

		long result = 0;
		ContentValues values = new ContentValues();
		values.put(colMediaProviderID, id);        	
		values.put(colPath, path);
		values.put(colFeatureArray, feature);		
		values.put(colExifTime, exifTime);
		values.put(colExifGPSLat, exifGPS_Lat);
		values.put(colExifGPSLon, exifGPS_Lon);        

		try {
			// Returns the number of rows changed: 1 when the id exists, 0 when it does not, so no
			// row is created here.
			result = db.update(AFeatureTable, values, colMediaProviderID + " = ?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {    
			Log.e(TAG, "Error", e);				
		}
		db.close();
		return result;
	}
	
	public long AddFeature(String path, byte[] feature, long exifTime, 
            float exifGPS_Lat, float exifGPS_Lon) {

		long result;
		// Maps the file path to its media store id; -1 means the path is not in the media store
		// and nothing is written.
		long id = MediaManagerStoreHelper.queryMediaId(mContext.getContentResolver(), path);
		if (id == -1)
		{
			Log.e(TAG, "AddFeature failed. " + path + " doesn't exist.");
			result = -1;
		}
		else
		{
			result = AddFeature(id, path, feature, exifTime, exifGPS_Lat, exifGPS_Lon);
		}
		return result;		
	}

	public long AddFeature(String path, float[] feature, long exifTime, 
            float exifGPS_Lat, float exifGPS_Lon) {

		// Each float becomes 4 bytes, so a 128-float vector is stored as a 512-byte BLOB.
		return AddFeature(path, FloatArraytoByteArray(feature), exifTime, 
				          exifGPS_Lat, exifGPS_Lon);
	}
		
	/**
	 * All six arrays are parallel and read at the same index i; the loop runs over imageId.length,
	 * so the others must be at least that long.
	 */
	public void AddFeature(long[] imageId, String[] path, float[][] feature, long[] exifTime, float[] exifGPS_Lat, float[] exifGPS_Lon) {

		// Reading feature[0] requires at least one feature row; the rows built here are replaced
		// by the converted arrays in the loop below.
		int[] row_col = {feature.length, feature[0].length};
		byte[][] f_byte = (byte[][])Array.newInstance(byte.class, row_col);
		for(int i = 0; i < feature.length; i++) {
			f_byte[i] = FloatArraytoByteArray(feature[i]);
		}

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues[] values_array = new ContentValues[imageId.length];
		for (int i = 0; i < imageId.length; i++){
			values_array[i] = new ContentValues();
			values_array[i].put(colMediaProviderID, imageId[i]);
			values_array[i].put(colPath, path[i]);
			values_array[i].put(colFeatureArray, f_byte[i]);
			values_array[i].put(colExifTime, exifTime[i]);
			values_array[i].put(colExifGPSLat, exifGPS_Lat[i]);
			values_array[i].put(colExifGPSLon, exifGPS_Lon[i]);
		}

		// One transaction for the whole batch so the inserts commit together; insert itself
		// returns -1 on a rejected row, so a duplicate id skips that row while the others still
		// commit.
		db.beginTransaction();
		try {
			for (int i = 0; i < values_array.length; i++) {
				db.insert(AFeatureTable, colMediaProviderID, values_array[i]);
			}
			db.setTransactionSuccessful();        	
		} catch (Exception e) {
			Log.e(TAG, "Error", e);				
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Same parallel-array layout and conversion as the batch insert; ids missing from the table
	 * are updated zero times without error.
	 */
	public void UpdateFeature(long[] imageId, String[] path, float[][] feature, 
			                  long[] exifTime, float[] exifGPS_Lat, float[] exifGPS_Lon) {

		int[] row_col = {feature.length, feature[0].length};
		byte[][] f_byte = (byte[][])Array.newInstance(byte.class, row_col);
		for(int i = 0; i < feature.length; i++) {
			f_byte[i] = FloatArraytoByteArray(feature[i]);
		}

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues[] values_array = new ContentValues[imageId.length];
		for (int i = 0; i < imageId.length; i++){
			values_array[i] = new ContentValues();
			values_array[i].put(colMediaProviderID, imageId[i]);
			values_array[i].put(colPath, path[i]);
			values_array[i].put(colFeatureArray, f_byte[i]);
			values_array[i].put(colExifTime, exifTime[i]);
			values_array[i].put(colExifGPSLat, exifGPS_Lat[i]);
			values_array[i].put(colExifGPSLon, exifGPS_Lon[i]);
		}

		db.beginTransaction();
		try {
			for (int i = 0; i < values_array.length; i++) {
				db.update(AFeatureTable, values_array[i], colMediaProviderID + " = ?",
							new String[] { String.valueOf(imageId[i]) });
			}
			db.setTransactionSuccessful();        	
		} catch (Exception e) {
			Log.e(TAG, "Error", e);				
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	
	/**
	 * The cursor must include the feature column and be positioned on a row; the raw bytes are
	 * returned without decoding.
	 */
	public byte[] GetFeature(Cursor c){
		int index = c.getColumnIndex(colFeatureArray);
		return c.getBlob(index);
	}
	
	private long GetImageID(Cursor c, int index){
		if (index < 0)
			c.getColumnIndex(colMediaProviderID);
		return c.getInt(index);
	}

	/**
	 * A negative index makes it look the path column up by name; otherwise the given index is used
	 * as is.
	 */
	private String GetFilePath(Cursor c, int index){
		if (index < 0)
			index = c.getColumnIndex(colPath);
		return c.getString(index);
	}

	public boolean DBToTextfile(OutputStream fos){

		SQLiteDatabase db = this.getReadableDatabase();		
		// The version stored in the open file picks the decoding below: version 1 rows hold
		// doubles, version 2 and later hold floats.
		int ver = db.getVersion();
		Log.i(TAG, "DBToTextfile. DB ver=" + ver);
		
		boolean ret = true;
		Cursor cur = db.query(AFeatureTable,				// Table to Query 
							new String[] { colPath, colFeatureArray}, // columns to return 
							null, 							// columns for the WHERE clause 
							null,							// values for the WHERE clause 
							null, 							// columns to group by 
							null,							// columns to filter by row groups 
							strSortBy);

		if(cur != null) {
			OutputStreamWriter strWriter = new OutputStreamWriter(fos);

			int index = 0;
			// Rows come newest id first; an empty table leaves the cursor after the last row, so
			// the loop is skipped and true is returned.
			cur.moveToFirst();
			index = cur.getColumnIndex(colPath);
			while (!cur.isAfterLast()) {
				byte[] temp = GetFeature(cur);
				String path = GetFilePath(cur, index);

				// Advancing before formatting is harmless because the bytes and path of this row
				// were already read.
				cur.moveToNext();

				String sFeature = "";
				if (ver == 1) {
					// V1 use double[] array
					sFeature = Utils.ArrayToString(ByteArraytoDoubleArray(temp, 0), true);
				} else if (ver >= 2) {
					// V2 use float[] array 
					sFeature = Utils.ArrayToString(ByteArraytoFloatArray(temp), true);
				} else {
					Log.e(TAG, "version is not supported");
				}

				try {
					strWriter.write(path);
					strWriter.write(", ");
					strWriter.write(sFeature);  		
				} catch (IOException e) {
					e.printStackTrace();
					ret = false;
					// Stops at the first write failure and reports false; rows already written
					// stay in the stream.
					break;
				}      			
			}

			try {
				// Closing the writer also closes the OutputStream passed in, so the caller must
				// not reuse it.
				strWriter.close();
				Log.i(TAG, "DBToTextfile is done");
			} catch (IOException e) {
				Log.e(TAG, "DBToTextfile failed to close file.");
				e.printStackTrace();
			}
			cur.close();
			db.close();
		}
		else {
			ret = false;
			Log.e(TAG, "DBToTextfile: cursor is null");
		}
		return ret;

	}
	
	public boolean isEmpty() {

		SQLiteDatabase db = this.getReadableDatabase();		
		boolean ret = true;
		// The limit "0, 1" means offset 0 and one row, so at most a single row is fetched.
		Cursor cur = db.query(AFeatureTable, 		// Table to Query 
							new String[] { colPath, colFeatureArray}, // columns to return 
							null, 					// columns for the WHERE clause 
							null,					// values for the WHERE clause 
							null, 							// columns to group by 
							null,							// columns to filter by row groups 
							null,
						    "0, 1");

		int index = cur.getColumnIndex(colPath);
		cur.moveToFirst();

		// The loop body runs at most once; reaching it means a row exists, so the table is
		// reported non-empty.
		while (!cur.isAfterLast()) {
			byte[] temp = GetFeature(cur);
			String path = GetFilePath(cur, index);

			cur.moveToNext();

			double[] db_bin_feature_double = ByteArraytoDoubleArray(temp, 0);
			ret = false;
			break;
		}      

		cur.close();
		db.close();
		return ret;
	}

	public void DeleteAllDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes all rows while keeping the table and its schema.
		db.delete(AFeatureTable, null, null);
		db.close();
	}

	public boolean BackupDB(SQLiteDatabase db_old, String backup_path) {

		// With no database given, the helper's own database is opened to find the file path.
		if (db_old == null) {
			db_old = getReadableDatabase();
		}

		String old_path = db_old.getPath();
		File file_old = new File(old_path);
		File file_new = new File(backup_path);

		boolean ret = true;
		try {
			// Copies the database file byte for byte; the result is false only when the copy
			// throws IOException.
			Utils.Copy(file_old, file_new);
		} catch (IOException e) {
			Log.e(TAG, "Failed to copy from " + old_path + " to " + backup_path);
			ret = false;
		}
		return ret;
	}

	/**
	 * Each id is deleted with a bound parameter, and all deletes share one transaction so they
	 * commit together.
	 */
	public void DeleteRecordByID(long[] id) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < id.length; i++){
				db.delete(AFeatureTable, colMediaProviderID + " = ?", new String[] { String.valueOf(id[i]) });
			}
			db.setTransactionSuccessful();        	
		} catch (Exception e) {
			Log.e(TAG, "Error", e);				
		} finally {
			db.endTransaction();
			db.close();
		}			
	}

	public void DeleteRecordByID(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			// The id string passes through toIdList, so only numeric entries reach the IN clause;
			// "5, x,7" becomes "in (5,7)".
			db.delete(AFeatureTable, colMediaProviderID + " in (" + toIdList(id) + ")", null);
			db.setTransactionSuccessful();        	
		} catch (Exception e) {
			Log.e(TAG, "Error", e);				
		} finally {
			db.endTransaction();
			db.close();
		}			
	}

	// Keeps only the numeric ids of a comma-separated list so it can be placed in an IN clause
	private static String toIdList(String ids) {
		// Parsed values are appended back as longs, so " 007" is written as 7 and blank or
		// non-numeric parts vanish.
		StringBuilder list = new StringBuilder();
		// A null list yields an empty string.
		if (ids == null)
			return list.toString();
		for (String part : ids.split(",")) {
			try {
				long value = Long.parseLong(part.trim());
				if (list.length() > 0)
					list.append(',');
				list.append(value);
			} catch (NumberFormatException e) {
				// not an id, skipped
			}
		}
		return list.toString();
	}

	public String GetImagePathByID(long id) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query(AFeatureTable,				// Table to Query 
							new String[] {colPath}, 				// columns to return 
							colMediaProviderID + " = ?",			// columns for the WHERE clause 
							new String[]{String.valueOf(id)},		// values for the WHERE clause 
							null, 								// columns to group by 
							null,								// columns to filter by row groups 
							strSortBy);

		String path = null;
		try {
			// Returns null when no row has this id; the id is the key, so at most one row matches.
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(colPath));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
		return path;    	
	}

	/**
	 * Appends one decoded float[] per row to the caller's list, newest id first; existing entries
	 * are kept.
	 */
	public void GetVIMAFeatures(ArrayList rawData) {

		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor cur = db.query(AFeatureTable,				// Table to Query 
							new String[] { colFeatureArray}, // columns to return 
							null, 							// columns for the WHERE clause 
							null,							// values for the WHERE clause 
							null, 							// columns to group by 
							null,							// columns to filter by row groups 
							strSortBy);

		try {
			if (cur != null && cur.moveToFirst()) {
				int index = cur.getColumnIndex(colFeatureArray);
				while(true)
				{        		        			        			
					byte[] temp = cur.getBlob(index);
					// Length is the BLOB size divided by 4, so a 512-byte BLOB gives 128 floats.
					float[] sig = ByteArraytoFloatArray(temp);
					rawData.add(sig);    			

					if(!cur.moveToNext())
						break;
				}			
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			cur.close();
			db.close();
		}
	}

	public void GetPathandId(ArrayList path, ArrayList id) {

		SQLiteDatabase db = this.getReadableDatabase();		
		// No ordering is given, so rows come in SQLite's own order; path and id are appended at
		// the same position in the two lists.
		Cursor cur = db.query(AFeatureTable,				// Table to Query 
							new String[] { colPath, colMediaProviderID}, // columns to return 
							null, 							// columns for the WHERE clause 
							null,							// values for the WHERE clause 
							null, 							// columns to group by 
							null,							// columns to filter by row groups 
							null);

		try {
			if (cur != null && cur.moveToFirst()) {
				int index_Path = cur.getColumnIndexOrThrow(colPath);
				int index_Id = cur.getColumnIndex(colMediaProviderID);
				while(true)
				{        		        			        			
					path.add(cur.getString(index_Path));
					id.add(cur.getLong(index_Id));    			
					if(!cur.moveToNext())
						break;
				}			
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			cur.close();
			db.close();
		}

	}

	/**
	 * Fills four caller-supplied lists in parallel, one entry per row at the same position;
	 * excludeIds is a comma-separated list of media ids to leave out.
	 */
	public void GetAllNeeded(ArrayList path, ArrayList time, ArrayList id, ArrayList rawData, 
							 String excludeIds) {

		SQLiteDatabase db = this.getReadableDatabase();		

		String strWhere;
		String strQuery = "SELECT * FROM " + AFeatureTable;
		if (excludeIds != null) {
			// toIdList keeps only numeric ids, so "3,4" produces "MediaProviderID not in (3,4)".
			strWhere = colMediaProviderID + " not in (" + toIdList(excludeIds.toString()) + ")"; 
			strQuery += " where " + strWhere;
		}

		Cursor cur = db.rawQuery(strQuery, null);

		try {
			if (cur != null && cur.moveToFirst()) {
				int index_Path = cur.getColumnIndexOrThrow(colPath);
				int index_ExifTime = cur.getColumnIndexOrThrow(colExifTime);
				int index_Id = cur.getColumnIndex(colMediaProviderID);
				int index = cur.getColumnIndex(colFeatureArray);

				while(true)	{
					byte[] temp = cur.getBlob(index);        		        			        			
					path.add(cur.getString(index_Path));
					id.add(cur.getLong(index_Id));    			
					// The EXIF time is read as a long, matching the INTEGER column written by the
					// add methods.
					time.add(cur.getLong(index_ExifTime));

					float[] sig = ByteArraytoFloatArray(temp);
					rawData.add(sig);    			

					if(!cur.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			cur.close();
			db.close();
		}
	}

	/**
	 * Fills the id and path lists in the same newest-first order as the returned matrix, so index
	 * i in all three refers to one row; returns null when the table is empty.
	 */
	public float[][] DBToFloatArray(ArrayList id, ArrayList path){
		float[][] feature_Array_new = null;
		ArrayList<float[]> feature_list = new ArrayList<float[]>();

		SQLiteDatabase db = getWritableDatabase();
		Cursor cur = db.query(AFeatureTable,				// Table to Query 
							new String[] {colFeatureArray, colMediaProviderID, colPath}, // columns to return 
							null, 							// columns for the WHERE clause 
							null,							// values for the WHERE clause 
							null, 							// columns to group by 
							null,							// columns to filter by row groups 
							strSortBy);
		if (cur == null) {
			Log.e(TAG, "DBToFloatArray: cursor is null");
			return null;
		}

		int index_id;
		int index_path;
		try
		{
			// On an empty table the cursor is already after the last row, so the loop is skipped
			// and the matrix stays null.
			cur.moveToFirst();
			index_id = cur.getColumnIndex(colMediaProviderID);
			index_path = cur.getColumnIndex(colPath);
			while (!cur.isAfterLast())
			{        		        			        			
				byte[] temp = GetFeature(cur);
				id.add(GetImageID(cur, index_id));
				path.add(GetFilePath(cur, index_path));

				float[] sig = ByteArraytoFloatArray(temp);
				feature_list.add(sig);
				cur.moveToNext();
			}

			if (feature_list.size() > 0)
			{
				int[] feature_array_size = new int[2];
				feature_array_size[0] = feature_list.size();
				// The second dimension is taken from the first row only; each row is then replaced
				// by its own decoded array, whatever its length.
				feature_array_size[1] = feature_list.get(0).length;
				feature_Array_new = (float[][])Array.newInstance(float.class, feature_array_size);
				for (int i = 0 ; i < feature_list.size(); i++)
					feature_Array_new[i] = feature_list.get(i);			
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			db.close();
		}		

		return feature_Array_new;
	}

	/**
	 * Returns every stored media id, ascending when sortByASC is true and otherwise newest first;
	 * null when the table is empty or the query returns no cursor.
	 */
	public long[] DBToImageIdArray(boolean sortByASC) {

		long[] result = null;

		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor cur = db.query(AFeatureTable, 	// Table to Query 
				new String[] {colMediaProviderID}, // columns to return 
				null, 					// columns for the WHERE clause 
				null,					// values for the WHERE clause 
				null, 					// columns to group by 
				null,					// columns to filter by row groups 
				(sortByASC) ? colMediaProviderID+" ASC" : strSortBy);

		if (cur == null) {
			db.close();
			return null;
		}

		// Checking the count first lets the empty case return null instead of a zero-length array.
		if (cur.getCount() <= 0) {
			cur.close();
			db.close();
			return null;
		}

		result = new long[cur.getCount()];
		try {
			int index_id;

			if (cur.moveToFirst()) {
				index_id = cur.getColumnIndexOrThrow(colMediaProviderID);

				int idx = 0;
				result = new long[cur.getCount()];
				while(true) {
					result[idx++] = cur.getLong(index_id);

					if(!cur.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
			db.close();
		}
		return result;
	}

	/**
	 * ByteBuffer defaults to big-endian, so each float becomes its 4 IEEE-754 bytes with the most
	 * significant byte first; 3 floats give 12 bytes.
	 */
	public static byte[] FloatArraytoByteArray(float[] fa) {
		byte[] BArray = new byte[fa.length*4];
		ByteBuffer.wrap(BArray).asFloatBuffer().put(fa);
		return BArray;
	}

	public static float[] ByteArraytoFloatArray(byte[] data) {

		// Integer division drops any trailing bytes: a 10-byte input yields 2 floats and ignores
		// the last 2 bytes.
		float[] temp_feature = new float[data.length/4];
		ByteBuffer.wrap(data).asFloatBuffer().get(temp_feature);
		return temp_feature;
	}

	public static byte[] DoubleArraytoByteArray(double[] doubleArray) {

		byte[] byteArray = null;

		if (doubleArray != null)
		{
			// Null input returns null; otherwise 8 big-endian bytes per double, written at
			// absolute offsets i*8.
			byteArray = new byte[doubleArray.length * 8]; // double size is = 8 byte
			ByteBuffer buffer = ByteBuffer.wrap(byteArray);
			for (int i = 0; i < doubleArray.length; i++)
				buffer.putDouble(i*8, doubleArray[i]);		    
		}

		return byteArray;
	}

	public static double[] ByteArraytoDoubleArray(byte[] byteArray, int startAt) {

		double[] doubleArray = null;

		if (byteArray != null)
		{
			// Trailing bytes beyond a multiple of 8 are ignored.
			int size = byteArray.length / 8; // double size is = 8 byte
			// The first startAt slots stay 0.0; for 16 bytes and startAt 1 the result has length
			// 3: 0.0, then the two decoded doubles.
			doubleArray = new double[startAt + size];
			ByteBuffer buffer = ByteBuffer.wrap(byteArray);
			for (int i = 0; i < size; i++)
				doubleArray[startAt + i] = buffer.getDouble(i*8);		    
		}

		return doubleArray;
	}	

	public static byte[] toByteArray(double value) {
		byte[] bytes = new byte[Double.SIZE/8];
		ByteBuffer.wrap(bytes).putDouble(value);
		return bytes;
	}

	public static double toDouble(byte[] bytes) {
		// Reads only the first 8 bytes in big-endian order; shorter input throws
		// BufferUnderflowException.
		return ByteBuffer.wrap(bytes).getDouble();
	}
}
