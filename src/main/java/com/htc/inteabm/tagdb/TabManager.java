/*
 * Wraps three tables of a content provider: tag records, image-to-tag links and a separate
 * "negative" image-to-tag link table. Each method works through the given context's content
 * resolver, and the class keeps no other state. A tag is created first, and its row id, parsed
 * from the insert URI, becomes the Tag_id in link rows; link rows are keyed by media provider
 * image id and tag id. Queries return raw ArrayLists of ImageTabInfo, TagInfo or Integer image
 * ids, and close their cursors before returning.
 */
package com.htc.inteabm.tagdb;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TabManager {
	/**
	 * Source of the content resolver for every call; set once by the constructor.
	 */
	private Context mContext = null;
	static final String dbName ="Tag_info";
	   
	/**
	 * Provider URIs for the tag table, the image-link table and the negative image-link table; the
	 * column-name constants below belong to these tables.
	 */
	public static final Uri URI_TGCP_TAGINFO_ADDRESS = Uri.parse("content://mediamanager/Tag_info_Table");
	public static final Uri URI_TGCP_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Image_tab_Table");
    public static final Uri URI_TGCP_NEGIMGINFO_ADDRESS = Uri.parse("content://mediamanager/Neg_Image_tab_Table");
	    
    static final String Tag_info_Table="Tag_info_Table";
	static final String Tag_name ="Tag_name";
	static final String Last_Modified_time ="Last_Modified_time";
	static final String Tag_type ="Tag_type";
    
	static final String Image_tag_Table ="Image_tab_Table";
	static final String Neg_Image_tag_Table ="Neg_Image_tab_Table";
	static final String Media_Provider_image_id = "Media_Provider_image_id";
	static final String Tag_id = "Tag_id";
	
	public TabManager(Context context){
		mContext = context;
	}
	
	/**
	 * Creates a tag row stamped with the current local time as yyyy/MM/dd_HH:mm:ss, links each
	 * image id in arr to it and returns the new tag id. The tag must be inserted first because its
	 * id fills Tag_id in every link row; it is parsed from the last segment of the returned URI,
	 * e.g. .../Tag_info_Table/12 gives 12.
	 */
	public long addTagtoTable(String tag_name, long[] arr, int Tagtype){
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis()); 
	    String str = formatter.format(curDate);
	    	    
	    ContentValues cvTagInfo = new ContentValues();
	    cvTagInfo.put(Tag_name, tag_name);
	    cvTagInfo.put(Tag_type, Tagtype);
	    cvTagInfo.put(Last_Modified_time, str);
	    Uri uri = mContext.getContentResolver().insert(URI_TGCP_TAGINFO_ADDRESS, cvTagInfo);
	    
	    long tag_id = ContentUris.parseId(uri);
	    TagInfo tag = new TagInfo(tag_id, Tag_name, str);

	    
	    // One ContentValues per image lets all links go in with a single bulkInsert call; an empty
	    // arr sends an empty batch.
	    ContentValues[] cvArr = new ContentValues[arr.length];
	    for(int i = 0 ; i<arr.length ; i++){
	    	ContentValues cvImageInfo = new ContentValues();
	    	cvImageInfo.put(Media_Provider_image_id, arr[i]);
	    	cvImageInfo.put(Tag_id, tag.id);
	    	cvArr[i] = cvImageInfo;
	    }
	    
	    mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cvArr);
	    return tag.id;
	}
	/**
	 * Records the images in arr under an existing tag id in the negative link table instead of the
	 * regular one; no tag row is created.
	 */
	public void addNegTagtoTable(long[] arr, long tagid){
	    ContentValues[] cvArr = new ContentValues[arr.length];
	    for(int i = 0 ; i<arr.length ; i++){
	    	ContentValues cvImageInfo = new ContentValues();
	    	cvImageInfo.put(Media_Provider_image_id, arr[i]);
	    	cvImageInfo.put(Tag_id, tagid);
	    	cvArr[i] = cvImageInfo;
	    }
	    
	    mContext.getContentResolver().bulkInsert(URI_TGCP_NEGIMGINFO_ADDRESS, cvArr);
	}
	/**
	 * Appends links for arr to an existing tag and leaves the tag's current links as they are.
	 */
	public void addImageToExistTAG(long tagid,long[] arr){
		
		 ContentValues[] cvArr = new ContentValues[arr.length];
		 for(int i = 0 ; i<arr.length ; i++){
		    	ContentValues cvImageInfo = new ContentValues();
		    	cvImageInfo.put(Media_Provider_image_id, arr[i]);
		    	cvImageInfo.put(Tag_id, tagid);
		    	cvArr[i] = cvImageInfo;
		    }
		    mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cvArr);
	}
	public void restoreImageToExistTAG(long tagid,long[] arr){
		
		// Deleting every link of the tag first turns the bulk insert into a replacement, so the
		// tag's links become the ids in arr; e.g. restoring {5,8} drops any earlier links besides
		// 5 and 8.
		mContext.getContentResolver().delete(URI_TGCP_IMGINFO_ADDRESS,Tag_id + "=" + tagid, null);
		 ContentValues[] cvArr = new ContentValues[arr.length];
		 for(int i = 0 ; i<arr.length ; i++){
		    	ContentValues cvImageInfo = new ContentValues();
		    	cvImageInfo.put(Media_Provider_image_id, arr[i]);
		    	cvImageInfo.put(Tag_id, tagid);
		    	cvArr[i] = cvImageInfo;
		    }
		    mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cvArr);
	}
	/**
	 * Finds the tag's links through a bound Tag_id parameter and wraps each image id with the tag
	 * id in an ImageTabInfo; a tag with no links yields an empty list.
	 */
	public ArrayList getAllImageInfoByTagId(long tagid){
		String whereValue = String.valueOf(tagid);
		String[] whereVal = { whereValue }; 
		ArrayList result = new ArrayList();
		String[] projection = new String []
    	{
    		Media_Provider_image_id
    	};
		Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, projection,
                Tag_id+"=?", whereVal, null);
        while(cursor.moveToNext()){
        	
        	long mp_id=cursor.getInt(0);
        	result.add(new ImageTabInfo(mp_id,tagid));
        }
        cursor.close();
        return result;
	}
	/**
	 * Same lookup as getAllImageInfoByTagId, but against the negative link table.
	 */
	public ArrayList getAllNegImageInfoByTagId(long tagid){
		String whereValue = String.valueOf(tagid);
		String[] whereVal = { whereValue }; 
		ArrayList result = new ArrayList();
		String[] projection = new String []
    	{
    		Media_Provider_image_id
    	};
		Cursor cursor = mContext.getContentResolver().query(URI_TGCP_NEGIMGINFO_ADDRESS, projection,
				Tag_id+"=?", whereVal, null);
        while(cursor.moveToNext()){
        	
        	int mp_id=cursor.getInt(0);
        	result.add(new ImageTabInfo(mp_id,tagid));
        }
        cursor.close();
        return result;
	}

	 
	/**
	 * Reads the id, modification time and name of every tag row into TagInfo objects; the second
	 * column, the time string, is passed as TagInfo's time argument.
	 */
	public ArrayList getAllTagInfo(){
		ArrayList result = new ArrayList();
		String[] projection = new String []
    	{
    		"_id",
    		Last_Modified_time,
    		Tag_name
    	};
		Cursor cursor = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, projection, null, null, null);
		while(cursor.moveToNext())
        {
            int id=cursor.getInt(0);
            String type=cursor.getString(1);
            String name=cursor.getString(2);
            result.add(new TagInfo(id,name,type));
        }
		cursor.close();
		
	    return result;
	}
	
	/**
	 * Returns the Tag_type of the tag whose _id equals id, or 0 when no row matches; if several
	 * rows came back, the last one read would win.
	 */
	public int getTagTypeById(int id)
	{
		int count = 0;
		String whereValue = String.valueOf(id);
		String[] whereVal = { whereValue }; 
		String[] projection = new String []
    	{
    		Tag_type
    	};
		Cursor cursor = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, projection, 
				"_id=?", whereVal, null);
		while(cursor.moveToNext())
		{
			int tag_type=cursor.getInt(0);
			count = tag_type;
		}
		cursor.close();
	    return count;
	}
	
	/**
	 * Removes only the tag row; link rows that carry this id stay in the image tables.
	 */
	public void deleteTagById(long id){
		mContext.getContentResolver().delete(URI_TGCP_TAGINFO_ADDRESS,"_id="+id, null);
	}

	/**
	 * Like getAllImageInfoByTagId, but collects the bare image ids as Integer values.
	 */
	public ArrayList getAllImageidByTagId(long tagid)
	{
		String whereValue = String.valueOf(tagid);
		String[] whereVal = { whereValue }; 
		ArrayList result = new ArrayList();
		String[] projection = new String []
    	{
    		Media_Provider_image_id
    	};
		Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, projection,
                Tag_id+"=?", whereVal, null);
        while(cursor.moveToNext())
        {
        	int mp_id=cursor.getInt(0);
        	result.add(mp_id);
        }
        cursor.close();
        return result;
	}
	
	 /**
	  * Deletes the link rows for the given image ids across all tags by building an SQL IN list,
	  * e.g. {3,7,9} becomes Media_Provider_image_id in (3,7,9). Returns true when the provider
	  * reports a non-negative count, zero included, and false if it throws SQLException.
	  */
	 public boolean deleteImageTagInfobyIds(long[] ids)
    {
        boolean result = false;
        try
        {
            StringBuilder sb = new StringBuilder();
            for(int i = 0 ; i < ids.length; i++)
            {
                // The last id gets no trailing comma, so the list stays valid inside the
                // parentheses.
                if(i == ids.length - 1)
                {
                    sb.append(ids[i]);
                }
                else
                {
                    sb.append(ids[i]+",");
                }
            }
            
            int del = mContext.getContentResolver().delete(URI_TGCP_IMGINFO_ADDRESS, Media_Provider_image_id + " in (" + sb + ")", null);
            result = del >= 0;
        }
        catch(SQLException e)
        {
            result= false;
        }
            
        return result;
    }

	 /**
	  * Takes an already joined id list such as "3,7,9" and places it as given inside the IN
	  * clause; the result follows the same rules as the array overload.
	  */
	 public boolean deleteImageTagInfobyIds(String sIds)
    {
        boolean result = false;
        try
        {
            int del = mContext.getContentResolver().delete(URI_TGCP_IMGINFO_ADDRESS, Media_Provider_image_id + " in (" + sIds + ")", null);
            result = del >= 0;
        }
        catch(SQLException e)
        {
            result= false;
        }
            
        return result;
    }

}
