package com.htc.inteabm.geoinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.htc.inteabm.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * GeoDBHelper: sqlite database for geo-related information
 * method:
 * OnCreate(...)
 *     : creates geo information table
 * OnUpgrade(..)
 * 	  : deletes geo information tables, and create a new one
 * AddGeoInfo(...)
 *    : adds a new record
 * AddGeoInfo(...)
 * 	  : adds multiple records
 * UpdateGeoInfo(...)
 *    : updates a certain record with a value object
 * UpdateGeoInfo(...)
 *    : updates multiple record with a list of values
 * DeleteRecordByID(String)
 *    : deletes a collection of record
 * DeleteRecordByID(long[])
 *    : delete a set of record
 * DBToTextfile(String file_name)
 *    : dumps the whole table to the given file in text format
 * GetGeoFeature(ArrayList geo)
 *    : retrive a list of geo container object
 * BackupDB()
 *    : backup whole db
 * private String mSqlGeo
 *    : sql creation statement of the table
 *  GEO_TABLE : table name
 */
public class GeoDBHelper extends SQLiteOpenHelper
{
	private final String TAG = "GeoDBHelper";

	private final String GEO_TABLE = "GeoInfoTable";
	private final String IMAGE_ID = "_id";
	private final String CITY_ID = "CityId";
	private final String COUNTRY_ID = "CountryId";
	private final String GEO_LONGITUDE = "longitude";
	private final String GEO_LATITUDE = "latitude";

	/**
	 * Both the text dump and GetGeoFeature use this ordering.
	 */
	String mSortByImgID = IMAGE_ID + " ASC";
		
	/**
	 * The image id is the INTEGER PRIMARY KEY, so there is at most one geo row per image.
	 */
	private String mSqlGeo = "CREATE TABLE " + GEO_TABLE + "("
		+ IMAGE_ID + " INTEGER PRIMARY KEY,"
		+ CITY_ID + " INTEGER,"
		+ COUNTRY_ID + " INTEGER,"
		+ GEO_LONGITUDE + " REAL,"
		+ GEO_LATITUDE + " REAL)";

	public GeoDBHelper(Context context)
	{
		// Schema version 1. Raising it runs onUpgrade, which drops every stored row.
		super(context, "GeoInfoDB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(mSqlGeo);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The table is dropped and recreated, so all geo rows are lost on upgrade.
		if(oldVersion < newVersion){	
			

			Log.e(TAG, TAG + " onUpgrade " + oldVersion + "->" + newVersion);
			Log.e(TAG, TAG + " DROP table " + GEO_TABLE);
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS " + GEO_TABLE);
			db.execSQL(mSqlGeo);
			db.setTransactionSuccessful();
			db.endTransaction();

			
		}

	}
	
	/**
	 * Adding a record to database
	 * @param geo information of the record, formated as container
	 */
	public boolean AddGeoInfo(GeoCityInfo geo)
	{
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newValue = new ContentValues();
		newValue.put(IMAGE_ID, geo.mImageID);
		newValue.put(CITY_ID, geo.mCityID);
		newValue.put(COUNTRY_ID, geo.mCountryID);
		newValue.put(GEO_LONGITUDE, geo.mGisPos.x);
		newValue.put(GEO_LATITUDE, geo.mGisPos.y);
		// An insert with an existing image id returns -1 without throwing, and this method still
		// returns true.
		db.insert(GEO_TABLE ,IMAGE_ID,newValue);
		// Each call opens and closes the database. The list overload runs many inserts in one
		// transaction.
		db.close();
		return true;
	}

	/**
	 * Adding several records to database, using transaction
	 * @param geos information list of the record, formated as List
	 */
	public boolean AddGeoInfo(List geos) {
		SQLiteDatabase db = this.getWritableDatabase();
	    db.beginTransaction();
	    try {
	    	// Every element must be a GeoCityInfo. Any other type throws, and the finally block
	    	// ends the transaction without success, so the earlier inserts are rolled back.
	    	for(Object g:geos){
				GeoCityInfo geo = (GeoCityInfo)g;
				ContentValues newValue = new ContentValues();
				newValue.put(IMAGE_ID, geo.mImageID);
				newValue.put(CITY_ID, geo.mCityID);
				newValue.put(COUNTRY_ID, geo.mCountryID);
				newValue.put(GEO_LONGITUDE, geo.mGisPos.x);
				newValue.put(GEO_LATITUDE, geo.mGisPos.y);
				db.insert(GEO_TABLE ,IMAGE_ID,newValue);
	    	}
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	        db.close();
	    }
		return true;
	}

	/**
	 * Modify a record in the database
	 * @param geo information of the record, formated as container
	 */
	public boolean UpdateGeoInfo(GeoCityInfo geo){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newValue = new ContentValues();
		newValue.put(IMAGE_ID, geo.mImageID);
		newValue.put(CITY_ID, geo.mCityID);
		newValue.put(COUNTRY_ID, geo.mCountryID);
		newValue.put(GEO_LONGITUDE, geo.mGisPos.x);
		newValue.put(GEO_LATITUDE, geo.mGisPos.y);
		// The image id is both the match key and a written value, so a record keeps its id. If no
		// row matches nothing changes, and true is still returned.
		db.update(GEO_TABLE ,newValue,IMAGE_ID + " = ?",new String[] { String.valueOf(geo.mImageID) } );
		db.close();
		return true;
	}

	/**
	 * Modify several records to database, using transaction
	 * @param geos information list of the record, formated as List
	 */
	public boolean UpdateGeoInfo(List geos) {
		SQLiteDatabase db = this.getWritableDatabase();
	    db.beginTransaction();
	    try {
	    	for(Object g:geos){
				GeoCityInfo geo = (GeoCityInfo)g;
				ContentValues newValue = new ContentValues();
				newValue.put(IMAGE_ID, geo.mImageID);
				newValue.put(CITY_ID, geo.mCityID);
				newValue.put(COUNTRY_ID, geo.mCountryID);
				newValue.put(GEO_LONGITUDE, geo.mGisPos.x);
				newValue.put(GEO_LATITUDE, geo.mGisPos.y);
				db.update(GEO_TABLE ,newValue,IMAGE_ID + " = ?",new String[] { String.valueOf(geo.mImageID) } );
	    	}
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	        db.close();
	    }
		return true;
	}
	
	/**
	 * Delete records from database, using record id list
	 * @param deleteset record ids
	 */
	public void DeleteRecordByID(long[] deleteset){
		SQLiteDatabase db = this.getWritableDatabase();
	    db.beginTransaction();
	    try {
	    	// An empty array commits an empty transaction.
	    	for(int i = 0; i < deleteset.length ; i ++ )
	    	{
	    		db.delete(GEO_TABLE,IMAGE_ID + " = ?",new String[] { String.valueOf(deleteset[i]) } );
	    	}
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	        db.close();
	    }
	}

	/**
	 * Delete records from database, using formated condition
	 * @param cond formated condition, placed inside "in (...)"
	 */
	public void DeleteRecordByID(String cond){
		SQLiteDatabase db = this.getWritableDatabase();
	    db.beginTransaction();
	    try {
    		// cond is pasted into the SQL as it is, e.g. "3,7,9" deletes ids 3, 7 and 9.
    		db.delete(GEO_TABLE,IMAGE_ID + " in ("+cond+")",null);
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	        db.close();
	    }
	}

	
    /**
     * Convert the database into text file
     * @param fileStr file path
     */	
	public boolean DBToTextfile(String fileStr)
	{
		// Writes one line per record as "id, city, country, longitude, latitude," sorted by id.
		// Returns false if the file cannot be opened, the cursor is null, or a write fails; after
		// the first failed write the remaining rows are skipped.
		FileOutputStream Fpout = null;
		try {
			Fpout = new FileOutputStream(fileStr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		boolean retval = true;
		SQLiteDatabase db = this.getReadableDatabase();
		db.getVersion();
		String strout = "";
		Cursor cursor = db.query(GEO_TABLE, null, null, null, null, null, mSortByImgID);
		if(cursor != null)
		{
			int ncolid, ncolCry, ncolLoc, ncolLans, ncolLons;
			OutputStreamWriter writer = new OutputStreamWriter(Fpout);

			// With no rows, isAfterLast is already true, so an empty file is written and true is
			// returned.
			cursor.moveToFirst();

			ncolid = cursor.getColumnIndex(IMAGE_ID);
			ncolCry = cursor.getColumnIndex(CITY_ID);
			ncolLoc = cursor.getColumnIndex(COUNTRY_ID);
			ncolLans = cursor.getColumnIndex(GEO_LONGITUDE);
			ncolLons = cursor.getColumnIndex(GEO_LATITUDE);
			
			while(!cursor.isAfterLast())
			{

				long clids; 
				int cCityId; 
				int cCountryId; 
				float cAValue; 
				float cBValue;

				clids = cursor.getLong(ncolid);
				cCityId = cursor.getInt(ncolCry);
				cCountryId = cursor.getInt(ncolLoc);
				cAValue = cursor.getFloat(ncolLans);
				cBValue = cursor.getFloat(ncolLons);
				cursor.moveToNext();

				// Make a line
				strout = clids + ", " 
						+ cCityId + ", " 
						+ cCountryId + ", " 
						+ cAValue + ", " 
						+ cBValue + ",\n";

				// write to a file
				try {
					writer.write(strout);
					
				} catch (IOException e) {
					retval = false;
					e.printStackTrace();
					break;
				}
			}

			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG,"DBToTextfile failed to close file.");
				e.printStackTrace();
			}

			cursor.close();
			db.close();
		}
		else
		{
			Log.e(TAG,"DBToTextfile: cursor is null");
			db.close();
			try {
				Fpout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Load all geo records, sorted by image id, into the given list
	 */	
	public boolean GetGeoFeature(ArrayList geolist)
	{
		// The list is filled with GeoFeatureContainer objects, not GeoCityInfo.
		if(geolist == null)
		{
			geolist = new ArrayList();
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.query(GEO_TABLE, null, null, null, null, null, mSortByImgID);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			db.close();
			return false;
		}
		if(cursor == null)
		{
			db.close();
			return false;
		}
        else
        {
    		// Get the number of entries in database
    		int cnt = cursor.getCount();
    		// An empty table returns false, the same as a query failure.
    		if(cnt<=0)
    		{
    			cursor.close();
    			db.close();
    			return false;
    		}

    		try
    		{
    			int ncolid, ncolCity, ncolCountry, ncolX, ncolY;

    			// Move to the first record
    			if(cursor.moveToFirst())
    			{
    				// Get the indices of the columns 
    	    		ncolid = cursor.getColumnIndex(IMAGE_ID);
    	    		ncolCity = cursor.getColumnIndex(CITY_ID);
    	    		ncolCountry = cursor.getColumnIndex(COUNTRY_ID);
    	    		ncolX = cursor.getColumnIndex(GEO_LONGITUDE);
    	    		ncolY = cursor.getColumnIndex(GEO_LATITUDE);
    	    		
        			long clids; 			
        			int ccity; 			
        			int ccountry; 			
        			float clans; 			
        			float clons; 			
        			// Walk through the cursor
        			do
        			{
        				clids = cursor.getLong(ncolid);
        				ccity = cursor.getInt(ncolCity);
        				ccountry = cursor.getInt(ncolCountry);
        				clans = cursor.getFloat(ncolX);
        				clons = cursor.getFloat(ncolY);
        				
        				// Add the record to the list
           				geolist.add(new GeoFeatureContainer(
        						clids, 
        						ccity, 
        						ccountry, 
        						clans, 
        						clons ));
        			}
        			while (cursor.moveToNext());
    			}
    		}
    		catch(Exception ex)
    		{
    			// An error while walking the cursor is only printed. The method still returns
    			// true, with the rows read so far left in the list.
    			ex.printStackTrace();
    		}
    		finally
    		{
    			cursor.close();
    			db.close();
    		}
    		return true;
        }
	}

	/**
	 * A null db opens a readable one. The whole database file is copied to dstPath, and false is
	 * returned only when the copy throws IOException.
	 */
	public boolean BackupDB(SQLiteDatabase db, String dstPath)
	{
		boolean ret = true;
		if(db == null)
		{
			db = this.getReadableDatabase();
		}
		String srcPath = db.getPath();

		File srcfile = new File(srcPath);
		File dstfile = new File(dstPath);
		try {
			Utils.Copy(srcfile, dstfile);
		} catch (IOException e) {
			ret = false;
			Log.e(TAG,"Failed to copy from "+srcPath+" to "+dstPath);
		}
	
		return ret;
	}

}
