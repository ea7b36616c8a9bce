/*
 * Static lookups against the media manager store through a ContentResolver, each opening a cursor,
 * reading what it needs and closing the cursor in a finally block. Three methods collect the _id
 * values of rows matching a fixed selection on the favorite and htc_type columns, one returns the
 * columns of a single image by id, and two check a video by its file path. Exceptions are printed
 * and swallowed, so callers get an empty or partial result, or false, instead of an error.
 */
package com.htc.imagematch.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaManagerStoreHelper {

    /**
     * Collects the _id of every row where both bit tests on favorite hold, or where htc_type
     * equals 2; which rows are searched depends on the given uri.
     */
    public static ArrayList<Long> queryZoeV1andV2(ContentResolver cr, Uri uri) {
        ArrayList<Long> idlist = new ArrayList<Long>();
        String[] PROJECTION = new String[] { "_id" };
        String whereClause = " (( favorite IS NOT NULL ) AND ( favorite&64>>6=1 AND favorite&128>>7=1 ))  OR htc_type = 2";
        Cursor c = null;
        try {
            c = cr.query(uri, PROJECTION, whereClause, null, null);
            // An empty result or a null cursor leaves the list empty; if reading fails midway, the
            // ids added so far are still returned.
            if (c != null && c.moveToFirst()) {
            	int IdColumn = c.getColumnIndex("_id");
                do {
                	idlist.add(c.getLong(IdColumn));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return idlist;
    }

    public static ArrayList<Long> queryBurstCoverlist(ContentResolver cr, Uri uri) {
        ArrayList<Long> idlist = new ArrayList<Long>();
        String[] PROJECTION = new String[] { "_id" };
        // Matches rows where the favorite mask test with 32 holds or the bit test on htc_type
        // equals 1.
        String whereClause = "favorite & 32=32 OR htc_type&4096>>12=1";
        Cursor c = null;
        try {
            c = cr.query(uri, PROJECTION, whereClause, null, null);
            if (c != null && c.moveToFirst()) {
            	int IdColumn = c.getColumnIndex("_id");
                do {
                    idlist.add(c.getLong(IdColumn));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return idlist;
    }

    /**
     * Same pattern as the other id queries, with a plain equality test on htc_type.
     */
    public static ArrayList<Long> queryPanoramapluslist(ContentResolver cr, Uri uri) {
        ArrayList<Long> idlist = new ArrayList<Long>();
        String[] PROJECTION = new String[] { "_id" };
        String whereClause = "htc_type = 8";
        Cursor c = null;
        try {
            c = cr.query(uri, PROJECTION, whereClause, null, null);
            if (c != null && c.moveToFirst()) {
                int IdColumn = c.getColumnIndex("_id");
                do {
                    idlist.add(c.getLong(IdColumn));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return idlist;
    }
    
    /**
     * A null projection requests every column; only the first matching row is read, each value
     * through getString, keyed by column name. No row or a failure gives an empty map.
     */
    public static Map<String, String> queryImageDataById(ContentResolver contentResolver, long id){
        Map<String, String> map = new HashMap<String, String>();
        Cursor c = null;
        String[] PROJECTION = null;
        String whereClause = "_id = ?";
        String[] whereValue = {String.valueOf(id)};
        String order = null;
        try {
            c = contentResolver.query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, PROJECTION, whereClause, whereValue, order);
            if (c != null && c.moveToFirst()) {
                String[] columnNames = c.getColumnNames();
                for (String columnName : columnNames) {
                    int index = c.getColumnIndex(columnName);
                    String value = c.getString(index);
                    map.put(columnName, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    public static boolean queryIfVideo(ContentResolver cr, String path) {
        String[] PROJECTION = new String[] { "_id" };
        Uri uri = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
        String whereClause = "_data=?";
        String[] whereValue = {path};
        Cursor c = null;
        int count = 0;
        try {
            c = cr.query(uri, PROJECTION, whereClause, whereValue, null);
            // A null cursor or a failed query counts as not a video; the early returns still pass
            // through finally, which closes the cursor.
            if (c != null) {
                count = c.getCount();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // True when at least one video row has this _data path.
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean queryIfZoeV2byPath(ContentResolver cr, String path) {
        String[] PROJECTION = new String[] { "htc_type" };
        Uri uri = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
        String whereClause = "_data=?";
        String[] whereValue = {path};
        Cursor c = null;
        try {
            c = cr.query(uri, PROJECTION, whereClause, whereValue, null);
            if (c != null && c.moveToFirst()) {
            	// Index 0 is htc_type, the only projected column; only the first matching row is
            	// checked, and true requires the value 1.
            	int htc_type = c.getInt(0);
            	if(htc_type == 1)
            		return true;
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
