/*
 * Reconciles the media manager's cloud table (CloudDB) with rows from the PhotoPlatform documents
 * provider (PP), so that each PP row has a matching CloudDB row. syncPP2CloudDBByUris handles a
 * given set of changed PP row URIs and matches them to CloudDB by dockey. syncPP2CloudDB walks
 * both tables in _id order, in pages of 500, and matches rows by equal _id. Both collect rows into
 * delete, update and insert maps keyed by row id, then apply them through deleteCloudDByRowID,
 * updateCloudDByRowID and insertCloudDByRowID. Afterwards they recompute the duplicate and album
 * columns and send a collection-change broadcast.
 */
package com.htc.mediamanager.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.MediaManagerStore.MediaManagerCloudContract;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.cloud.dbupdater.CloudCAlbumColumnUpdater;
import com.htc.mediamanager.cloud.dbupdater.CloudDupColumnUpdater;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.cloud.utils.PPUtils;
import com.htc.mediamanager.providers.media.MMPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PPContentSyncer {
	
	private static final String TAG = PPContentSyncer.class.getSimpleName();
	
	/**
	 * Both URIs ask for pages of 500 rows through a "limit" query parameter. syncPP2CloudDB
	 * compares the PP row count with the literal 500 to decide whether a page was full, so these
	 * numbers must change together.
	 */
	protected static final Uri sCloudDBLimitUri = MediaManagerCloudContract.Files.getContentUri().buildUpon().appendQueryParameter("limit", String.valueOf(500)).build();
	protected static final Uri sPPLimitUri = PhotoPlatformContract.Documents.CONTENT_URI.buildUpon().appendQueryParameter("limit", String.valueOf(500)).build();
	
	protected final ContentResolver mContentResolver;
	protected final Context mContext;

	public PPContentSyncer(Context context){
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Keys are PP column names and values are the CloudDB columns they are compared with, used
	 * only by isSameContentValues. The trailing numbers give the position of each pair in the two
	 * projections below. HashMap iteration order does not matter here, because the comparison
	 * stops at the first mismatch whatever the order.
	 */
	protected static final HashMap<String, String> sPP2CloudBeComparedMap = new HashMap<String, String> ();
	static {
		sPP2CloudBeComparedMap.put("_id" , "_id" ); //0
		sPP2CloudBeComparedMap.put("dockey" , "_docid" ); //1
		sPP2CloudBeComparedMap.put("title" , "title" ); //2
		sPP2CloudBeComparedMap.put("source_type" , "service_type" ); //3
		sPP2CloudBeComparedMap.put("doc_name" , "doc_name" ); //4
		sPP2CloudBeComparedMap.put("mime_type" , "mime_type" ); //5
		sPP2CloudBeComparedMap.put("width" , "width" ); //6
		sPP2CloudBeComparedMap.put("height" , "height" ); //7
		sPP2CloudBeComparedMap.put("thumbnails" , "thumbnails" ); //8
		sPP2CloudBeComparedMap.put("datetime" , "datetime" ); //9
		sPP2CloudBeComparedMap.put("is_localtime" , "is_localtime" ); //10
		sPP2CloudBeComparedMap.put("longitude" , "longitude" ); //11
		sPP2CloudBeComparedMap.put("latitude",  "latitude"); //12
		sPP2CloudBeComparedMap.put("file_size",  "file_size"); //13
		sPP2CloudBeComparedMap.put("duration",  "duration"); //14
		sPP2CloudBeComparedMap.put("dedup_hash1",  "deduplicate_hash1"); //15
		sPP2CloudBeComparedMap.put("dedup_hash2",  "deduplicate_hash2"); //16
		sPP2CloudBeComparedMap.put("dedup_hash3",  "deduplicate_hash3"); //17
		sPP2CloudBeComparedMap.put("edit_time",  "date_user"); //18
		sPP2CloudBeComparedMap.put("poi",  "poi"); //19
	}
	
	/**
	 * The positions must line up with PP_DB_SYNC_PROJECTION. Both syncs read column 0 with
	 * getLong(0) as the row id, so "_id" must stay first.
	 */
	protected static final String[] CLOUD_DB_SYNC_PROJECTION = {
		"_id",												//0
		"_docid",											//1
		"title",											//2
		"service_type",										//3
		"doc_name",											//4
		"mime_type",										//5
		"width",											//6
		"height",											//7
		"thumbnails",										//8
		"datetime",											//9
		"is_localtime",										//10
		"longitude",										//11
		"latitude",											//12
		"file_size",										//13
		"duration",											//14
		"deduplicate_hash1",								//15
		"deduplicate_hash2",								//16
		"deduplicate_hash3",								//17
		"date_user",										//18
		"poi"												//19
	};
	
	/**
	 * Mirrors CLOUD_DB_SYNC_PROJECTION position by position, using PP's column names ("dockey",
	 * "source_type", "dedup_hash*", "edit_time").
	 */
	protected static final String[] PP_DB_SYNC_PROJECTION = {
		"_id",												//0
		"dockey",											//1
		"title",											//2
		"source_type",										//3
		"doc_name",											//4
		"mime_type",										//5
		"width",											//6
		"height",											//7
		"thumbnails",										//8
		"datetime",											//9
		"is_localtime",										//10
		"longitude",										//11
		"latitude",											//12
		"file_size",										//13
		"duration",											//14
		"dedup_hash1",										//15
		"dedup_hash2",										//16
		"dedup_hash3",										//17
		"edit_time",										//18
		"poi" 												//19
	};
	
	/*
	 * With get diff Uris from PP, 
	 * we will update the local changed values to cloud. 
	 */
	public boolean syncPP2CloudDBByUris(Set<Uri> changedUris){
		LOG.D(TAG, "[syncPP2CloudDBByUris] start");
		// Stays true unless a per-URI query or conversion throws. The delete step returns false on
		// its own, while exceptions from the insert and update helpers leave this method uncaught.
		boolean isSuccess = true;
		int totalOperationSize = 0;
		Set<String> beInsertedDocIdSet = new HashSet<String>();
		Set<String> beUpdatedDocIdSet = new HashSet<String>();
		Set<String> beDeleteeDocIdSet = new HashSet<String>();
		Set<Long> beChangedDocHash1Set = new HashSet<Long>();
		
		// A null or empty set does no work and reports success.
		if(changedUris == null || changedUris.size() == 0){
			LOG.D(TAG, "[syncPP2CloudDBByUris] end isSuccess: " + isSuccess);
			return isSuccess;
		}
		
		LOG.D(TAG, "[syncPP2CloudDBByUris] syncPP2CloudDBByUris size:"+changedUris.size());
		
		// Delete entries are keyed by the CloudDB row id, and insert and update entries by the PP
		// row id, which equals the CloudDB id for updates. Two URIs resolving to the same row
		// overwrite one entry rather than adding a second operation.
		HashMap<Long, ContentValues> beInsertCVList = new HashMap<Long, ContentValues> ();
		HashMap<Long, ContentValues> beUpdatedCVList = new HashMap<Long, ContentValues> ();
		HashMap<Long, ContentValues> beDeletedCVList = new HashMap<Long, ContentValues> ();
		
		/*
		 * For each changed PP row, look up the CloudDB row by its dockey:
		 * 1. Same row ID in both sides: update CloudDB if the compared values differ.
		 * 2. Different row ID: delete the CloudDB row and insert the PP row.
		 * 3. No CloudDB row found: insert the PP row.
		 */
		for(Uri each : changedUris){
			Cursor cursorPP = null;
			Cursor cursorCloudDB = null;
			try{
				
				// Only the first row of each URI's result is used.
				cursorPP = mContentResolver.query(each,
						PP_DB_SYNC_PROJECTION,
						null,
						null,
						null);
				if (cursorPP != null && cursorPP.getCount()>0) {
					cursorPP.moveToFirst();
					long ppRowID = cursorPP.getLong(0);
					// Negative PP ids are logged and skipped without touching CloudDB.
					if (ppRowID >= 0) {
						ContentValues ppContentValues = new ContentValues();
						MMPUtils.cursorRowToContentValues(cursorPP, ppContentValues);
						long cloudDBRowID = -1;
						//Query in CloudDB by DocKey
						String dockeyInPP = ppContentValues.getAsString("dockey");
						String WHERE_CLAUSE = null;
						String[] WHERE_ARGS = null;
						// A null or empty dockey skips the CloudDB lookup, so cloudDBRowID stays
						// -1 and the row takes the insert path below.
						if(!TextUtils.isEmpty(dockeyInPP)){
							WHERE_CLAUSE = "_docid=?";
							WHERE_ARGS = new String[]{String.valueOf(dockeyInPP)};
							cursorCloudDB = mContentResolver.query(MediaManagerCloudContract.Files.getContentUri(), 
									CLOUD_DB_SYNC_PROJECTION, 
									WHERE_CLAUSE, 
									WHERE_ARGS, 
									null);
						}
						
						// When several CloudDB rows share the _docid, only the first one is
						// considered.
						if(cursorCloudDB != null && cursorCloudDB.getCount() != 0){
							if (cursorCloudDB.moveToFirst()) {
								cloudDBRowID = cursorCloudDB.getLong(0);
							}
							
						}
						
						// Example: PP row 42 has dockey K. If CloudDB row 17 has _docid K, row 17
						// is queued for deletion and the converted PP row is queued for insertion
						// under key 42. If CloudDB's matching row is 42 itself, the two are
						// compared and an update is queued only when they differ.
						if(cloudDBRowID>= 0){
							ContentValues cloudDBContentValues = new ContentValues();
							MMPUtils.cursorRowToContentValues(cursorCloudDB, cloudDBContentValues);
							//For insert
							if(cloudDBRowID != ppRowID){
								//remove the redundant CloudDB
								beDeletedCVList.put(cloudDBRowID, cloudDBContentValues);				
								
								//insert the correct one in CloudDB
								ContentValues insertContentValue = CloudDBHelper.getCloudDBCVFromPPCV(ppContentValues);
								beInsertCVList.put(ppRowID, insertContentValue);
							} else {
								//For potential update
								boolean isSameContentValues = isSameContentValues(ppContentValues, cloudDBContentValues, sPP2CloudBeComparedMap); 
								if(!isSameContentValues){
									ContentValues updateValues = CloudDBHelper.getCloudDBCVFromPPCV(ppContentValues); 
									// When the PP datetime moved and no edit_time is set, v_folder
									// is written as null along with the other converted values.
									if (shouldClearVFolder(ppContentValues, cloudDBContentValues))
									{
										updateValues.putNull("v_folder");
									}
									beUpdatedCVList.put(cloudDBRowID, updateValues);
								}
							}
						} else {
							ContentValues insertContentValues = CloudDBHelper.getCloudDBCVFromPPCV(ppContentValues);
							beInsertCVList.put(ppRowID, insertContentValues);
						}
					} else {
						LOG.E(TAG, "[syncPP2CloudDBByUris] Suppose it should not happen!");
					}
				}
			} catch(Exception ext){
				PPUtils.dumpPPException(TAG, "[syncPP2CloudDBByUris]", ext);
				isSuccess = false;
			} finally {
				MMPUtils.close(cursorPP);
				MMPUtils.close(cursorCloudDB);
			}
		}
		
		// Deletes run first, so stale CloudDB rows sharing a dockey are gone before their
		// replacements are inserted. A failed delete batch ends the method with false before any
		// insert or update is attempted.
		if(beDeletedCVList.size() > 0){
			try {
				deleteCloudDByRowID(beDeletedCVList);
			} catch (RuntimeException e) {
				PPUtils.dumpPPException(TAG, "[syncPP2CloudDBByUris]", e);
				LOG.D(TAG, "[syncPP2CloudDBByUris] end isSuccess: false");
				return false;
			}
			// Hash values of removed rows are collected too, so their former duplicates get
			// recomputed.
			beChangedDocHash1Set.addAll(getHashCodeSet(beDeletedCVList));
			beDeleteeDocIdSet.addAll(getDocIdSetFromCV(beDeletedCVList));
			totalOperationSize += beDeletedCVList.size();
			beDeletedCVList.clear();
		}
		
		if(beInsertCVList.size() > 0){
			insertCloudDByRowID(beInsertCVList);
			beChangedDocHash1Set.addAll(getHashCodeSet(beInsertCVList));
			beInsertedDocIdSet.addAll(getDocIdSetFromCV(beInsertCVList));
			totalOperationSize += beInsertCVList.size();
			beInsertCVList.clear();
		}
		
		if(beUpdatedCVList.size() > 0){
			updateCloudDByRowID(beUpdatedCVList);	
			beChangedDocHash1Set.addAll(getHashCodeSet(beUpdatedCVList));
			beUpdatedDocIdSet.addAll(getDocIdSetFromCV(beUpdatedCVList));
			totalOperationSize += beUpdatedCVList.size();
			beUpdatedCVList.clear();
		}
			
		// Post-processing runs only if some operation was queued. The duplicate column is
		// recomputed just for the affected hash values, and the album column for the inserted and
		// updated doc ids.
		if(totalOperationSize >0){
			LOG.D(TAG, "[syncPP2CloudDBByUris] totalOperationSize " + totalOperationSize);
			if(beChangedDocHash1Set!= null && beChangedDocHash1Set.size() > 0){
				LOG.D(TAG, "[syncPP2CloudDBByUris] ---Compute updateDupColumn start---");
				CloudDupColumnUpdater updateDupColumn = new CloudDupColumnUpdater(mContext);
				updateDupColumn.updateSpecifiedRows(beChangedDocHash1Set);
				LOG.D(TAG, "[syncPP2CloudDBByUris] ---Compute updateDupColumn end---");
			}
			if (beInsertedDocIdSet.size() != 0
					|| beUpdatedDocIdSet.size() != 0) {
				CloudCAlbumColumnUpdater updateCAlbumColumn = new CloudCAlbumColumnUpdater(
						mContext);
				updateCAlbumColumn
						.updateSpecifiedRows(beInsertedDocIdSet);
				updateCAlbumColumn
						.updateSpecifiedRows(beUpdatedDocIdSet);
			}
			MMService.sendCollectionChangeBroadcast(mContext);
		}

		LOG.D(TAG, "[syncPP2CloudDBByUris] end isSuccess: " + isSuccess);
		return isSuccess;
	}
	
	public boolean syncPP2CloudDB(){
		LOG.D(TAG, "[syncPP2CloudDB] start");
		
		boolean isSuccess = true;
		// With no PP login, CloudDB deletion is triggered and the sync reports false.
		if(!PPClientWrapper.isPPLogin(mContext)){
			SyncCloudDBWorker.getInstance().triggerDeleteCloudDB(mContext);
			LOG.D(TAG, "[syncPP2CloudDB] end No Account ");
			return false;
		}
		
		long currentPPDatabaseVersion = PPDBHelper.getPPDatabaseVersion(mContext);
		long prefPPDatabaseVersion = CloudPrefUtils.retreivePPDatabaseVersion(mContext);
		
		// A false result here means nothing needed syncing, not a failure; the stored version is
		// left as it was.
		if(!isNeedToForceSync(currentPPDatabaseVersion, prefPPDatabaseVersion)){
			LOG.D(TAG, "[syncPP2CloudDB] No need to sync");
			return false;
		}
		
		ContentValues contentValues = new ContentValues ();
		
		HashMap<Long, ContentValues> beInsertCVList = null;
		HashMap<Long, ContentValues> beUpdatedCVList = null;
		HashMap<Long, ContentValues> beDeletedCVList = null;
		// row counts of the last CloudDB and PP queries, -1 when not queried yet
		int diffCount = -1;
		int numPP = -1;
		int totalOperationSize = 0;
		
		// Long.MIN_VALUE makes the first "_id>?" queries start from the lowest id.
		long mmpCloudLastId = Long.MIN_VALUE;
		long ppLastId = Long.MIN_VALUE;
		
		Cursor ppCursor = null;
		Cursor mmpCloudCursor = null;
		
		Set<String> beInsertedDocIdSet = new HashSet<String>();
		Set<String> beUpdateDocIdSet = new HashSet<String>();
		Set<String> beDeleteDocIdsSet = new HashSet<String>();
		try{
			
			// The argument arrays are reused and refilled before each query.
			String[] WHERE_ARGS = {""}; //_id
			String[] WHERE_ARGS2 = {"",""}; //_id, _id
			
			syncLoop:
			while(true){
				
				// Fresh maps for each CloudDB page, or for each extra PP page once CloudDB is
				// exhausted.
				beInsertCVList = new HashMap<Long, ContentValues> ();
				beUpdatedCVList = new HashMap<Long, ContentValues> ();
				beDeletedCVList = new HashMap<Long, ContentValues> ();
				
				String WHERE_CLAUSE = "_id>?";
				WHERE_ARGS[0] = String.valueOf(mmpCloudLastId);
				MMPUtils.close(mmpCloudCursor);
				mmpCloudCursor = null;
				MMPUtils.close(ppCursor);
				ppCursor = null;
				// Every CloudDB row of the next page (ids above mmpCloudLastId, ordered by _id)
				// becomes a delete candidate, and mmpCloudLastId advances to the page's last id. A
				// null cursor is treated as an empty page.
				if(diffCount != 0){
					mmpCloudCursor = mContentResolver.query(sCloudDBLimitUri,
							CLOUD_DB_SYNC_PROJECTION,
							WHERE_CLAUSE,
							WHERE_ARGS,
							"_id");
					if(mmpCloudCursor == null){
						diffCount = 0;
					} else {
						diffCount = mmpCloudCursor.getCount();
					}
					if (diffCount > 0) {
						// Every CloudDB row is a delete candidate until a matching PP row is found
						while (mmpCloudCursor.moveToNext()) {
							long cloudDBRowID = mmpCloudCursor.getLong(0);

							ContentValues cloudDBContentValues2 = new ContentValues();
							MMPUtils.cursorRowToContentValues(mmpCloudCursor,
									cloudDBContentValues2);
							beDeletedCVList.put(cloudDBRowID,
									cloudDBContentValues2);
							mmpCloudLastId = cloudDBRowID;
						}
					}
					// Resets numPP so the inner loop always queries PP at least once for this
					// CloudDB page.
					numPP = -1;
				}
				
				boolean bContinue = true;
				while(true){
					// Operations gathered so far are applied when PP returned nothing or no
					// further PP page is wanted. The whole sync ends only when both sides returned
					// no rows.
					if(numPP == 0 || !bContinue){
						// Start to synchronize data
						if (beDeletedCVList.size() > 0) {
							deleteCloudDByRowID(beDeletedCVList);
							beDeleteDocIdsSet.addAll(getDocIdSetFromCV(beDeletedCVList));
							totalOperationSize += beDeletedCVList.size();
							beDeletedCVList.clear();
						}

						if (beUpdatedCVList.size() > 0) {
							updateCloudDByRowID(beUpdatedCVList);
							beUpdateDocIdSet.addAll(getDocIdSetFromCV(beUpdatedCVList));
							totalOperationSize += beUpdatedCVList.size();
							beUpdatedCVList.clear();
						}

						if (beInsertCVList.size() > 0) {
							insertCloudDByRowID(beInsertCVList);
							beInsertedDocIdSet.addAll(getDocIdSetFromCV(beInsertCVList));
							totalOperationSize += beInsertCVList.size();
							beInsertCVList.clear();
						}
						
						if(numPP == 0 && diffCount == 0){
							//Already get the last one
							break syncLoop;
						}
						break;
					}
					
					WHERE_CLAUSE = "_id>?";
					Uri tmpUri = sPPLimitUri;
					MMPUtils.close(ppCursor);
					// Once CloudDB is exhausted every remaining PP row is fetched unbounded.
					// Otherwise only PP ids in (ppLastId, mmpCloudLastId] are fetched, the range
					// covered by the current CloudDB page.
					if(diffCount == 0){
						WHERE_ARGS[0] = String.valueOf(ppLastId);
						ppCursor = mContentResolver.query(tmpUri,
								PP_DB_SYNC_PROJECTION,
								WHERE_CLAUSE,
								WHERE_ARGS,
								"_id");
					} else {
						WHERE_CLAUSE = "_id>? and _id<=?";
						WHERE_ARGS2[0] = String.valueOf(ppLastId);
						WHERE_ARGS2[1] = String.valueOf(mmpCloudLastId);
						ppCursor = mContentResolver.query(tmpUri,
								PP_DB_SYNC_PROJECTION,
								WHERE_CLAUSE,
								WHERE_ARGS2,
								"_id");
					}
					if(ppCursor == null){
						numPP = 0;
					} else {
						numPP = ppCursor.getCount();
					}
					if (numPP > 0) {
						while (ppCursor.moveToNext()) {
							ppLastId = ppCursor.getLong(0);

							long ppRowID = ppLastId;
							ContentValues cloudDBContentValues3 = beDeletedCVList
									.get(ppRowID);
							contentValues = new ContentValues();
							MMPUtils.cursorRowToContentValues(ppCursor,
									contentValues);

							// A PP row with the same _id as a candidate is kept, not deleted, and
							// an update is queued only if the compared columns differ. A PP row
							// with no candidate is queued for insertion. Candidates still left
							// when operations are applied are CloudDB rows with no PP row, and
							// they are deleted.
							if (cloudDBContentValues3 != null) {
								beDeletedCVList.remove(ppRowID);
								boolean isSameContentValues = isSameContentValues(
										contentValues, cloudDBContentValues3, sPP2CloudBeComparedMap);
								if (!isSameContentValues) {
									ContentValues updateValues = CloudDBHelper.getCloudDBCVFromPPCV(contentValues);
									if (shouldClearVFolder(contentValues, cloudDBContentValues3))
									{
										updateValues.putNull("v_folder");
									}
									beUpdatedCVList.put(ppRowID, updateValues);
								}
							} else {
								ContentValues insertContentValues = CloudDBHelper
										.getCloudDBCVFromPPCV(contentValues);
								beInsertCVList.put(ppRowID, insertContentValues);
							}
						}
					}
					// Another PP page is fetched against the same CloudDB page only when this one
					// was full, has not reached the CloudDB page's last id, and CloudDB still had
					// rows. Example: CloudDB ids 1–3 and PP ids 2–4 give deletion of 1, comparison
					// of 2 and 3, then, after CloudDB returns 0 rows, insertion of 4.
					if(numPP == 500 && ppLastId != mmpCloudLastId && diffCount != 0){
						bContinue = true;
					} else {
						bContinue = false;
					}
				}
			}
			
		} catch(Exception ext){
			// Any failure, including the RuntimeException from a delete batch, stops the walk.
			// Operations already applied remain, and the post-processing below still runs for
			// them.
			ext.printStackTrace();
			PPUtils.dumpPPException(TAG, "[syncPP2CloudDB]", ext);
			isSuccess = false;
		} finally {
			MMPUtils.close(mmpCloudCursor);
			MMPUtils.close(ppCursor);
			mmpCloudCursor = null;
			ppCursor = null;
		}
		
		if(totalOperationSize >0){
			LOG.D(TAG, "[syncPP2CloudDB] totalOperationSize " + totalOperationSize);
			LOG.D(TAG, "[syncPP2CloudDB] ---Compute Dedup start---");
			CloudDupColumnUpdater updateMgr = new CloudDupColumnUpdater(mContext);
			// Unlike the per-URI sync, the duplicate column is recomputed over the whole table.
			updateMgr.updateFullTable();
			LOG.D(TAG, "[syncPP2CloudDB] ---Compute Dedup end---");
			if (beInsertedDocIdSet.size() != 0
					|| beUpdateDocIdSet.size() != 0) {
				CloudCAlbumColumnUpdater updateCAlbumColumn = new CloudCAlbumColumnUpdater(
						mContext);
				updateCAlbumColumn
						.updateSpecifiedRows(beInsertedDocIdSet);
				updateCAlbumColumn
						.updateSpecifiedRows(beUpdateDocIdSet);
			}
			MMService.sendCollectionChangeBroadcast(mContext);
		}
		
		if (isSuccess) {
			// A failed run keeps the previously stored version, so isNeedToForceSync compares
			// against the old value next time.
			CloudPrefUtils.savePPDatabaseVersion(mContext, currentPPDatabaseVersion);
		}

		LOG.D(TAG, "[syncPP2CloudDB] end isSuccess " + isSuccess);
		return isSuccess;
	}
	
	
	/*
	 * Will return false if ppCv contains null value, and cloudCV not.
	 */
	private boolean isSameContentValues(ContentValues ppCV, ContentValues cloudCV, HashMap<String, String> columsMap) {

		// Values are compared as strings through getAsString, so 100 stored as an Integer matches
		// 100 stored as a Long. A null CloudDB value matches only a null PP value.
		for (String sourceColumn : columsMap.keySet()) {
			String ppValue = ppCV.getAsString(sourceColumn);
			String cloudDBValue = cloudCV.getAsString(columsMap.get(sourceColumn));
			if(cloudDBValue == null){
				if(ppValue == null){
					continue;
				}
				return false;
			}
			if(!cloudDBValue.equals(ppValue)){
				return false;
			}
		}
		return true;
	}
	
	//For CloudDB update, clear V-Folder from db when the PP datetime changed and no edit time is set
	private boolean shouldClearVFolder(ContentValues ppCV, ContentValues cloudCV) {

		//if updated date exist, honor it, otherwise use datetime for weak match
		if ( (ppCV != null) && (cloudCV != null) ) 
		{
			Long ppUserDateTime = ppCV.getAsLong("edit_time");
			
			if ( (ppUserDateTime == null) )
			{
				Long ppDateTime = ppCV.getAsLong("datetime");
				Long cvDateTime = cloudCV.getAsLong("datetime");

				// Example: edit_time null, PP datetime 1000 and CloudDB datetime 900 gives true. A
				// null CloudDB datetime also counts as a change, but a null PP datetime never
				// does.
				if ( (ppDateTime != null) && (!ppDateTime.equals(cvDateTime)) )
				{					
					String dockey = ppCV.getAsString("dockey");
					LOG.D(TAG, "Clear V-Folder, dockey: " + dockey);													
					LOG.D(TAG, "Clear V-Folder, : ppDateTime: " + ppDateTime);
					LOG.D(TAG, "Clear V-Folder, : cvDateTime: " + cvDateTime);
				
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected void deleteCloudDByRowID(HashMap<Long, ContentValues> cloudRedundantList) {
		ContentProviderOperation opeation;		
		// One delete-by-_id operation per map key, all sent as one batch to the "mediamanager"
		// authority; the map's values are not read. The count only feeds the log.
		ArrayList<ContentProviderOperation> operationProviderOPs = new ArrayList<ContentProviderOperation> ();
		
		for(Long each : cloudRedundantList.keySet()){
			String wehereClause = "_id=?";
			String[] args = {String.valueOf(each)};
			opeation = ContentProviderOperation
					.newDelete(MediaManagerCloudContract.Files.getContentUri())  //Go to CloudDB
					.withSelection(wehereClause, args)
					.build();
			operationProviderOPs.add(opeation);
		}
		
		int count = 0;
		// A failed batch is printed and then passed on to the caller.
		try {
			ContentProviderResult[] results = mContentResolver.applyBatch("mediamanager", operationProviderOPs);
			
			if(results != null){
				for(ContentProviderResult each : results){
					count += each.count;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		LOG.D(TAG, "deleteCloudDByRowID count:" + count);
	}
	
	protected void updateCloudDByRowID(HashMap<Long, ContentValues> updateCache) {
		int totalUpdateCount = 0;
		// One update call per entry, not batched. Exceptions from the resolver propagate to the
		// caller.
		for(Long eachKey : updateCache.keySet()){
			ContentValues eachValues = updateCache.get(eachKey);
			String where = "_id=?";
			String[] selectionArgs = {String.valueOf(eachKey)};
			int numUpate = mContentResolver.update(MediaManagerCloudContract.Files.getContentUri(), eachValues, where, selectionArgs);
			totalUpdateCount += numUpate;
		}	
		LOG.D(TAG, "updateCloudDByRowID totalUpdateCount:" + totalUpdateCount);
	}
	
	// Insert to CLoudDB at bulk mode
	protected void insertCloudDByRowID(HashMap<Long, ContentValues> insertCache) {
		
		// Rows are sent in chunks of AMOUNT. Example with 250 values: the loop inserts [0,100) and
		// [100,200), stops when end reaches 300, and the remainder [200,250) goes last. With
		// exactly 200 values the remainder is [100,200). Up to 100 values go in a single
		// bulkInsert, in HashMap order.
		int AMOUNT = 100;
		// Do Bulk Insert
		int totalCreateCount = 0;
		if(insertCache.size() > 0){
			LOG.D(TAG, "insertCloudDByRowID insert size = " + insertCache.size());
			Collection<ContentValues> values = insertCache.values();
			if(values.size() > AMOUNT){
				ArrayList<ContentValues> arraycvs = new ArrayList<ContentValues>();
				arraycvs.addAll(values);
				int start = 0;
				int end = AMOUNT;
				
				do{
					LOG.D(TAG, "insertCloudDByRowID in loop start : " + start + ", end : " + end);
					List<ContentValues> partialList = arraycvs.subList(start, end);
					ContentValues[] partialcvs = new ContentValues[partialList.size()];
					ContentValues[] partialcvs1 = partialList.toArray(partialcvs);
					
					totalCreateCount += mContentResolver.bulkInsert(MediaManagerCloudContract.Files.getContentUri(), partialcvs1);
					
					start += AMOUNT;
					end += AMOUNT;
				}while(end < arraycvs.size());
				end = arraycvs.size();
				LOG.D(TAG, "insertCloudDByRowID out loop start : " + start + ", end : " + end);
				List<ContentValues> remainList = arraycvs.subList(start, end);
				ContentValues[] remaincvs = new ContentValues[remainList.size()];
				ContentValues[] remaincvs1 = remainList.toArray(remaincvs);
				totalCreateCount += mContentResolver.bulkInsert(MediaManagerCloudContract.Files.getContentUri(), remaincvs1);
			}else{
				LOG.D(TAG, "insertCloudDByRowID start : 0, end : " + values.size());
				totalCreateCount += mContentResolver.bulkInsert(MediaManagerCloudContract.Files.getContentUri(), values.toArray(new ContentValues[values.size()]));
			}
		}
		LOG.D(TAG, "insertCloudDByRowID totalCreateCount:" + totalCreateCount);
	}
	
	protected boolean isNeedToForceSync(long ppVersion, long prefVersion) {
		
		// Differing versions force a sync. With equal versions, a sync is forced only if the row
		// counts or the last ids of the two tables differ. Any exception during these checks also
		// forces a sync.
		if (ppVersion == prefVersion) {
			try {
				int cloudDBCount = CloudDBHelper.getCountFromCloudDB(mContext);
				int ppDBCount = PPDBHelper.getCountFromPPDB(mContext);
				if (cloudDBCount != ppDBCount) {
					LOG.D(TAG, "[isNeedToForceSync] cloudDBCount:" + cloudDBCount);
					LOG.D(TAG, "[isNeedToForceSync] ppDBCount:" + ppDBCount);
					return true;
				} else {
					int cloudDBLastID = CloudDBHelper
							.getLastIDFromCloudDB(mContext);
					int ppDBLastID = PPDBHelper.getLastIDFromPP(mContext);
					if (cloudDBLastID != ppDBLastID) {
						LOG.D(TAG, "[isNeedToForceSync] cloudDBLastID:" + cloudDBLastID);
						LOG.D(TAG, "[isNeedToForceSync] ppDBLastID:" + ppDBLastID);
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PPUtils.dumpPPException(TAG, "isNeedToForceSync", e);
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Collects deduplicate_hash1 values as Longs; entries where it is missing or null are skipped,
	 * and repeated values collapse into one.
	 */
	private Set<Long> getHashCodeSet(HashMap<Long, ContentValues> idCVMaps){
		Set<Long> set = new HashSet<Long>();
		for(Long each : idCVMaps.keySet()){
			ContentValues cv = idCVMaps.get(each);
			Long hashcode = cv.getAsLong("deduplicate_hash1");
			if(hashcode != null){
				set.add(hashcode);
			}
		}
		return set;
	}
	
	/**
	 * Collects the _docid of each entry, skipping missing or null ones, so an entry lacking _docid
	 * adds nothing.
	 */
	private Set<String> getDocIdSetFromCV(HashMap<Long, ContentValues> idCVMaps){
		Set<String> set = new HashSet<String>();
		for(Long each : idCVMaps.keySet()){
			ContentValues cv = idCVMaps.get(each);
			String docid = cv.getAsString("_docid");
			if(docid != null){
				set.add(docid);
			}
		}
		return set;
	}
}
