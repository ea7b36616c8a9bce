/*
 * Sets the cloud DB's duplicate column so that at most one of the cloud files sharing a
 * deduplicate_hash1 is shown. Rows are read either for the whole table or for given hash1 values,
 * and doWork groups them by hash1. The same hash1 values are then looked up in the local
 * mediamanager files table. A group whose hash1 also exists locally is hidden entirely; otherwise
 * the group is sorted by PP service priority and only its first item stays visible. Only rows
 * whose stored duplicate value differs are written, in one batch, and the number of batch results
 * is returned.
 */
package com.htc.mediamanager.cloud.dbupdater;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.providers.media.MMPUtils;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CloudDupColumnUpdater extends CloudDBColumnUpdater<Long> {

	private static final String TAG = CloudDupColumnUpdater.class.getSimpleName();

	/**
	 * Column order matters: the read loop uses indexes 0 to 3 for docid, duplicate, service_type
	 * and hash1.
	 */
	private final static String[] CLOUD_DB_PROJECTION = new String[] { "_docid",
			"duplicate",
			"service_type",
			"deduplicate_hash1" };

	/**
	 * Orders items by descending PP service priority, looked up with 0 as the fallback; equal
	 * priorities compare as 0, and because Collections.sort is stable, such items keep their
	 * cursor order.
	 */
	private static Comparator<DeduplicateItem> sComparator = new Comparator<CloudDupColumnUpdater.DeduplicateItem>() {

		@Override
		public int compare(DeduplicateItem lhsItem, DeduplicateItem rhsItem) {

			int leftVal = PPClientWrapper.getPPServicePriority().get(lhsItem.service_type,0);
			int rightVal = PPClientWrapper.getPPServicePriority().get(rhsItem.service_type,0);
			int returnVal = 0;
			if (leftVal > rightVal) {
				returnVal = -1;
			} else if (leftVal < rightVal) {
				returnVal = 1;
			}
			return returnVal;
		}
	};

	public CloudDupColumnUpdater(Context context) {
		super(context);
	}

	/**
	 * Processes every cloud row that has a hash1 and returns the number of batch results written.
	 */
	public int updateFullTable() {
		Cursor cursor = queryNotNullHash1InCloudDB();
		try {
			return doWork(cursor);
		} finally {
			MMPUtils.close(cursor);
		}
	}

	/**
	 * Processes only the rows whose hash1 is in the given set; a null or empty set gives a null
	 * cursor and a result of 0.
	 */
	public int updateSpecifiedRows(Set<Long> deduplicate_hash1_id_set) {
		Cursor cursor = querySameHash1InCloudDB(deduplicate_hash1_id_set);
		try {
			return doWork(cursor);
		} finally {
			MMPUtils.close(cursor);
		}
		
	}

	private int doWork(Cursor cursor) {
		if (cursor == null) {
			LOG.D(TAG, "doWork cursor is null");
			return 0;
		}
		if (cursor.getCount() <= 0) {
			LOG.D(TAG, "doWork cursor size is 0");
			MMPUtils.close(cursor);
			return 0;
		}
		// Groups rows by hash1; a row with a null docid is logged and skipped, and a null
		// duplicate leaves the item at NO_DUPLICATE.
		HashMap<Long, ArrayList<DeduplicateItem>> cloudDeuplicateMap = new HashMap<Long, ArrayList<DeduplicateItem>>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				if (cursor.isNull(0)) {
					LOG.W(TAG, "the docid in the indicated column is null: " + cursor.getPosition());
				} else {
					DeduplicateItem cloudDeduplicateItem = new DeduplicateItem();
					cloudDeduplicateItem.docid = cursor.getString(0);

					if (cursor.isNull(1) == false) {
						cloudDeduplicateItem.duplicate = cursor.getInt(1);
					}

					cloudDeduplicateItem.service_type = cursor.getInt(2);
					cloudDeduplicateItem.hash1 = cursor.getLong(3);

					ArrayList<DeduplicateItem> array = cloudDeuplicateMap.get(cloudDeduplicateItem.hash1);
					if (null == array) {
						array = new ArrayList<DeduplicateItem>();
						cloudDeuplicateMap.put(cloudDeduplicateItem.hash1, array);
					}
					array.add(cloudDeduplicateItem);
				}
				cursor.moveToNext();
			}
		} catch (IllegalStateException e) {
			LOG.W(TAG, "IllegalStateException: " + e.toString());
		} finally {
			MMPUtils.close(cursor);
		}

		Set<Long> mmpBeQueryHash1Set = cloudDeuplicateMap.keySet();
		// The local lookup uses the same hash1 keys, so a cloud group can be hidden because a file
		// with that hash1 exists in the local files table.
		Set<Long> mmpExistedHash1Set = queryMMPExistedHash1Set(mContentResolver, mmpBeQueryHash1Set);
		try {
			dumpCloudMap(cloudDeuplicateMap);
			//MM Set & Cloud db also possible contains same hash1
			HashMap<DeduplicateItem, Boolean> dedupItemHideMap = getDeDupShowHideMap(cloudDeuplicateMap, mmpExistedHash1Set);
			int resultSize = setDuplicateColumnToCloudDB(dedupItemHideMap);
			LOG.D(TAG, "doWork Success");
			return resultSize;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E(TAG, "doWork Fail. Exception: " + e);
		}
		return 0;
	}

	private Cursor queryNotNullHash1InCloudDB() {

		LOG.D(TAG, "getDeduplicateFullTableCursor");

		Cursor cursor = mContentResolver.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), CLOUD_DB_PROJECTION,
				"deduplicate_hash1 IS NOT NULL", null, null);
		return cursor;
	}

	/**
	 *  Merge Cursor will Close each Cursor automatically, so don't need to close Cursor manually
	 */
	private Cursor querySameHash1InCloudDB(Set<Long> hashs) {
		if (hashs == null || hashs.size() == 0) {
			return null;
		}
		// the selection is split into chunks of OR-ed hash1 conditions, 10 per query
		Cursor[] cursorArray = null;
		Cursor resultCursor = null;
		int index = 0;
		ArrayList<String> selectionList = new ArrayList<String>();
		int count = 0;
		final int queryLimitSize = 10;
		ArrayList<String> combinedWhere = new ArrayList<String>();
		for (Long hash1 : hashs) {
			combinedWhere.add("deduplicate_hash1=" + hash1);
			++count;
			// A chunk closes on every tenth hash or on the last one; 23 hashes give three
			// selections of 10, 10 and 3 ORed conditions, each run as its own query.
			if (count == hashs.size() || (count % queryLimitSize) == 0) {
				//generate short where
				selectionList.add(MPSQLDescriptions.OR(combinedWhere.toArray(new String[combinedWhere.size()])));
				combinedWhere.clear();
			}
		}
		if (selectionList.size() > 0) {
			cursorArray = new Cursor[selectionList.size()];
			index = 0;
			for (String select : selectionList) {
				cursorArray[index++] = mContentResolver.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), CLOUD_DB_PROJECTION, select, null, null);
			}
		}

		if (cursorArray != null) {
			//Merge Cursor will Close each Cursor automatically, so don't need to close Cursor manually
			resultCursor = new MergeCursor(cursorArray);
		}
		return resultCursor;
	}

	/**
	 * Maps true to items to hide and false to the one to show. Example: a hash1 shared by items
	 * with priorities 5 and 2 and absent locally sorts to [5, 2], so the first gets false and the
	 * second true; if the hash1 is also local, both get true.
	 */
	private HashMap<DeduplicateItem, Boolean> getDeDupShowHideMap(HashMap<Long, ArrayList<DeduplicateItem>> clouldDedupMap,
			Set<Long> mmpExistedHash1Set) throws RemoteException, OperationApplicationException {

		HashMap<DeduplicateItem, Boolean> dedupItemHideMap = new HashMap<CloudDupColumnUpdater.DeduplicateItem, Boolean>();

		for (Long dedup_hash1 : clouldDedupMap.keySet()) {
			ArrayList<DeduplicateItem> cloudSameHash1List = clouldDedupMap.get(dedup_hash1);
			// Sorts in place the list stored in the map.
			Collections.sort(cloudSameHash1List, sComparator);
			boolean isLocalItemContains = false;

			if (mmpExistedHash1Set.contains(dedup_hash1)) {
				isLocalItemContains = true;
			}

			for (int i = 0; i != cloudSameHash1List.size(); i++) {
				DeduplicateItem cloudDedupitem = cloudSameHash1List.get(i);

				if (isLocalItemContains) {
					dedupItemHideMap.put(cloudDedupitem, Boolean.TRUE); // (true)hide cloud photo , show local photo

				} else if (i == 0) {
					dedupItemHideMap.put(cloudDedupitem, Boolean.FALSE); // (false)show highest priority cloud photo,
				} else {
					dedupItemHideMap.put(cloudDedupitem, Boolean.TRUE); // (hide) not highest priority cloud photo
				}
			}
		}
		return dedupItemHideMap;
	}

	/**
	 * Builds an update only where the stored duplicate value differs from the decided one, so
	 * rerunning on unchanged data writes nothing and returns 0.
	 */
	private int setDuplicateColumnToCloudDB(HashMap<DeduplicateItem, Boolean> dedupItemHideMap) throws RemoteException,
			OperationApplicationException {

		if (dedupItemHideMap == null || dedupItemHideMap.size() ==0) {
			return 0;
		}
		// update to cloud duplicate column
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// DUPLICATE is written as 1 and NO_DUPLICATE as null, so showing an item clears the
		// column.
		Integer hide_tag = 0;
		boolean isShouldHide = false; 
		for (DeduplicateItem dedupItem : dedupItemHideMap.keySet()) {

			isShouldHide = dedupItemHideMap.get(dedupItem);
			
			if (isShouldHide) {
				hide_tag = DUPLICATE_TAG.DUPLICATE;
			} else {
				hide_tag = DUPLICATE_TAG.NO_DUPLICATE;
			}

			if (dedupItem.duplicate != hide_tag) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(MediaManagerStore.MediaManagerCloudContract.Files
						.getContentUri());
				builder.withValue("duplicate", hide_tag);
				builder.withSelection("_docid=?",
						new String[] { dedupItem.docid });
				ContentProviderOperation operation = builder.build();
				operations.add(operation);
			}
		}
		
		int resultSize = 0;
		if (operations.size() > 0) {
			ContentProviderResult[] result = mContentResolver.applyBatch("mediamanager", operations);
			if(result != null){
				// Counts the operations in the batch, not the rows each one changed.
				resultSize = result.length;
			}
		}
		
		LOG.D(TAG, "updateToCloudDB, operations size: " + resultSize);
		return resultSize;
	}
	
	public static Set<Long> queryMMPExistedHash1Set(ContentResolver cr, Set<Long> hash1Set) {

		Set<Long> mmpHash1Set = new HashSet<Long>();
		String mmpStr = MediaStore.Files.getContentUri("external").toString().replace("content://", "");
		Uri mmpURI = Uri.parse("content://mediamanager/" + mmpStr);
		String[] mmpProjecton = { "deduplicate_hash1" };
		ArrayList<String> mmpSelectionList = new ArrayList<String>();
		int count = 0;
		// the selection is split into chunks of OR-ed hash1 conditions, 10 per query
		final int queryLimitSize = 10;
		ArrayList<String> combinedWhere = new ArrayList<String>();
		// Uses the same ten-per-query chunking as querySameHash1InCloudDB; each chunk is queried
		// separately, and a failing chunk is logged without stopping the rest.
		for (Long hash1 : hash1Set) {
			combinedWhere.add("deduplicate_hash1=" + hash1);
			++count;
			if (count == hash1Set.size() || (count % queryLimitSize) == 0) {
				//generate short where
				mmpSelectionList.add(MPSQLDescriptions.OR(combinedWhere.toArray(new String[combinedWhere.size()])));
				combinedWhere.clear();
			}
		}
		
		Cursor c = null;
		for (String mmpStatement : mmpSelectionList) {
			try {
				c = cr.query(mmpURI, mmpProjecton, mmpStatement, null, null);
				if (null != c) {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						DeduplicateItem item = new DeduplicateItem();
						item.hash1 = c.getLong(0);
						mmpHash1Set.add(item.hash1);
					}
				}
			} catch (Exception e) {
				LOG.E(TAG, "[getMMDeDuplicateSet] fail by: " + e, e);
			} finally {
				MMPUtils.close(c);
			}
		}
		// When nothing matches, 0 is added, so the returned set is never empty.
		if (mmpHash1Set == null ||mmpHash1Set.size()==0) {
			mmpHash1Set.add(0L);
		}else {
			LOG.D(TAG, "[getMMDeDuplicateSet] MM DB(Local contents) has the same hash1 list");
		}
		return mmpHash1Set;

	}
	
	private static void dumpCloudMap(HashMap<Long, ArrayList<DeduplicateItem>> map) {
	}

	/**
	 * NO_DUPLICATE is null, which matches a duplicate column that was read as null.
	 */
	private interface DUPLICATE_TAG {
		Integer NO_DUPLICATE = null;
		Integer DUPLICATE = 1;
	}

	/**
	 * Identity is by docid alone, so the hide map holds one entry per document; equals and
	 * hashCode need a non-null docid, which doWork ensures by skipping rows with a null docid.
	 */
	private static class DeduplicateItem {
		long hash1;
		String docid;
		int service_type;
		/**
		 * Starts at NO_DUPLICATE and keeps it when the column is null, so
		 * setDuplicateColumnToCloudDB compares against null for unset rows.
		 */
		Integer duplicate  = DUPLICATE_TAG.NO_DUPLICATE;

		@Override
		public boolean equals(Object rhs) {
			if (this == rhs) {
				return true;
			}
			if (rhs == null || rhs.getClass() != this.getClass()) {
				return false;
			}

			DeduplicateItem rhsDef = (DeduplicateItem) rhs;
			return this.docid.equals(rhsDef.docid);
		}

		@Override
		public int hashCode() {
			return docid.hashCode();
		}
		
		@Override
		public String toString() {
			String docTag = " DocID:" + docid;
			String serviceTag = " service_type:" + service_type;
			String hash1Tag = " Hash1:" + hash1;

			return docTag + serviceTag + hash1Tag;
		}
		
	}

}
