/*
 * Reads from the platform documents provider (row count, highest id, database version and
 * per-document virtual folder values) and edits virtual folder values. A virtual folder value is a
 * list of folder names, each followed by a fixed split character. Every query method catches its
 * own exceptions and returns a fallback, so callers get 0, -1, or an empty or partial map instead
 * of an error.
 */
package com.htc.mediamanager.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.drarevio.mercury.provider.PhotoPlatformException;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.utils.PPUtils;
import com.htc.mediamanager.providers.media.MMPUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PPDBHelper {
	private static char SPLIT_CHAR = (char) 0xB0;
	private static final String VIRTUAL_FOLDER_NAME_SPLIT_STR = Character.toString(SPLIT_CHAR);

	/**
	 * Counts rows through a count(*) projection. Returns 0 when the cursor is null or empty, or
	 * when the query throws.
	 */
	public static int getCountFromPPDB(Context context) {
		Cursor cursor = null;
		int defaultCount = 0;
		try {
			cursor = context.getContentResolver().query(PhotoPlatformContract.Documents.CONTENT_URI,
					new String[] { "count(*) AS count" }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			LOG.D("PPDBHelper", "getCountFromPPDB : " + e.toString());
		} finally {
			MMPUtils.close(cursor);
		}

		return defaultCount;
	}
	
	public static int getLastIDFromPP(Context context) {
		Cursor cursor = null;
		int defaultID = -1;
		// The LIMIT is placed in the sort-order argument, so only the row with the highest _id
		// comes back. -1 marks an empty table or a failed query.
		String orderBy = "_id DESC LIMIT 1";
		try {
			cursor = context.getContentResolver().query(PhotoPlatformContract.Documents.CONTENT_URI,
					new String[] { "_id" }, null, null, orderBy);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			LOG.D("PPDBHelper", "getLastIDFromPP : " + e.toString());
		} finally {
			MMPUtils.close(cursor);
		}

		return defaultID;
	}
	

	public static long getPPDatabaseVersion(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			try {
				// Returns the "version" value from the provider's getVersion call. It returns 0
				// when the resolver is null or the call throws, and a Bundle without the key also
				// yields 0, getLong's default.
				Bundle response = cr.call(PhotoPlatformContract.AUTHORITY_URI, "getVersion", null, null);

				Long ppVersion = response.getLong("version");
				if (ppVersion != null) {
					LOG.D("PPDBHelper", "ppVersion" + ppVersion);
					return ppVersion;
				}
			} catch (Exception e) {
				PPUtils.dumpPPException("PPDBHelper", "getPPDatabaseVersion", e);
			}
		}

		return 0;
	}

	/**
	 * Parses the old value into a set, adds the name, and writes every name back with a trailing
	 * split character. Example: an old value holding A plus the new name B gives A, split, B,
	 * split, in set order, which may differ from insertion order. Adding a name already present
	 * only rewrites the value.
	 */
	public static String appendVirtualFolderValue(String newName, String prevFolderValue) {
		HashSet<String> folderNames = parseVirtualFolerValue(prevFolderValue);
		if (folderNames != null && !folderNames.contains(newName)) {
			folderNames.add(newName);
		}

		StringBuilder sb = new StringBuilder();
		for (String names : folderNames) {
			sb.append(names).append(VIRTUAL_FOLDER_NAME_SPLIT_STR);
		}

		return sb.toString();
	}

	/**
	 * Does the same rewrite as appendVirtualFolderValue but removes the name; removing the last
	 * name yields an empty string.
	 */
	public static String removeVirtualFolderValue(String rmFolderName, String prevFolderValue) {
		HashSet<String> folderNames = parseVirtualFolerValue(prevFolderValue);
		if (folderNames != null && folderNames.contains(rmFolderName)) {
			folderNames.remove(rmFolderName);
		}

		StringBuilder sb = new StringBuilder();
		for (String names : folderNames) {
			sb.append(names).append(VIRTUAL_FOLDER_NAME_SPLIT_STR);
		}

		return sb.toString();
	}

	/**
	 * A null or empty value yields an empty set. Because split drops trailing empty strings, the
	 * final split character adds no empty name, and repeated names collapse into one.
	 */
	public static HashSet<String> parseVirtualFolerValue(String virtualFolder_value) {
		HashSet<String> folderNameSet = new HashSet<String>();
		if (!TextUtils.isEmpty(virtualFolder_value)) {
			String[] folderNames = virtualFolder_value.split(VIRTUAL_FOLDER_NAME_SPLIT_STR);
			if (folderNames != null && folderNames.length != 0) {
				folderNameSet.addAll(Arrays.asList(folderNames));
			}
		}

		return folderNameSet;
	}

	/**
	 * Builds one IN clause over the escaped, non-empty ids, e.g. {"a","b"} gives (dockey in ('a',
	 * 'b')). Each returned dockey maps to its raw virtual_folder string, which may be null, and
	 * ids with no row are absent from the map.
	 */
	public static HashMap<String, String> queryPPVirtualFolderValue(ContentResolver cr, Set<String> docIdSet) {
		HashMap<String, String> docIDFolderStrMap = new HashMap<String, String>();
		Cursor cursor = null;

		try {
			String[] projection = { "dockey", "virtual_folder" };
			String where = null;
			for (String docId : docIdSet) {
				if (!TextUtils.isEmpty(docId)) {
					if (where == null) {
						where = "(dockey in (" + DatabaseUtils.sqlEscapeString(docId);
					} else {
						where = where + ", " + DatabaseUtils.sqlEscapeString(docId);
					}
				}
			}
			// If every id was empty, where stays null and no query is made.
			if (where == null) {
				return docIDFolderStrMap;
			}
			where = where + "))";

			cursor = cr.query(PhotoPlatformContract.Documents.CONTENT_URI, projection, where, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String docId = cursor.getString(0);
					String prevFolderStr = cursor.getString(1);
					docIDFolderStrMap.put(docId, prevFolderStr);
				}
			}
		} catch (Exception e) {
			// On failure the provider error code is logged and the rows read so far are returned.
			PhotoPlatformException exception = PhotoPlatformException.cast(e);
			int errorCode = exception.getCode();
			LOG.W("PPDBHelper", "errorCode: " + errorCode);
		} finally {
			MMPUtils.close(cursor);
		}

		return docIDFolderStrMap;
	}
}
