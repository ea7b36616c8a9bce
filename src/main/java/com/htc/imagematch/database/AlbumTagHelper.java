/*
 * Manages tags over three content-provider tables: tag rows, link rows from a tag to local media
 * ids, and link rows from a tag to cloud doc ids. Creating a tag inserts the tag row first. The id
 * parsed from the returned URI then becomes the Tag_id of each link row. Adding images to an
 * existing tag inserts link rows and, after any successful bulk insert, rewrites the tag row
 * through setTagStatus with First set to 1. Reading a tag's images returns local ids and then
 * cloud doc ids, using AndroidDedupHelper hashes to drop repeated cloud images.
 */
package com.htc.imagematch.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumTagHelper {

	/**
	 * Column name used as the projection in getImagesByTagId; the insert code spells the same
	 * literal directly.
	 */
	public final String Doc_id = "Doc_id";
	
	/**
	 * In-memory copy of one tag row; first mirrors the First column.
	 */
	public class TagInfo
	{
		public long id;
		public String tag_name;
		public String last_modified_time;
		public int first = 1;
		
		public TagInfo(long _id, String _tag_name, String _last_modified_time)
		{
			id = _id;
			tag_name = _tag_name;
			last_modified_time = _last_modified_time;
			first = 1;
		}

		public TagInfo(long _id, String _tag_name, String _last_modified_time, int f)
		{
			id = _id;
			tag_name = _tag_name;
			last_modified_time = _last_modified_time;
			first = f;
		}
	}
	
	static final String TAG = AlbumTagHelper.class.getSimpleName();
	/**
	 * Tag rows with Tag_name, Tag_type, Last_Modified_time and First columns.
	 */
	public static final Uri URI_TGCP_TAGINFO_ADDRESS = Uri.parse("content://mediamanager/Tag_info_Table");
	/**
	 * Link rows pairing Media_Provider_image_id with Tag_id.
	 */
	public static final Uri URI_TGCP_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Image_tab_Table");
	/**
	 * Link rows pairing a cloud Doc_id with Tag_id.
	 */
	public static final Uri URI_TGCP_NEGIMGINFO_ADDRESS = Uri.parse("content://mediamanager/Neg_Image_tab_Table");
	
	 private Context mContext = null;
	 
	 public AlbumTagHelper(Context context)
	 {
	  mContext = context;
	 }	
	 
	/*
	 * addTagtoTable()
	 * @param
	 * input_Tag_name
	 * media_provider_ids
	 * docIds
	 * tag_type
	 * return long TAG ID, -1 on error
	 */
	
	public long addTagtoTable(String input_Tag_name, long[] media_provider_ids, String[] docIds, int tag_type)
	{
        long returnId = -1;
		// Zero-padded, year-first, 24-hour pattern, so stamps in this form sort as text in time
		// order; it uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());

		// Put data to records list
        ContentValues cv = new ContentValues();
        cv.put("Tag_name", input_Tag_name);
        cv.put("Tag_type", tag_type);
        cv.put("Last_Modified_time", currentDateandTime);
        cv.put("First", 1);
        
        try
        {
        	// Insert the info. into table
            Uri uri = mContext.getContentResolver().insert(URI_TGCP_TAGINFO_ADDRESS, cv);

            // Get the tag info. back
            TagInfo returnobj = new TagInfo(ContentUris.parseId(uri), "Tag_name", currentDateandTime);

            // Put the images into Image table
            if (media_provider_ids != null) {
                // Put data to records list
                ContentValues[] values = new ContentValues[media_provider_ids.length];
                // One row per media id, all sharing the new tag id: ids {7, 9} with tag 3 give
                // rows (7, 3) and (9, 3).
                for (int i = 0; i < media_provider_ids.length; i++) {
                    ContentValues value = new ContentValues();
                    value.put("Media_Provider_image_id", media_provider_ids[i]);
                    value.put("Tag_id", returnobj.id);
                    values[i] = value;
                }
                // Insert all the values at once to table
                mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, values);
            }

            // Put the image into Neg_Image table
            if (docIds != null) {
                ContentValues[] values = new ContentValues[docIds.length];
                for (int i = 0; i < docIds.length; i++) {
                    // Put data to records list
                    ContentValues value = new ContentValues();
                    value.put("Doc_id", docIds[i]);
                    value.put("Tag_id", returnobj.id);
                    values[i] = value;
                }
                // Insert all the values at once to table
                mContext.getContentResolver().bulkInsert(URI_TGCP_NEGIMGINFO_ADDRESS, values);
            }

            // Set only after every insert returned without throwing. If a bulk insert throws, the
            // tag row already inserted stays but -1 is returned.
            returnId = returnobj.id;
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Error on adding tag into table: " + input_Tag_name);
        }
        
        return returnId;
	}

    /**
     * Reads the current row and writes every column back, changing First to st. Tag_type is always
     * written as 0, whatever type the tag was created with. Nothing happens if the tag is not
     * found.
     */
    public void setTagStatus(long tag_id, boolean st) {
        TagInfo obj = getTagInfoByTagId(tag_id);
        if (obj != null) {
            ContentValues cv = new ContentValues();
            cv.put("_id", obj.id);
            cv.put("Tag_name", obj.tag_name);
            cv.put("Tag_type", 0);
            cv.put("Last_Modified_time", obj.last_modified_time);
            cv.put("First", st ? 1 : 0);
            String where = "_id=?";
            String[] tag_str = {String.valueOf(tag_id)};

            try {
                mContext.getContentResolver().update(URI_TGCP_TAGINFO_ADDRESS, cv, where, tag_str);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    /**
     * Returns null when no row matches or the query throws. If several rows matched, the loop
     * would keep the last one.
     */
    public TagInfo getTagInfoByTagId(long id)
    {
        TagInfo tag_obj = null;
        Cursor cur = null;
        String[] tag_str = {String.valueOf(id)};
        String[] projection = {"Tag_name","Last_Modified_time", "First"};
        String where = "_id=?";
        try {
            cur = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, projection, where, tag_str, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    String Tag_name_str = cur.getString(0);
                    String last_modified_time_str = cur.getString(1);
                    int f = cur.getInt(2);
                    tag_obj = new TagInfo(id, Tag_name_str, last_modified_time_str, f);
                } while (cur.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
        return tag_obj;
    }

	/**
	 * Each table gets its own try, so a failure on local ids does not stop the cloud doc ids from
	 * being inserted. Nothing is deduplicated here.
	 */
	public void addImageToExistTAG(long tag_id, long[] media_provider_ids, String[] docIds)
	{
        boolean isChange = false;

        // Put the images into Image table
        if (media_provider_ids != null) {
            // Put data to records list
            ContentValues[] values = new ContentValues[media_provider_ids.length];
            for (int i = 0; i < media_provider_ids.length; i++) {
                ContentValues value = new ContentValues();
                value.put("Media_Provider_image_id", media_provider_ids[i]);
                value.put("Tag_id", tag_id);
                values[i] = value;
            }

            try
            {
                // Insert all the values at once to table
                mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, values);
                isChange = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
        }

        // Put the image into Neg_Image table
        if (docIds != null) {
            ContentValues[] values = new ContentValues[docIds.length];
            for (int i = 0; i < docIds.length; i++) {
                // Put data to records list
                ContentValues value = new ContentValues();
                value.put("Doc_id", docIds[i]);
                value.put("Tag_id", tag_id);
                values[i] = value;
            }

            try
            {
                // Insert all the values at once to table
                mContext.getContentResolver().bulkInsert(URI_TGCP_NEGIMGINFO_ADDRESS, values);
                isChange = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
        }

        // Runs if either bulk insert returned without throwing, and through setTagStatus it also
        // resets Tag_type to 0.
        if(isChange)
            setTagStatus(tag_id, true);
	}



	 /**
	  * Local ids come first in cursor order and are never filtered. Their hashes seed dupHashSet,
	  * so a cloud image whose hash1 matches an earlier image is skipped. A failing query only
	  * loses that table's part of the result.
	  */
	 public List<String> getImagesByTagId(int tagId)
	 {
	     List<String> imgIds = new ArrayList<String>();
	     Set<Long> dupHashSet = new HashSet<Long>();
         AndroidDedupHelper androidDedupHelper = new AndroidDedupHelper(mContext);

         Cursor cur = null;
         // The columns needed to get back
         String[] projection = new String[]{"Media_Provider_image_id"};
         // tagId is an int, so the concatenated selection holds only digits and perhaps a minus
         // sign.
         String where = "Tag_id=" + tagId;

         try {
             cur = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, projection, where, null, null);

             if (cur != null && cur.moveToFirst()) {
                 do {
                     long id = cur.getLong(0);
                     imgIds.add(id + "");
                     //Retrieve dedup hash codes
                     long hash1 = androidDedupHelper.queryDedupHash1WithImageId(id);
                     // A missing local hash adds -1 here; that value cannot block a cloud entry,
                     // because the check below keeps any hash <= 0.
                     dupHashSet.add(hash1);
                 } while (cur.moveToNext());
             }
         } catch (Exception ex) {
             Log.e(TAG, "Load local images error");
         } finally {
             if (cur != null) {
                 cur.close();
             }
         }

         // Reuses cur; the first cursor was already closed in the finally block above.
         projection = new String[]{Doc_id};
         where = "Tag_id=" + tagId;

         try {

             cur = mContext.getContentResolver().query(URI_TGCP_NEGIMGINFO_ADDRESS, projection, where, null, null);

             if (cur != null && cur.moveToFirst()) {
                 do {
                     String docId  = cur.getString(0);
                     //Check if docId is valid
                     if (androidDedupHelper.isDocIdFoundInPPDb(docId)) {
                         //Retrieve the dedup hash1 code
                         long hash1 = androidDedupHelper.queryDedupHash1WithDocId(docId);
                         // Say the local hashes are {55}. A cloud doc with hash 55 is skipped, and
                         // one with hash 0 or -1 is always kept. Of two cloud docs sharing hash
                         // 80, the first is kept and the second dropped.
                         if (hash1 <= 0 || !dupHashSet.contains(hash1)) {
                             imgIds.add(docId);
                             dupHashSet.add(hash1);
                         }
                     }
                 } while (cur.moveToNext());
             }
         } catch (Exception ex) {
             Log.e(TAG, "Load cloud images error");
         } finally {
             if (cur != null) {
                 cur.close();
             }
         }

         return imgIds;
     }

}  // End of AlbumTagHelper
