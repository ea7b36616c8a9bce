/*
 * Keeps a content-provider cache that links photos to named places, and copies each change as a
 * raw POI string to the cloud files table and to the photo platform documents. Insert, update and
 * delete first change the location_place rows for the given photos in slices of at most 900. They
 * then rewrite the poi value of the online photos' documents in two batches, using an empty string
 * on delete. Lookups read the location_place_group URI, either around a point inside a
 * latitude-dependent box or by place id when renaming. All calls go through the Context given at
 * construction.
 */
package com.htc.album.mapview.locationtab;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.RectD;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlaceCacheDbHelper {
	private final static String TAG = PlaceCacheDbHelper.class.getSimpleName();
	private final static Uri CONTENT_URI =
			Uri.parse("content://mediamanager/location_place");
	/**
	 * Used for lookups (nearby places, and coordinates during rename), while writes and doc-id
	 * lookups use CONTENT_URI.
	 */
	private static final Uri PLACE_GROUP_CONTENT_URI =
			Uri.parse("content://mediamanager/location_place_group");
	/**
	 * Projection for querySavePlaceList; queryPlace reads its columns by name, not by position.
	 */
	private final static String[] mAllColumns = new String[]{"_id",
		"place_name", "place_id",
		"city_id", "photo_id",
		"user_local_added", "latitude",
		"longitude", "photo_latitude",
		"photo_longitude", "_size"};
	private Context mContext;
	/**
	 * Upper bound on rows per bulk insert and on placeholders per IN clause, so a large photo list
	 * is split into slices.
	 */
	private static final int MAX_SQL_OPERAND = 900;
	/**
	 * Longitude half-widths indexed by the tens digit of the absolute latitude, so index 0 covers
	 * latitudes under 10 and index 9 covers 90. Latitudes must stay within ±90 to keep the index
	 * in range.
	 */
	private static final double FACTOR_LONGITUDES[] = 
			new double[] { 0.00135, 0.00137, 0.00144, 0.00156, 0.00176, 0.0021, 0.0027, 0.00394, 0.00777, 0.000001 };

	public PlaceCacheDbHelper(Context context) {
		mContext = context;
	}

	public void insertPlaceList(List<PhotoInfo> photoInfoList, NearbyPlace place) {
		Logger.logD(TAG,">>>>insertPlaceList");
		// A null place or an empty list returns without touching either database.
		if (place == null || photoInfoList == null || photoInfoList.isEmpty()) {
			return ;
		}
		/**
		 * 1. update sqlite cache
		 */
		insertPlaceToLocalCacheDb(photoInfoList, place);

		/**
		 * 2. sync back to Database
		 */
		syncBackPoiWithPhotoInfoList(photoInfoList, place);
		Logger.logD(TAG,"<<<<insertPlaceList");
	}

	/**
	 * Builds one ContentValues per photo from the shared place columns plus that photo's id,
	 * coordinates and size, and bulk-inserts them in chunks. For example, 2000 photos give chunks
	 * of 900, 900 and 200.
	 */
	private void insertPlaceToLocalCacheDb(
			List<PhotoInfo> photoInfoList, NearbyPlace place) {
		int totalInsertCount = 0;
		int insertTimes = 0;
		int remainCount = photoInfoList.size();

		while (remainCount > 0) {
			ContentValues[] arrayContentValues;
			if (remainCount > MAX_SQL_OPERAND) {
				arrayContentValues = new ContentValues[MAX_SQL_OPERAND];
				remainCount -= MAX_SQL_OPERAND;
			} else {
				arrayContentValues = new ContentValues[remainCount];
				remainCount = 0;
			}
			for (int i = 0; i < arrayContentValues.length; i++) {
				// Maps the chunk slot back to the list: on the second pass (insertTimes 1), slot 5
				// reads photo 905.
				int localIndex = insertTimes * MAX_SQL_OPERAND + i;
				PhotoInfo photoInfo = photoInfoList.get(localIndex);
				// A fresh ContentValues for each photo, because the photo columns are put into it
				// after the place columns.
				ContentValues contentValues = constructContentValuesFrom(place);
				contentValues.put("photo_id", photoInfo.getDecodeInfo().getPhotoUniqueId());
				contentValues.put("photo_latitude", photoInfo.getLatitude());
				contentValues.put("photo_longitude", photoInfo.getLongitude());
				contentValues.put("_size", photoInfo.getFileSize());
				arrayContentValues[i] = contentValues;
			}
			// The count the provider reports is added to the total, which is only logged.
			int insertCount = mContext.getContentResolver().bulkInsert(CONTENT_URI, arrayContentValues);
			totalInsertCount += insertCount;
			insertTimes++;
		}
		Logger.logD(TAG, "insert place to location place cache db:" + totalInsertCount);
	}

	private ContentValues constructContentValuesFrom(NearbyPlace place) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("city_id", place.getCityId());
		contentValues.put("place_name", place.getPlaceName());
		contentValues.put("place_id", place.getPlaceId());
		contentValues.put("user_local_added", place.getEncodedIsUserLocalAdded());
		contentValues.put("latitude", place.getLatitude());
		contentValues.put("longitude", place.getLongitude());
		return contentValues;
	}

	private void syncBackPoiWithPhotoInfoList(List<PhotoInfo> photoInfoList, NearbyPlace place) {
		syncBackPoi(filterDocIdList(photoInfoList), place);
	}

	/**
	 * Only online photos have documents to update. Their unique id serves as the doc id for both
	 * remote tables.
	 */
	private List<String> filterDocIdList(List<PhotoInfo> photoInfoList) {
		List<String> docIdList = new ArrayList<String>();
		for (PhotoInfo photoInfo : photoInfoList) {
			if (photoInfo.getDecodeInfo().isOnline()) {
				docIdList.add(photoInfo.getDecodeInfo().getPhotoUniqueId());
			}
		}
		return docIdList;
	}

	private void syncBackPoi(List<String> docIdList, NearbyPlace place) {
		try {
			// If the place cannot be turned into a raw POI string, the JSONException is logged and
			// nothing is synced.
			syncBackPoi(docIdList, place.toRawPoiString());
		} catch (JSONException e) {
			Logger.logW(TAG, "can't sync back due to : " + e.getMessage());
		}
	}

	private void syncBackPoi(List<String> docIdList, String newRawPoi) {
		// With no online photos, neither remote table is touched.
		if (docIdList.isEmpty()) {
			Logger.logW(TAG, "no cloud photo need to sync back");
			return;
		}
		// The cloud table is updated before the photo platform one; each is its own batch, so one
		// can succeed while the other fails.
		syncBackPoiToCloudDb(docIdList, newRawPoi);
		syncBackPoiToPPDb(docIdList, newRawPoi);
	}

	private void syncBackPoiToCloudDb(List<String> docIdList, String rawPoi) {
		Logger.logD(TAG,">>>>syncBackPoiToCloudDb");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		ContentProviderOperation.Builder builder = null;
		for (String docId : docIdList) {
			builder = ContentProviderOperation.newUpdate(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri());
			// Matches the cloud row by its _docid column. Every update in the batch writes the
			// same poi string.
			builder.withSelection("_docid is ?", new String[] {docId});
			builder.withValue("poi", rawPoi);
			operationList.add(builder.build());
		}
		if (operationList.isEmpty()) {
			Logger.logW(TAG, "no cloud photo need to sync back to cloud db");
			return;
		}
		applyBatchTo("mediamanager",
				operationList);
	}

	/**
	 * Any exception from the batch is caught and logged, so a failed sync never reaches the
	 * callers. The log shows the sum of the rows affected by each operation.
	 */
	private void applyBatchTo(String authority, ArrayList<ContentProviderOperation> operationList) {
		try {
			ContentProviderResult[] results = mContext.getContentResolver().applyBatch(authority, operationList);
			if (results == null) {
				Logger.logW(TAG, "sync back fail");
				return;
			}
			Logger.logD(TAG,"success");
			int successCount = 0;
			for (ContentProviderResult result : results) {
				successCount += result.count;
			}
			Logger.logD(TAG,"success count: " + successCount);
		} catch (Exception e) {
			Logger.logW(TAG,e.getMessage());
		}
	}

	private void syncBackPoiToPPDb(List<String> docIdList, String rawPoi) {
		Logger.logD(TAG,">>>>syncBackPoiToPPDb");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		ContentProviderOperation.Builder ppDBOperationBuilder = null;
		Uri ppUpdateUri = null;
		for (String docId : docIdList) {
			// The photo platform addresses each document by appending its doc id to the documents
			// URI, so no selection is needed.
			ppUpdateUri = Uri.withAppendedPath(PhotoPlatformContract.Documents.CONTENT_URI, docId);
			ppDBOperationBuilder = ContentProviderOperation.newUpdate(ppUpdateUri);
			ppDBOperationBuilder.withValue("poi", rawPoi);
			operationList.add(ppDBOperationBuilder.build());
		}
		if (operationList.isEmpty()) {
			Logger.logW(TAG, "no cloud photo need to sync back to PPdb");			
			return;
		}
		applyBatchTo(PhotoPlatformContract.AUTHORITY, operationList);
	}

	public void updatePlaceList(List<PhotoInfo> photoInfoList, NearbyPlace place) {
		Logger.logD(TAG,">>>>updatePlaceList");
		// Same guard and the same two steps as insertPlaceList, except that existing rows are
		// rewritten instead of added.
		if (place == null || photoInfoList == null || photoInfoList.isEmpty()) {
			return ;
		}
		/**
		 * 1. update local place cache
		 */
		updatePlaceListToLocalCacheDb(photoInfoList, place);
		
		/**
		 * 2. update remote poi
		 */
		syncBackPoiWithPhotoInfoList(photoInfoList, place);
		Logger.logD(TAG,"<<<<updatePlaceList");
	}

	private void updatePlaceListToLocalCacheDb(List<PhotoInfo> photoInfoList, NearbyPlace place) {
		int totalUpdateCount = 0;
		// One set of place columns is shared by every slice; photo-specific columns are left as
		// they are.
		ContentValues contentValues = constructContentValuesFrom(place);
		int step = MAX_SQL_OPERAND;	// max sql operand size
		// Walks the list in slices of at most 900. For example, 1500 photos give the slices 0–900
		// and 900–1500, and each slice is updated with its own IN clause.
		for (int fromIndex = 0 ; fromIndex < photoInfoList.size();) {
			int toIndex = fromIndex + step;
			if (toIndex > photoInfoList.size()) {
				toIndex = photoInfoList.size();
			}
			List<PhotoInfo> subPhotoInfoList = photoInfoList.subList(fromIndex, toIndex);
			Pair<String,String[]> whereClause
					= createWhereClauseByPhotoInfoList(subPhotoInfoList);
			int updateCount = mContext.getContentResolver().update(CONTENT_URI,
					contentValues, whereClause.first, whereClause.second);
			totalUpdateCount += updateCount;
			Logger.logD(TAG,"partial update count: " + updateCount);
			fromIndex = toIndex;
		}
		Logger.logD(TAG, "update place to location place cache db:" + totalUpdateCount);
	}

	public List<NearbyPlace> querySavePlaceList(String cityName,
			double currentLatitude, double currentLongitude) {
		List<NearbyPlace> nearPlaceList = new ArrayList<NearbyPlace>();
		// Picks the box width from the latitude band. For example, a latitude of 35.2 gives digit
		// 3, so the longitude half-width is 0.00156 while the latitude half-width stays 0.00135.
		int firstDigit = (int) (Math.abs(currentLatitude) / 10);
		double longitude = FACTOR_LONGITUDES[firstDigit];
		double latitude  = 0.00135;

		double displayLongitude = longitude;
		double displayLatitude = latitude;
		// The box spans currentLongitude ± the longitude factor and currentLatitude ± the latitude
		// factor, and is passed to RectD.getWhereStatement with no exclusion rects.
		RectD photoRange = new RectD(
				currentLongitude - displayLongitude, currentLatitude + displayLatitude,
				currentLongitude + displayLongitude, currentLatitude - displayLatitude);
		String rangeRestriction = RectD.getWhereStatement(photoRange, new RectD[0]);

		// The cityName argument is bound to the city_id column.
		String whereArgs = "city_id = ? AND " + rangeRestriction;
		Cursor cursor = mContext.getContentResolver()
				.query(PLACE_GROUP_CONTENT_URI, mAllColumns, whereArgs, 
						new String[] { cityName }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						// Each row becomes a place, in the order the provider returns them. An
						// empty cursor gives an empty list.
						NearbyPlace place = queryPlace(cursor);
						nearPlaceList.add(place);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return nearPlaceList;
	}

	private NearbyPlace queryPlace(Cursor cursor) {
		String cityId = cursor.getString(cursor.getColumnIndex("city_id"));
		String placeId = cursor.getString(cursor.getColumnIndex("place_id"));
		String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
		double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

		NearbyPlace place = new NearbyPlace(cityId, placeId, placeName, latitude, longitude);
		// user_local_added is stored encoded (see constructContentValuesFrom), so it is decoded
		// here before the flag is set.
		boolean isUserLocalAdded =
				NearbyPlace.decodeIsUserLocalAdded(
						cursor.getInt(cursor.getColumnIndex("user_local_added")));
		if (isUserLocalAdded) {
			place.setUserLocalAdded();
		}
		return place;
	}

	/**
	 * Returns the number of local rows renamed, and 0 when any id is empty or the old and new ids
	 * are equal. Both place_name and place_id take the new id.
	 */
	public int renamePlace(String currentOldPlaceId, String newPlaceId, String cityId) {
		int updateCount = 0;
		Logger.logD(TAG, ">>>>renamePlace");
		if (TextUtils.isEmpty(currentOldPlaceId)
				|| TextUtils.isEmpty(newPlaceId) || TextUtils.isEmpty(cityId)) {
			Logger.logW(TAG, "rename place failed, old place id:"
					+ currentOldPlaceId + ", new place id:" + newPlaceId
					+ ", with city id:" + cityId);
			return updateCount;
		}
		if (currentOldPlaceId.equals(newPlaceId)) {
			Logger.logD(TAG,"old place and new place is the same");
			return updateCount;
		}
		// Doc ids and coordinates are read before the update, because afterwards no rows carry the
		// old place id any more.
		List<String> docIdList = queryDocIdByPlaceId(cityId, currentOldPlaceId);
		Pair<Double, Double> placeLatitudeAndLongitude = 
				queryLatitudeAndLongitudeByPlaceId(cityId, currentOldPlaceId);
		ContentValues newNameContentValues = new ContentValues();
		newNameContentValues.put("place_name", newPlaceId);
		newNameContentValues.put("place_id", newPlaceId);
		updateCount = mContext.getContentResolver().update(CONTENT_URI, newNameContentValues,
				"city_id = ? AND place_id = ?",
				new String[] { cityId, currentOldPlaceId });
		Logger.logD(TAG, "<<<<renamePlace");
		NearbyPlace newPlace = new NearbyPlace(cityId, newPlaceId, newPlaceId,
				placeLatitudeAndLongitude.first.doubleValue(), placeLatitudeAndLongitude.second.doubleValue());
		// The renamed place is marked as added by the user before its POI is synced to the remote
		// tables.
		newPlace.setUserLocalAdded();
		syncBackPoi(docIdList, newPlace);
		return updateCount;
	}

	/**
	 * Returns the coordinates of the first matching row, or (0, 0) when the cursor is null, empty
	 * or fails while being read.
	 */
	private Pair<Double, Double>
			queryLatitudeAndLongitudeByPlaceId(String cityId, String oldPlaceId) {
		Cursor cursor = mContext.getContentResolver().query(PLACE_GROUP_CONTENT_URI,
				new String[] { "latitude", "longitude" },
				"city_id = ? AND place_id = ?",
				new String[] { cityId, oldPlaceId }, null);
		if (cursor == null) {
			return Pair.create(0D, 0D);
		}
		double latitude = 0.0;
		double longitude = 0.0;
		try {
			if (cursor.getCount() <= 0) {
				Logger.logD(TAG,"count = 0");
				return Pair.create(latitude, longitude);
			}
			Logger.logD(TAG,"cursor count: " + cursor.getCount());
			// Only the first row is read, so with duplicate place rows the first one the provider
			// returns decides the result.
			if (cursor.moveToNext()) {
				latitude = cursor.getDouble(0);
				longitude = cursor.getDouble(1);
			}
		} catch (Exception e) {
			Logger.logW(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		return Pair.create(latitude, longitude);
	}

	/**
	 * Collects photo ids under the old place that look like cloud ids. It returns an empty list on
	 * a null or empty cursor, or after a read error.
	 */
	private List<String> queryDocIdByPlaceId(String cityId, String oldPlaceId) {
		List<String> docIdList = new ArrayList<String>();
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
				new String[] { "photo_id" },
				"city_id = ? AND place_id = ?",
				new String[] { cityId, oldPlaceId }, null);
		if (cursor == null) {
			return docIdList;
		}
		try {
			if (cursor.getCount() <= 0) {
				return docIdList;
			}
			Logger.logD(TAG,"cursor count: " + cursor.getCount());
			while(cursor.moveToNext()) {
				String docId = cursor.getString(0);
				// cloud document ids contain a ':'
				if (docId.contains(":")) {
					docIdList.add(docId);
				} else {
					Logger.logD(TAG,"not cloud id");
				}
			}
		} catch (Exception e) {
			Logger.logW(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		return docIdList;
	}

	public void deletePlaceList(List<PhotoInfo> photoInfoList) {
		Logger.logD(TAG, ">>>>deletePlaceList");
		// Deleting needs no place, only the photos whose rows are removed.
		if (photoInfoList == null || photoInfoList.isEmpty()) {
			return ;
		}
		/**
		 * 1. delete this place from sqlite
		 */
		deletePlaceListInLocalCacheDb(photoInfoList);
		/**
		 * 2. delete from location poi database
		 */
		deleteSyncBackPoiWithPhotoInfoList(photoInfoList);
		Logger.logD(TAG, "<<<<deletePlaceList");
	}

	private void deleteSyncBackPoiWithPhotoInfoList(List<PhotoInfo> photoInfoList) {
		// An empty POI string is written to every online photo's document, which clears its place
		// on both remote tables.
		syncBackPoi(this.filterDocIdList(photoInfoList), "");
	}

	/**
	 * Uses the same 900-photo slicing as updatePlaceListToLocalCacheDb, deleting all rows whose
	 * photo_id falls in each slice.
	 */
	private void deletePlaceListInLocalCacheDb(List<PhotoInfo> photoInfoList) {
		int totalDeleteCount = 0;
		int step = MAX_SQL_OPERAND;	// max sql operand size
		for (int fromIndex = 0 ; fromIndex < photoInfoList.size();) {
			int toIndex = fromIndex + step;
			if (toIndex > photoInfoList.size()) {
				toIndex = photoInfoList.size();
			}
			List<PhotoInfo> subPhotoInfoList = photoInfoList.subList(fromIndex, toIndex);
			Pair<String,String[]> whereClause
					= createWhereClauseByPhotoInfoList(subPhotoInfoList);
			int deleteCount = mContext.getContentResolver().delete(CONTENT_URI, whereClause.first, whereClause.second);
			totalDeleteCount += deleteCount;
			Logger.logD(TAG, "partial delete count: " + deleteCount);
			fromIndex = toIndex;
		}

		Logger.logD(TAG, "delete place to location place cache db:" + totalDeleteCount);
	}

	/**
	 * Builds a parameterized IN clause with one placeholder per photo. Callers pass only non-empty
	 * slices, so the list always has at least one id.
	 */
	private Pair<String,String[]> createWhereClauseByPhotoInfoList(List<PhotoInfo> photoInfoList) {
		List<String> argList = new ArrayList<String>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("photo_id").append(" IN (");
		for (PhotoInfo photoInfo : photoInfoList) {
			whereClause.append("?,");
			argList.add(photoInfo.getDecodeInfo().getPhotoUniqueId());
		}
		// Replaces the trailing comma with the closing paren. For example, three photos give
		// "photo_id IN (?,?,?)" with three arguments.
		whereClause.setCharAt(whereClause.length() - 1, ')');
		return Pair.create(whereClause.toString(), argList.toArray(new String[argList.size()]));
	}
}
