/*
 * Looks up deduplicate_hash1 values and checks doc id membership across three content providers:
 * the local files table, the cloud files table and PhotoPlatformContract.Features. Single-item
 * lookups return -1 or false when no row matches or the query throws. The set and map methods
 * return a new empty collection for null or empty input. Otherwise they scan every row whose key
 * column is not null and keep only the keys present in the input. Query exceptions are logged and
 * swallowed, and each cursor is closed in a finally block.
 */
package com.htc.imagematch.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidDedupHelper implements DedupHelper {
    public static final String TAG = AndroidDedupHelper.class.getSimpleName();
    /**
     * Supplies the ContentResolver for every query.
     */
    private Context mContext;

    public AndroidDedupHelper(Context context) {
        super();
        mContext = context;
    }

    /**
     * Retrieve dedup hash1 value with local image id
     *
     * @param  localImageId    ID of local image
     * @return dedup hash1 value
     */
    public long queryDedupHash1WithImageId(long localImageId) {
        // The IS NOT NULL clause means an image without a stored hash behaves the same as a
        // missing image: both return -1.
        final String HASH1_COL = "deduplicate_hash1";
        final String[] projection = {HASH1_COL};
        final String selection = "_id" + " = ?"
                + " AND " + HASH1_COL + " IS NOT NULL";
        // For example, image id 42 binds as the string "42" to the _id placeholder.
        final String[] selectionArgs = {String.valueOf(localImageId)};
        final String sortOrder = null;
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().
                    query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                // The projection holds only this column, so the index is 0. Only the first
                // matching row is read.
                final int indexDedupHash1 = cursor.getColumnIndex(HASH1_COL);
                return cursor.getLong(indexDedupHash1);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // -1 means no row with a non-null hash, or a failed query. getImagesByTagId treats any
        // value <= 0 as having no hash.
        return -1;
    }

    /**
     * Similar to queryDedupHash1WithImageId, but the input argument
     * is a cloud image docId instead of local image id.
     *
     * @param imageDocId    Cloud image docId
     * @return hash1 code for cloud doc id
     */
    public long queryDedupHash1WithDocId(String imageDocId) {
        // Same lookup as queryDedupHash1WithImageId, but against the cloud files table keyed by
        // the _docid text column.
        final String HASH1_COL = "deduplicate_hash1";
        final String[] projection = {HASH1_COL};
        final String selection = "_docid" + " = ?"
                + " AND " + HASH1_COL + " IS NOT NULL";
        final String[] selectionArgs = {imageDocId};
        final String sortOrder = null;
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().
                    query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                final int indexDedupHash1 = cursor.getColumnIndex(HASH1_COL);
                return cursor.getLong(indexDedupHash1);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Same -1 meaning as the local lookup: no row, a null hash or a failed query.
        return -1;
    }

    /**
     * Check to see the argument docId is found in database file.
     *
     * @param docId    the docId string to be checked
     * @return true if the docId parameter is found in the database. False otherwise.
     */
    public boolean isDocIdFoundInPPDb(String docId) {
        // A null or empty docId returns false without querying.
        boolean outcome = false;

        if (!TextUtils.isEmpty(docId)) {
            final String DOCKEY_COL = "dockey";
            final String[] projection = {DOCKEY_COL};
            final String selection = DOCKEY_COL + " = ?";
            final String[] selectionArgs = {docId};
            final String sortOrder = null;
            Cursor cursor = null;
            String docIdInDb = null;

            try {
                cursor = mContext.getContentResolver().
                                query(PhotoPlatformContract.Features.CONTENT_URI,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        sortOrder);

                if (cursor != null && cursor.moveToFirst()) {
                    final int indexDocKey = cursor.getColumnIndex(DOCKEY_COL);
                    docIdInDb = cursor.getString(indexDocKey);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // docIdInDb stays null when no row matched or the query threw, and equals on null
            // gives false, so true needs an exact match on the first row.
            outcome = docId.equals(docIdInDb);
        }

        return outcome;
    }

    @Override
    public Map<String, Long> getLocalDedupHash1Map(Set<String> pathSet) {
        Map<String, Long> hashcodes;

        if (pathSet == null || pathSet.isEmpty()) {
            return new HashMap<String, Long>();
        }

        final String PATH_COL = "_data";
        final String HASH1_COL = "deduplicate_hash1";
        final String[] projection = {PATH_COL, HASH1_COL};
        final String selection = HASH1_COL + " IS NOT NULL";
        final String[] selectionArgs = null;
        final String sortOrder = null;
        Cursor cursor = null;

        hashcodes = new HashMap<>();

        try {
            cursor = mContext.getContentResolver().
                    query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A per-row try, so one unreadable row is logged and skipped while the scan
                    // continues.
                    try {
                        int pathIdx = cursor.getColumnIndex(PATH_COL);
                        String path = cursor.getString(pathIdx);
                        int hash1Idx = cursor.getColumnIndex(HASH1_COL);
                        long hash1 = cursor.getLong(hash1Idx);
                        if (!TextUtils.isEmpty(path) && pathSet.contains(path)) {
                            // If two rows share a path, the later row's hash replaces the earlier
                            // one.
                            hashcodes.put(path, hash1);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hashcodes;
    }

    @Override
    public Map<String, Long> getCloudDedupHash1Map(Set<String> docIdSet) {
        Map<String, Long> hashcodes;

        if (docIdSet == null || docIdSet.isEmpty()) {
            return new HashMap<String, Long>();
        }

        final String DOC_ID_COL = "_docid";
        final String HASH1_COL = "deduplicate_hash1";
        final String[] projection = {DOC_ID_COL, HASH1_COL};
        final String selection = HASH1_COL + " IS NOT NULL";
        final String[] selectionArgs = null;
        final String sortOrder = null;
        Cursor cursor = null;

        hashcodes = new HashMap<>();

        try {
            cursor = mContext.getContentResolver().
                    query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int docIdIdx = cursor.getColumnIndex(DOC_ID_COL);
                        String docId = cursor.getString(docIdIdx);
                        int hash1Idx = cursor.getColumnIndex(HASH1_COL);
                        long hash1 = cursor.getLong(hash1Idx);
                        if (!TextUtils.isEmpty(docId) && docIdSet.contains(docId)) {
                            // A repeated doc id keeps the hash of the last row read.
                            hashcodes.put(docId, hash1);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hashcodes;
    }

    @Override
    public Set<String> filterDocIdsFromMMCloudDB(Set<String> docIdSet) {
        Set<String> filteredDocIdSet;

        if (docIdSet == null || docIdSet.isEmpty()) {
            return new HashSet<String>();
        }

        final String DOC_ID_COL = "_docid";
        final String[] projection = {DOC_ID_COL};
        // Reads every non-null _docid row and matches in memory rather than binding each input id.
        final String selection = DOC_ID_COL + " IS NOT NULL";
        final String[] selectionArgs = null;
        final String sortOrder = null;
        Cursor cursor = null;

        filteredDocIdSet = new HashSet<>();

        try {
            cursor = mContext.getContentResolver().
                    query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int idx = cursor.getColumnIndex(DOC_ID_COL);
                        String docId = cursor.getString(idx);
                        if (!TextUtils.isEmpty(docId) && docIdSet.contains(docId)) {
                            filteredDocIdSet.add(docId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filteredDocIdSet;
    }

    @Override
    public Set<String> filterDocIdsFromPPCloudDB(Set<String> docIdSet) {
        Set<String> filteredDocIdSet;

        if (docIdSet == null || docIdSet.isEmpty()) {
            return new HashSet<String>();
        }

        final String DOCKEY_COL = "dockey";
        final String[] projection = {DOCKEY_COL};
        final String selection = DOCKEY_COL + " IS NOT NULL";
        final String[] selectionArgs = null;
        final String sortOrder = null;
        Cursor cursor = null;

        filteredDocIdSet = new HashSet<>();

        try {
            cursor = mContext.getContentResolver().
                    query(PhotoPlatformContract.Features.CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int idx = cursor.getColumnIndex(DOCKEY_COL);
                        String docKey = cursor.getString(idx);
                        // An empty dockey is never kept, even if the input set contains an empty
                        // string.
                        if (!TextUtils.isEmpty(docKey) && docIdSet.contains(docKey)) {
                            filteredDocIdSet.add(docKey);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filteredDocIdSet;
    }

}
