/*
 * Runs feature-table reads and writes through the ContentResolver against
 * FeatureDBContract.CONTENT_URI, building SQL selections from contract enums, ids and column
 * names. Cursor-returning methods hand the open cursor to the caller, who must close it; the two
 * id lookups close their own cursors in a finally block. Each insert first deletes any row with
 * the same path or doc_id, so that key is not duplicated by rows added here. Failures inside the
 * resolver calls are logged and reported as null, 0 or -1 instead of being thrown.
 */
package com.htc.imagematch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.carrotsearch.hppc.LongArrayList;
import com.htc.imagematch.utils.StaticUtils;

import java.util.Collection;

public class FeatureDBHelper {

    private Context mContext;

    public FeatureDBHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns null without querying when either array is null or empty. Values are inlined rather
     * than bound: NEW and DELETE give state IN ('NEW','DELETE'), because the join separator plus
     * the outer quotes wrap each name.
     */
    public Cursor getCursorWithStates(String[] projection, FeatureDBContract.State[] states) {
        Cursor cursor = null;

        if (projection == null || projection.length == 0 || states == null || states.length == 0)
            return cursor;

        try {
            String joinedStates = TextUtils.join("','", states);
            String selection = String.format("state IN ('%s')", joinedStates);

            cursor = mContext.getContentResolver().query(
                    FeatureDBContract.CONTENT_URI, projection, selection,
                    null, null);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }

        return cursor;
    }

    /**
     * Inlines both lists the same way and writes the modeler column name directly into the SQL.
     * For example, NEW with OUT,IN on column c gives state IN ('NEW') AND c IN ('OUT','IN'). Any
     * null or empty argument returns null.
     */
    public Cursor getCursorWithStates(String[] projection, FeatureDBContract.State[] states, String modelerStateColumn, FeatureDBContract.ModelerState[] modelerStates) {
        Cursor cursor = null;

        if (projection == null || projection.length == 0 || states == null || states.length == 0 || modelerStateColumn == null || modelerStates == null || modelerStates.length == 0) {
            return cursor;
        }

        try {
            String joinedStates = TextUtils.join("','", states);
            String joinedModelerStates = TextUtils.join("','", modelerStates);
            String selection = String.format("state IN ('%s') AND %s IN ('%s')", joinedStates, modelerStateColumn, joinedModelerStates);

            cursor = mContext.getContentResolver().query(
                    FeatureDBContract.CONTENT_URI, projection, selection,
                    null, null);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }

        return cursor;
    }

    /**
     * Ids are quoted like strings, so [3, 7] gives _id IN ('3','7'). Null or empty ids return
     * null.
     */
    public Cursor getCursorWithIds(String[] projection, Collection<Long> ids) {
        Cursor cursor = null;

        if (projection == null || projection.length == 0 || ids == null || ids.isEmpty())
            return cursor;

        try {
            String joinedIds = TextUtils.join("','", ids);
            String selection = String.format("_id IN ('%s')", joinedIds);

            cursor = mContext.getContentResolver().query(
                    FeatureDBContract.CONTENT_URI, projection, selection,
                    null, null);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }

        return cursor;
    }

    /**
     * Selects rows that have a doc_id, are not in state DELETE and have image_id strictly above
     * the given one, in ascending image_id order. Passing the last image_id already read continues
     * after it. A null or empty projection returns null without a query.
     */
    public Cursor getCursorFromIdCloud(String[] projection, long imageId) {
        Cursor cursor = null;

        try {
            String selection = "image_id > ?"
                    + " AND doc_id"
                    + " IS NOT NULL AND state"
                    + " != ?";
            String[] selectionArgs = {String.valueOf(imageId), FeatureDBContract.State.DELETE.toString()};
            String sortOrder = "image_id ASC";

            if (projection != null && projection.length > 0) {
                cursor = mContext.getContentResolver().query(
                        FeatureDBContract.CONTENT_URI, projection, selection,
                        selectionArgs, sortOrder);
            }
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }

        return cursor;
    }

    /**
     * Stores a local image's features as a NEW row keyed by path. Returns the new row's URI, or
     * null when the provider reports no row or a call throws.
     */
    public Uri insertLocalFeature(long imageId, String path, byte[] ixdadexFeatureSerialized,
            String dateTaken, String latitude, String longitude) {

        Uri uri = null;

        Long dateTakenValue = null;
        try {
            // Long.valueOf throws NumberFormatException for null as well as for non-numeric text,
            // so both "abc" and null store date_taken as SQL NULL.
            dateTakenValue = Long.valueOf(dateTaken);
        } catch (NumberFormatException e) {
            // date_taken stays null when it is not a number
        }

        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("path", path);
        values.put("ixdadex_tag",
                ixdadexFeatureSerialized);
        values.put("date_taken", dateTakenValue);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        // Milliseconds since the epoch.
        values.put("created_time", System.currentTimeMillis());
        values.put("state",
                FeatureDBContract.State.NEW.toString());

        try {
            String selection = "path = ?";
            String[] selectArgs = { path };
            // Deleting rows with the same path first makes this insert replace an earlier entry
            // for that file instead of adding a second one.
            mContext.getContentResolver().delete(
                    FeatureDBContract.CONTENT_URI, selection,
                    selectArgs);

            uri = mContext.getContentResolver().insert(FeatureDBContract.CONTENT_URI,
                    values);
        } catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }
        return uri;
    }

    /**
     * Cloud counterpart of insertLocalFeature, keyed by doc_id. Path, date and location columns
     * are left unset.
     */
    public Uri insertCloudFeature(long imageId, String docId, byte[] ixdadexFeatureSerialized) {

        Uri uri = null;

        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("doc_id", docId);
        values.put("ixdadex_tag", ixdadexFeatureSerialized);
        values.put("created_time", System.currentTimeMillis());
        values.put("state", FeatureDBContract.State.NEW.toString());

        try {
            // Removes any earlier row for this doc_id so that the insert replaces it.
            String selection = "doc_id = ?";
            String[] selectArgs = { docId };
            mContext.getContentResolver().delete(
                    FeatureDBContract.CONTENT_URI, selection,
                    selectArgs);

            uri = mContext.getContentResolver().insert(FeatureDBContract.CONTENT_URI,
                    values);
        } catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }
        return uri;
    }

    /**
     * Writes the modeler state's name into columnName for every listed id and returns the
     * updated-row count. Null or empty ids return 0 without a query.
     */
    public int updateIdsModelerStateFor(LongArrayList ids, String columnName,
            FeatureDBContract.ModelerState modelerState) {
        int count = 0;

        if (ids == null || ids.size() <= 0)
            return count;

        ContentValues values = new ContentValues();
        values.put(columnName, modelerState.toString());
        try {
            // Uses the same separator and outer quotes as getCursorWithIds, so ids are compared as
            // quoted literals.
            String joinedIds = StaticUtils.joinLong("','", ids.toArray());
            String where = String.format("_id IN ('%s')", joinedIds);

            count = mContext.getContentResolver().update(
                    FeatureDBContract.CONTENT_URI, values, where,
                    null);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }

        return count;
    }

    /**
     * Moves rows from one modeler state to another within a single row state, using bound
     * arguments for the values. For example, NEW with OUT to IN sets columnName to 'IN' where
     * state = 'NEW' and columnName = 'OUT'. Returns the number of rows changed, or 0 on error.
     */
    public int updateModelerStateFor(FeatureDBContract.State stateFrom, String columnName, FeatureDBContract.ModelerState modelerStateFrom, FeatureDBContract.ModelerState modelerStateTo) {

        ContentValues values = new ContentValues();
        values.put(columnName, modelerStateTo.toString());
        String where = ""
                + "state"
                + " = ?" + " AND " + columnName + " = ?";
        String[] selectionArgs = {
                stateFrom.toString(),
                modelerStateFrom.toString(),
        };

        int count = 0;
        try {
            count = mContext.getContentResolver().update(
                    FeatureDBContract.CONTENT_URI, values, where,
                    selectionArgs);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }
        return count;
    }

    /**
     * Sets state on every row that has a doc_id, whatever its current state, and returns the
     * count.
     */
    public int updateAllCloudToState(FeatureDBContract.State state)
    {
        ContentValues values = new ContentValues();
        values.put("state", state.toString());
        String where = "doc_id IS NOT NULL";

        int count = 0;
        try {
            count = mContext.getContentResolver().update(
                    FeatureDBContract.CONTENT_URI, values, where,
                    null);
        }
        catch (Exception e) {
            Log.e("FeatureDBHelper", e.toString());
        }
        return count;
    }

    /**
     * Only local rows (doc_id null) match, and only the first row is read. Returns -1 when nothing
     * matches or that row's ixdadex_tag yields no features.
     */
    public long queryIdWithImageIdLocal(long imageId)
    {
        String selection = "image_id = ?"
            + " AND doc_id IS NULL";
        String[] selectionArgs = { String.valueOf(imageId) };
        String sortOrder = null;
        String[] projection = { "_id",
                "ixdadex_tag" };
        long returnId = -1;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    FeatureDBContract.CONTENT_URI, projection,
                    selection, selectionArgs, sortOrder);

            // Only the first matching row counts, and its _id is returned only when its feature
            // blob yields at least one entry.
            if (cursor != null && cursor.moveToFirst()) {
                byte[][] ixdadexFeatures = FeatureDBHelperUtils.getIxdadexFeaturesByte(cursor, false);
                if (ixdadexFeatures != null && ixdadexFeatures.length > 0) {
                    int iIndexOfId = cursor.getColumnIndex("_id");
                    returnId = cursor.getLong(iIndexOfId);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("FeatureDBHelper", e.toString());
        }
        finally
        {
            // Closed here because the cursor does not leave this method.
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnId;
    }

    /**
     * Finds a row by doc_id in any state. As with the local lookup, only the first row is read and
     * the cursor is closed here; -1 means no match, no features or an error.
     */
    public long queryIdWithDocId(String docId)
    {
        String selection = "doc_id = ?";
        String[] selectionArgs = { docId };
        String sortOrder = null;
        String[] projection = { "_id",
                "ixdadex_tag" };
        long returnId = -1;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    FeatureDBContract.CONTENT_URI, projection,
                    selection, selectionArgs, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                byte[][] ixdadexFeatures = FeatureDBHelperUtils.getIxdadexFeaturesByte(cursor, false);
                if (ixdadexFeatures != null && ixdadexFeatures.length > 0) {
                    int iIndexOfId = cursor.getColumnIndex("_id");
                    returnId = cursor.getLong(iIndexOfId);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("FeatureDBHelper", e.toString());
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnId;
    }
}
