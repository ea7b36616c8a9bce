/*
 * Static helpers the media provider code uses to move data between the mediamanager provider and
 * the platform MediaStore. seperateContentValues splits a value set by a column list.
 * triggerUpdate and bulkDeleteHelper turn an id array into "_id IN (?,...)" statements and run
 * them in chunks of 100 ids. String replacement maps URIs between the two authorities. Other
 * helpers read cursors into arrays or ContentValues, start MMPScanService with a scan request, and
 * test file names against a selfie pattern; all members are static and none keep mutable state.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MMPUtils {
    private static final String TAG = "MMPUtils";

    public static final Uri MMP_MEDIA_URI = Uri.parse("content://mediamanager/media");
    public static final Uri MP_FILE_URI = MediaStore.Files.getContentUri("external");
    public static final Uri MP_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri MP_VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri MY_FILE_URI = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
    public static final Uri MY_IMAGE_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
    public static final Uri MY_VIDEO_URI = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;

    /**
     * Copies each listed column that is present in input into output, converted by the parallel
     * type array, so type must be at least as long as columns. It then removes the column from
     * input. With needSyncMMPColumnToMP set, "favorite" and "htc_type" stay in input, so they end
     * up in both value sets. A column with an unrecognized type is logged and not copied, but the
     * removal rule still applies. Returns false only when input, output or columns is null.
     */
    public static boolean seperateContentValues(ContentValues input, ContentValues output, String[] columns, MMPConstants.COLUMN_TYPE[] type, boolean needSyncMMPColumnToMP) {
        if (input != null && columns != null && output != null) {
            String column = null;
            Object value = null;

            for(int i = 0; i < columns.length; ++i) {
                column = columns[i];
                if (input.containsKey(column)) {
                    value = input.get(column);
                    if (value != null) {
                        if (type[i] == MMPConstants.COLUMN_TYPE.TYPE_TEXT) {
                            output.put(column, input.getAsString(column));
                        } else if (type[i] == MMPConstants.COLUMN_TYPE.TYPE_INTEGER) {
                            output.put(column, input.getAsInteger(column));
                        } else if (type[i] == MMPConstants.COLUMN_TYPE.TYPE_LONG) {
                            output.put(column, input.getAsLong(column));
                        } else {
                            LOG.D(TAG, "[MMP_WARNING][seperateContentValues] Should not be here!");
                        }
                    } else {
                        // An explicit null in input is carried over as an explicit null, so the
                        // output still clears that column.
                        output.putNull(column);
                    }

                    if (needSyncMMPColumnToMP) {
                        if (!column.equals("favorite") && !column.equals("htc_type")) {
                            input.remove(column);
                        }
                    } else {
                        input.remove(column);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads column col of every row into an array sized by getCount(), starting from the first
     * row. A null or empty cursor returns null, never an empty array. The cursor is left
     * positioned past the last row.
     */
    public static long[] cursorToLongArray(Cursor cursor, int col) {
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int len = cursor.getCount();
            long[] ids = new long[len];
            int i = 0;

            do {
                ids[i] = cursor.getLong(col);
                ++i;
            } while(cursor.moveToNext());

            // If the walk covers fewer rows than getCount() reported, the mismatch is only logged
            // and the unfilled slots stay 0.
            if (i != len) {
                LOG.D("MMP_WARNING", "Cursor length not equals to getCount()");
            }

            return ids;
        } else {
            return null;
        }
    }

    /**
     * Sends an update with empty values to the mediamanager files URI, tagged with the query
     * parameter TriggerMMPUpdate=1, for the given ids. Returns the total row count the provider
     * reports.
     */
    public static int triggerMMPUpate(ContentResolver resolver, long[] ids) {
        return triggerUpdate(resolver, MediaManagerStore.Files.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("TriggerMMPUpdate", "1").build(), new ContentValues(), ids);
    }

    public static int upateMP(ContentResolver resolver, Uri uri, ContentValues values, long[] ids) {
        return triggerUpdate(resolver, uri, values, ids);
    }

    /**
     * Adds one placeholder per id and flushes to update() each time 100 arguments are gathered,
     * then once more for the rest. Example: 250 ids give updates of 100, 100 and 50 ids. An empty
     * array makes no provider call and returns 0.
     */
    private static int triggerUpdate(ContentResolver resolver, Uri uri, ContentValues values, long[] ids) {
        StringBuilder where = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList(100);
        int mediaRows = 0;

        for(long id : ids) {
            if (where.length() != 0) {
                where.append(",");
            }

            where.append("?");
            // Ids are bound as string selection arguments rather than written into the SQL text.
            selectionArgs.add("" + id);
            if (selectionArgs.size() >= 100) {
                mediaRows += update(resolver, uri, values, where, selectionArgs);
                where.setLength(0);
                // The placeholder text and the argument list are reset together, so the next batch
                // has as many "?" as arguments.
                selectionArgs.clear();
            }
        }

        // Flushes the remaining ids. When the id count is an exact multiple of 100 this list is
        // empty, and update() skips the call.
        mediaRows += update(resolver, uri, values, where, selectionArgs);
        where.setLength(0);
        selectionArgs.clear();
        LOG.I(TAG, "[Batch] update: " + uri + " : " + mediaRows);
        return mediaRows;
    }

    /**
     * An empty argument list counts as 0 rows and no "_id IN ()" statement is sent.
     */
    private static int update(ContentResolver resolver, Uri uri, ContentValues values, StringBuilder where, ArrayList<String> selectionArgs) {
        int numrows = 0;
        if (selectionArgs.size() > 0) {
            String[] foo = new String[selectionArgs.size()];
            foo = selectionArgs.toArray(foo);
            numrows = resolver.update(uri, values, "_id IN (" + where.toString() + ")", foo);
        }

        return numrows;
    }

    public static int bulkDeleteHelper(Context context, ContentResolver resolver, Uri uri, long[] ids) {
        // Same as the five-argument form with bProcessCloudContent set to true.
        return bulkDeleteHelper(context, resolver, uri, ids, true);
    }

    /**
     * Deletes the rows at uri whose _id is in ids, 100 ids per delete call in the same way as
     * triggerUpdate, and sums the counts the provider returns.
     */
    public static int bulkDeleteHelper(Context context, ContentResolver resolver, Uri uri, long[] ids, boolean bProcessCloudContent) {
        StringBuilder where = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList(100);
        int mediaRows = 0;
        long[] idArray = ids;
        // ids must not be null, because reading its length would throw.
        int len = ids.length;

        for(int i = 0; i < len; ++i) {
            long id = idArray[i];
            if (where.length() != 0) {
                where.append(",");
            }

            where.append("?");
            selectionArgs.add("" + id);
            if (selectionArgs.size() >= 100) {
                mediaRows += delete(resolver, uri, where, selectionArgs);
                where.setLength(0);
                selectionArgs.clear();
            }
        }

        // Flushes the last partial batch; delete() skips it when it is empty.
        mediaRows += delete(resolver, uri, where, selectionArgs);
        where.setLength(0);
        selectionArgs.clear();
        LOG.I(TAG, "MMP delete: " + mediaRows);
        return mediaRows;
    }

    /**
     * An empty batch returns 0 without calling the resolver.
     */
    private static int delete(ContentResolver resolver, Uri uri, StringBuilder where, ArrayList<String> selectionArgs) {
        int numrows = 0;
        if (selectionArgs.size() > 0) {
            String[] foo = new String[selectionArgs.size()];
            foo = selectionArgs.toArray(foo);
            numrows = resolver.delete(uri, "_id IN (" + where.toString() + ")", foo);
        }

        return numrows;
    }

    /**
     * Unboxes each element. A null element throws NullPointerException on the cast, and a null
     * array fails on its length.
     */
    public static long[] LongArraytoPrimitives(Long[] objects) {
        long[] primitives = new long[objects.length];

        for(int i = 0; i < objects.length; ++i) {
            primitives[i] = (long)objects[i];
        }

        return primitives;
    }

    public static Uri convertURI_MMPtoMP(Uri uri) {
        return Uri.parse(convertString_MMPtoMP(uri.toString()));
    }

    public static String convertString_MMPtoMP(String string) {
        return string.replace("content://mediamanager/", "content://");
    }

    public static Uri convertURI_MPtoMMP(Uri uri) {
        return Uri.parse(convertString_MPtoMMP(uri.toString()));
    }

    public static String convertString_MPtoMMP(String string) {
        return string.replace("content://media/", "content://mediamanager/media/");
    }

    /**
     * Returns the numeric last path segment. It returns -1 when parseId throws because that
     * segment is not a number or because the URI is opaque.
     */
    public static long parseId(Uri contentUri) {
        try {
            return ContentUris.parseId(contentUri);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return -1L;
    }

    /**
     * Accepts null or an already closed cursor, and swallows any exception from close so it never
     * reaches the caller.
     */
    public static void close(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Picks the scan request by priority: a positive recordId asks for that single record,
     * otherwise a non-null category asks for that category, otherwise a full launch scan. Example:
     * recordId 0 with category "image" sends MMPChange with MP_Sync_Category "image".
     */
    static void requestScan(Context context, String category, Long recordId) {
        Bundle b = new Bundle();
        if (recordId != null && recordId > 0L) {
            b.putString("action", "com.htc.mediamanager.MMPChange");
            b.putLong("MP_Sync_ID", recordId);
            LOG.D(TAG, "[requestScan] Scan ID: " + recordId);
        } else if (category != null) {
            b.putString("action", "com.htc.mediamanager.MMPChange");
            b.putString("MP_Sync_Category", category);
            LOG.D(TAG, "[requestScan] Scan Category: " + category);
        } else {
            b.putString("action", "com.htc.mediamanager.MMPLaunch");
            LOG.D(TAG, "[requestScan] full scan");
        }

        context.startService((new Intent(context, MMPScanService.class)).putExtras(b));
    }

    static void requestStop(Context context) {
    }

    static void requestResume(Context context) {
    }

    /**
     * Selfie file name pattern, e.g. IMAG####(n)_SELFIE###....jpg
     */
    private static final Pattern sSelFiePattern = Pattern.compile("[a-zA-Z0-9_\\/]*IMAG[0-9][0-9][0-9][0-9](\\([0-9]+\\))?_SELFIE[0-9][0-9][0-9][a-zA-Z0-9_]*.[Jj][Pp][Gg]");

    /**
     * Uses find(), so the pattern may match inside a longer path rather than the whole string.
     * Example: "DCIM/IMAG0012(2)_SELFIE001.jpg" matches IMAG, four digits, the optional "(2)",
     * _SELFIE, three digits and jpg. A null name returns false.
     */
    public static boolean isSelFieFile(String fileName) {
        boolean bRet = false;
        if (fileName != null) {
            Matcher m = sSelFiePattern.matcher(fileName);
            if (m.find()) {
                LOG.D(TAG, "[IsSelFieFile] match selfie file name pattern " + fileName);
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Copies the current row into values, keyed by column name. The cursor must already be on a
     * row. Blob detection works only for an AbstractWindowedCursor; on other cursors a blob column
     * goes through the string branch.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        AbstractWindowedCursor abcursor = null;
        if (cursor instanceof AbstractWindowedCursor) {
            abcursor = (AbstractWindowedCursor)cursor;
        }

        String[] columns = cursor.getColumnNames();
        int length = columns.length;

        for(int i = 0; i < length; ++i) {
            if (abcursor != null && abcursor.isBlob(i)) {
                values.put(columns[i], cursor.getBlob(i));
            } else {
                String columnName = columns[i];
                // Location columns are kept as doubles
                if (columnName.equals("latitude") || columnName.equals("longitude")) {
                    if (cursor.isNull(i)) {
                        values.putNull(columnName);
                    } else {
                        double dProcess = cursor.getDouble(i);
                        values.put(columnName, dProcess);
                    }
                } else {
                    // Every other column is stored in the string form returned by getString.
                    values.put(columns[i], cursor.getString(i));
                }
            }
        }

    }

    public static boolean shouldDedup(Context context, ContentValues values) {
        // True when htc_filter is 0 and DeviceStorageManager.isFileInTmpCvt is false for the _data
        // path. A missing htc_filter makes getAsInteger return null, and intValue then throws.
        return values.getAsInteger("htc_filter").intValue() == 0 && !DeviceStorageManager.isFileInTmpCvt(context, values.getAsString("_data"));
    }
}
