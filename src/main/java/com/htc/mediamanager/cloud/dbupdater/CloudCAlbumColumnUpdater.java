/*
 * Fills the cloud DB's c_album column for a set of document ids, using the virtual-folder names
 * that PP holds for each document. Folder names come from PP through PPDBHelper, and group ids
 * come from the media-collection provider's Groups table. A name not found there gets a newly
 * generated group id, which is inserted through VirtualAlbumUtils. Each document's current c_album
 * is read first, and new group ids are appended to it with ';' separators, so earlier ids are
 * kept. All changed rows are written in one applyBatch on the "mediamanager" authority, and the
 * summed affected-row count is returned.
 */
package com.htc.mediamanager.cloud.dbupdater;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPDBHelper;
import com.htc.mediamanager.providers.media.MMPUtils;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.IDGenerator;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CloudCAlbumColumnUpdater extends CloudDBColumnUpdater<String> {

	private final static String TAG = CloudCAlbumColumnUpdater.class.getSimpleName();

	public CloudCAlbumColumnUpdater(Context context) {
		super(context);
	}

	/**
	 *  update with a few rows, It queries PP to get each docid's folder-names and query/insert MCP to get it's c_album id, then set it back to cloud-DB
	 */
	public int updateSpecifiedRows(Set<String> docIdSet) {
		// Stays 0 unless the batch runs; it sums the rows each update reports, not the number of
		// documents.
		int count = 0;
		HashMap<String, String> beUpdatedDocIdCAblumMap = new HashMap<String, String>();
		HashMap<String, HashSet<String>> docIDFolderNamesMap = getDocIDFolderNamesMapFromPP(docIdSet);
		// Documents with no folder names are already dropped by getDocIDFolderNamesMapFromPP, so
		// an empty map means there is nothing to write and no other provider is queried.
		if(docIDFolderNamesMap == null || docIDFolderNamesMap.size() == 0) {
			return count;
		}
		// Both collections are filled from one read of the Groups table and then kept current as
		// groups are inserted below, so a folder name seen twice in this run maps to one group id.
		HashMap<String, String> nameToGroupIdMapInMM = new HashMap<String, String>();
		HashSet<String> existedGroupIDInMM = new HashSet<String>();
		fillDataFromMediaCollectionDB(nameToGroupIdMapInMM,existedGroupIDInMM);

		// Only rows whose c_album is not null are in this map, so a missing entry means the
		// document starts with no album ids.
		HashMap<String, String> prevDocIdToCAlbumInCloudDBMap = getDocIdToCAlbumMapFromCloudDB(docIdSet);
		String eachFolderName = null;
		HashSet<String> folderNames = null;
		String groupID = null;
		String cAlbumInCloudDB = null;
		// Example: c_album holds "g1" and the folders map to g1 and g2; g1 is already contained,
		// so only g2 is appended, and "g1;g2" goes into beUpdatedDocIdCAblumMap.
		for (String docId : docIDFolderNamesMap.keySet()) {
			folderNames = docIDFolderNamesMap.get(docId);
			cAlbumInCloudDB = prevDocIdToCAlbumInCloudDBMap.get(docId);
			for (Iterator<String> iterator = folderNames.iterator(); iterator.hasNext();) {
				eachFolderName = iterator.next();
				groupID = nameToGroupIdMapInMM.get(eachFolderName);
				//if not in groupMap, generate a new group id then insert the record
				if (groupID == null) {
					// The set of known ids is passed in along with the current time; when null
					// comes back, this folder is skipped for this document.
					String newGroupId = IDGenerator.genTimebaseID(existedGroupIDInMM, System.currentTimeMillis());
					if (newGroupId != null) {
						String name = eachFolderName;
						VirtualAlbumUtils.insertRecordToMCP(mContext, newGroupId, name);
						groupID = newGroupId;
						// Recording the new id in both collections stops a later document with the
						// same folder name from inserting a second group.
						nameToGroupIdMapInMM.put(name, groupID);
						existedGroupIDInMM.add(groupID);
					}
				}
				if(groupID != null) {
					if(cAlbumInCloudDB == null) {
						cAlbumInCloudDB = groupID;
						// A document enters the update map only when its value changes, so
						// documents whose albums are all present produce no operation.
						beUpdatedDocIdCAblumMap.put(docId, cAlbumInCloudDB);
					} else {
						if(cAlbumInCloudDB.contains(groupID) == false) {
							cAlbumInCloudDB = cAlbumInCloudDB + ";" + groupID;
							beUpdatedDocIdCAblumMap.put(docId, cAlbumInCloudDB);
						}
					}
				}
			}
		}

		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		String cAlbumStr;
		ContentProviderOperation op;
		for (String docId : beUpdatedDocIdCAblumMap.keySet()) {
			cAlbumStr = beUpdatedDocIdCAblumMap.get(docId);
			// One update per document, matched by _docid, replacing the whole c_album value with
			// the accumulated string.
			op = ContentProviderOperation
					.newUpdate(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri())
					.withSelection("_docid=?",new String[] { docId })
					.withValue("c_album",cAlbumStr).build();
			opList.add(op);
		}
		if(beUpdatedDocIdCAblumMap.size() != 0) {
			try {
				// If applyBatch throws, the exception is printed and 0 is returned, since the sum
				// is taken only after the call succeeds.
				ContentProviderResult[] result = mContentResolver.applyBatch("mediamanager", opList);
				if(result != null){
					for(ContentProviderResult each : result){
						count += each.count;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LOG.D(TAG, "updateSpecifiedRows count:"+count);
		return count;
	}

	/**
	 * Reads the current c_album of the given documents in one query; empty ids are skipped, and a
	 * null or empty set yields an empty map without querying.
	 */
	private HashMap<String, String> getDocIdToCAlbumMapFromCloudDB(Set<String> docIdSet) {
		HashMap<String, String> docIDToCAlbumMap = new HashMap<String, String>();
		if (docIdSet != null && docIdSet.size() != 0) {
			String docId = null;
			String cAlbum = null;
			Cursor cursor = null;
			try {
				String[] projection = new String[] { "_docid", "c_album" };
				String where = null;
				for (Iterator<String> iterator = docIdSet.iterator(); iterator.hasNext();) {
					docId = iterator.next();
					if (!TextUtils.isEmpty(docId)) {
						// quotes are doubled so the id stays inside the SQL string literal
						String escapedDocId = docId.replace("'", "''");
						// Builds (_docid in ('a', 'b')) one id at a time; the closing quote and
						// parentheses are appended after the loop.
						if (where == null) {
							where = "(_docid in ('" + escapedDocId;
						} else {
							where += "', '" + escapedDocId;
						}
					}
				}
				if (where != null) {
					where += "'))";
				}

				// Rows without an album are excluded by the query itself.
				if(where != null){
					where = MPSQLDescriptions.AND(new String[]{where,"c_album IS NOT NULL"});
				}

				cursor = mContentResolver.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),projection, where, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						docId = cursor.getString(0);
						cAlbum = cursor.getString(1);
						docIDToCAlbumMap.put(docId, cAlbum);
					}
				}
			} finally {
				MMPUtils.close(cursor);
			}
		}
		return docIDToCAlbumMap;
	}

	/**
	 * Loads every group: rows with both id and name go into the name-to-id map, where a later row
	 * with the same name overwrites an earlier one, and every non-empty id goes into the id set. A
	 * query failure is printed and keeps whatever was read so far.
	 */
	private void fillDataFromMediaCollectionDB(HashMap<String, String> nameToIdMap,HashSet<String> existedGroupID) {
		if (null == mContentResolver) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(MediaCollectionProvider.Groups.getContentUri(),new String[] { "group_id", "name"}, null, null, null);
			if (null != cursor) {
				String cAlbumId = null;
				String name = null;
				while (cursor.moveToNext()) {
					cAlbumId = cursor.getString(0);
					name = cursor.getString(1);
					if (cAlbumId != null && name != null) {
						nameToIdMap.put(name, cAlbumId);
					}
					if (cAlbumId != null && cAlbumId.length() > 0) {
						existedGroupID.add(cAlbumId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}
	}

	/**
	 * get the map in PP db: docID to its Virtual-Folder names; docIDs without any folder name are left out
	 */
	private HashMap<String, HashSet<String>> getDocIDFolderNamesMapFromPP(Set<String> docIdSet) {
		// PP returns one raw folder string per document, and each string is parsed into a set of
		// names.
		HashMap<String, String> docIDFolderStrMap = PPDBHelper.queryPPVirtualFolderValue(mContentResolver, docIdSet);
		HashMap<String, HashSet<String>> resultMap = new HashMap<String, HashSet<String>>();
		for (String docID : docIDFolderStrMap.keySet()) {
			String folderStr = docIDFolderStrMap.get(docID);
			HashSet<String> folderNameSet = PPDBHelper.parseVirtualFolerValue(folderStr);
			//NO Need to update cloud DB, if takes no effects
			if(folderNameSet.size() != 0){
				resultMap.put(docID, folderNameSet);
			}
		}
		return resultMap;
	}
}
