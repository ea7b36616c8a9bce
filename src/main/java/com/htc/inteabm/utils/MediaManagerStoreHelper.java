/*
 * Static query helpers that read ids, file paths and type values from MediaManagerStore content
 * providers through a ContentResolver. Every method but queryIdandHtctype builds a projection and
 * a selection, runs one query, reads the first row or walks every row, and closes the cursor in a
 * finally block; queryIdandHtctype hands its open cursor to the caller instead. Selections either
 * test bits of the favorite column with the FILTER_ masks or compare the htc_type column.
 * Exceptions thrown while reading a cursor are printed and swallowed, so callers get the starting
 * value back: an empty list, an empty string, -1, 0 or false.
 */
package com.htc.inteabm.utils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;


import java.util.ArrayList;

public class MediaManagerStoreHelper {
    /**
     * Column name used in the bit tests below; only some selections use this constant, while
     * others spell the column out.
     */
    private static final String FAVORITE = "favorite";

    /**
     * Masks for the favorite column. Each shift in the SQL constants (4, 5, 6, 7) equals the bit
     * position of its mask, so masking and then shifting gives 0 or 1. For example, favorite 48
     * (0x30) has both the 0x10 and 0x20 bits and passes the burst constant's third branch, while
     * 16 alone fails it.
     */
    public static final int FILTER_BURST_PHOTO = 0x0010;
    public static final int FILTER_BURST_BEST = 0x0020;
    public static final int FILTER_ZOE = 0x0040;
    public static final int FILTER_ZOE_COVER = 0x0080;

    // Keeps non-burst photos and only the best shot of each burst
    public static final String SQL_IMAGE_WHERE_EXCLUDE_BURST_PHOTO = "( "
            + "( " + FAVORITE + " IS NULL ) "
            + "OR( favorite&"+FILTER_BURST_PHOTO+">>4=0 ) "
            + "OR( favorite&"+FILTER_BURST_PHOTO+">>4=1 AND favorite&"+FILTER_BURST_BEST+">>5=1 ) "
            + ")";


    // Keeps non-Zoe photos and only the cover of each Zoe
    public static final String SQL_EXCLUDE_ZOE_VI_PHOTOS = " (("
            + "( "+FAVORITE+" IS NULL ) "
            + "OR( favorite&"+FILTER_ZOE+">>6=0 ) "
            + "OR( favorite&"+FILTER_ZOE+">>6=1 AND favorite&"+FILTER_ZOE_COVER+">>7=1 )"
            + ")) ";

    /**
     * Collects the _id of every row matching where, boxed as Long, in the order the provider
     * returns them. A null cursor or no matching rows gives an empty list. cr.query runs before
     * the try, so an exception from the query itself reaches the caller.
     */
    public static ArrayList queryIdList(ContentResolver cr, Uri uri, String where) {
        ArrayList list = new ArrayList();

        Cursor cursor = cr.query(uri, new String[] {"_id"}, where, null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is looked up once, before the loop, and reused for every row.
                final int columnIdIndex = cursor.getColumnIndex("_id");
                do {
                    list.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static IdPathPair queryLastRowId(ContentResolver cr, Uri uri, String where) {
        String[] projection = { "_id", "_data" };
        // Default result when nothing matches: id 0 and an empty path.
        IdPathPair mediaData = new IdPathPair(0, "");

        // "limit 1" is appended to the sort order, so only the row with the highest _id comes
        // back, as long as the provider places the sort order at the end of its SQL.
        Cursor c = cr.query(uri, projection, where, null, "_id DESC limit 1");
        try {
            if (c != null && c.moveToFirst()) {
                mediaData.id = c.getLong(0);
                mediaData.path = c.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mediaData;
    }

    /**
     * Returns _data of the first matching row, or "" if there is none. No sort order is given, so
     * when several rows match, which one comes first is up to the provider.
     */
    public static String queryPath(ContentResolver cr, Uri uri, String where) {
        String path = "";

        Cursor cursor = cr.query(uri, new String[] {"_data"}, where, null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Queries the given content Uri itself, with no selection, and returns the first row's _data,
     * or "" when the cursor is null or empty.
     */
    public static String getFilePathFromContentUri(ContentResolver cr, Uri contentUri) {
        String filePath = "";
        String[] filePathColumn = { "_data" };

        Cursor cursor = cr.query(contentUri, filePathColumn, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Returns the raw htc_type integer of the first row at contentUri and leaves the comparison to
     * the caller; 0 means no row, a failed read, or a stored 0.
     */
    public static int getIfZoe(ContentResolver cr, Uri contentUri) {
        int htcType = 0;
        String[] filePathColumn = { "htc_type" };

        Cursor cursor = cr.query(contentUri, filePathColumn, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                htcType = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return htcType;
    }

    /**
     * Returns true only when the first row matching the 64 and 128 bit test has an _id above 0.
     * count starts at -1, so no match gives false. For example, favorite 192 or 208 matches, but
     * 64 alone does not.
     */
    public static boolean getIfZoeV1(ContentResolver cr, Uri uri) {
        long count = -1;
        String[] filePathColumn = { "_id" };

        Cursor cursor = cr.query(uri, filePathColumn,
                " (( favorite IS NOT NULL ) AND ( favorite&64>>6=1 AND favorite&128>>7=1 )) ", null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                count = cursor.getLong(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Same bit test as getIfZoeV1, but returns the ids of all matching rows.
     */
    public static ArrayList queryZoeV1(ContentResolver cr, Uri uri) {

        ArrayList list = new ArrayList();

        Cursor cursor = cr.query(uri, new String[] {"_id"},
                " (( favorite IS NOT NULL ) AND ( favorite&64>>6=1 AND favorite&128>>7=1 )) ", null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIdIndex = cursor.getColumnIndex( "_id" );
                do {
                    list.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    public static ArrayList queryZoeV1andV2(ContentResolver cr, Uri uri) {

        ArrayList list = new ArrayList();
        // A row matches if it has both the 64 and 128 bits set, or if its htc_type is 2. The
        // parentheses keep the bit test together as the left side of the OR.
        String where = " (( favorite IS NOT NULL ) AND ( favorite&64>>6=1 AND favorite&128>>7=1 )) "
                + " OR " + "htc_type" + " = " + 2;
        Cursor cursor = cr.query(uri, new String[] {"_id"}, where, null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIdIndex = cursor.getColumnIndex( "_id" );
                do {
                    list.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static ArrayList queryBurstCoverlist(ContentResolver cr, Uri uri) {
        ArrayList list = new ArrayList();
        // Builds "favorite & 32=32", which checks only the 0x20 bit and ignores 0x10. So favorite
        // 32 and 48 match, while 16 does not.
        String where = FAVORITE + " & " + FILTER_BURST_BEST + "=" + FILTER_BURST_BEST;

        Cursor cursor = cr.query(uri, new String[] {"_id"}, where, null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIdIndex = cursor.getColumnIndex( "_id" );
                do {
                    list.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static ArrayList queryPanoramapluslist(ContentResolver cr, Uri uri) {
        ArrayList list = new ArrayList();
        // Selects rows whose htc_type is exactly 8.
        String where = "htc_type = 8";

        Cursor cursor = cr.query(uri, new String[] {"_id"}, where, null,  null );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIdIndex = cursor.getColumnIndex( "_id" );
                do {
                    list.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Looks up the first Files row whose _data matches filepath with LIKE, returning -1 on no
     * match. Because of LIKE, any % or _ in the path act as wildcards, so several rows can match
     * and only the first is used. Here the query sits inside the try, so a failing query also
     * yields -1.
     */
    public static long queryMediaId(ContentResolver cr, String filepath) {
        long contentId = -1;
        Uri targetUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] { "_id" };
        String selection = "_data" + " like ?";
        String sortOrder = null;

        Cursor cur = null;
        try {
            cur = cr.query(targetUri, projection, selection, new String[] { filepath }, sortOrder);
            if (cur != null && cur.moveToFirst()) {
                contentId = cur.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return contentId;
    }

    /**
     * Exact-match lookup on _data in the Images table. Returns -1 when no image row has this path.
     */
    public static long getImageContentid(ContentResolver cr, String filepath) {
        long id = -1;

        Cursor c = cr.query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
                new String[] { "_id" },
                "_data" + "=? ",
                new String[] { filepath }, null);
        try {
            if (c != null && c.moveToFirst()) {
                // The id is read with getInt and widened to long.
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Returns the provider's cursor open, with _id at index 0 and htc_type at index 1, using the
     * same LIKE matching as queryMediaId. The caller must check it for null and must close it.
     */
    public static Cursor queryIdandHtctype(ContentResolver cr, String filepath) {
        Uri targetUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                "_id", "htc_type" };
        String selection = "_data" + " like ?";

        return cr.query(targetUri, projection, selection, new String[] {filepath}, null);
    }

    /**
     * ids is pasted as-is into the IN clause, so it must already be comma-separated numbers. For
     * example, "3,7,9" gives "_id IN (3,7,9) AND htc_type = 1". Ids that are missing or have
     * another htc_type are left out, and the result follows provider order, not the order of ids.
     */
    public static ArrayList queryZoeList(ContentResolver cr, String ids) {
        ArrayList list = new ArrayList();
        String[] projection = new String[] { "_id" };
        String where = "_id" + " IN (" + ids + ") AND " + "htc_type" + " = " + 1;

        Cursor cur = cr.query( MediaManagerStore.Files.EXTERNAL_CONTENT_URI, projection, where, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                final int idColumn = cur.getColumnIndex( "_id" );
                do {
                    list.add(Long.valueOf(cur.getLong(idColumn)));
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Same filter as queryZoeList, but each result is an IdPathPair built from the row's _id and
     * _data.
     */
    public static ArrayList queryZoeidPathList(ContentResolver cr, String ids) {
        ArrayList list = new ArrayList();
        String[] projection = new String[] { "_id",  "_data" };
        String where = "_id" + " IN (" + ids + ") AND " + "htc_type" + " = " + 1;

        Cursor cur = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, projection, where, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                // Both indexes are looked up by name, because the code does not rely on the
                // projection's order.
                final int dataColumn = cur.getColumnIndex( "_data" );
                final int idColumn = cur.getColumnIndex( "_id" );
                do {
                    list.add(new IdPathPair(cur.getLong(idColumn), cur.getString(dataColumn)));
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Checks the Video table for an exact _data match. getCount is enough here, so the cursor is
     * never moved; true means at least one video row has this path.
     */
    public static boolean queryIfVideo(ContentResolver cr, String filepath) {
        boolean isVideo = false;

        Cursor c = cr.query(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                "_data" + "=?",
                new String[] { filepath }, null);

        try {
            if ((c != null) && (c.getCount() > 0)) {
                isVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return isVideo;
    }

    /**
     * Reads htc_type of the first Video row with exactly this path. It returns true only when that
     * value is 1; no row, another value or a read error gives false.
     */
    public static boolean queryIfZoeV2byPath(ContentResolver cr, String filepath) {
        int HtcType = 0;

        Cursor c = cr.query(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, new String[] {"htc_type"},
                "_data" + "=?",
                new String[] { filepath }, null);

        try {
            if ((c != null) && (c.moveToFirst()) ) {
                HtcType = c.getInt(0);
                if ((HtcType == 1)){
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed before true reaches the caller.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }
}
