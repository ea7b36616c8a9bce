/*
 * Restores tags and their image links from raw text files in the app's files directory, and builds
 * the text those files hold from the tag and media content providers. doRestore reads and deletes
 * tag_info.raw, tag_positive.raw and tag_negative.raw in turn, parses each into TagInfo or
 * ImageTagInfo lists and passes them to TagManager. Restored tag ids are shifted above the largest
 * current tag id; mTagIDOffset holds that shift and only doRestore sets it, so the public
 * getRestore parsers add it only after doRestore has run. Image paths are stored relative to the
 * external storage root and turned back into ids on restore by querying the providers with the
 * rebuilt absolute path.
 */
package com.htc.mediamanager.retriever.tag;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TagBackupAgent {
	Context mContext = null;
	/**
	 * Amount added to each restored tag id; -1 means unset, which the parsers treat as an offset
	 * of zero.
	 */
	private long mTagIDOffset;
	TagManager mTagManager;
    private final String TAG = "TagBackupAgent";
    
	public TagBackupAgent(Context context)
	{ 
		mContext = context;
		mTagIDOffset = -1;
		mTagManager = new TagManager(mContext);
	}
	
	/**
	 * Tags are written before the image links, and both use the same offset, so link rows name the
	 * restored tag ids. Each file is deleted once read, so a second call finds no files and
	 * restores nothing.
	 */
	public void doRestore()
	{
		ContentResolver cr = mContext.getContentResolver();

		// With existing tags up to id 12 the offset becomes 13, so a backed-up tag 1 is restored
		// as 14; when getMaxTagID returns -1 the offset stays unset and ids are used unchanged.
		long tagMaxId = mTagManager.getMaxTagID();
		if (tagMaxId != -1)
			mTagIDOffset = tagMaxId + 1;

		//get all tags data
		String tag_info_path = mContext.getFilesDir().getAbsolutePath() + "/tag_info.raw";
		String data = restoreDataByPath(tag_info_path);
		ArrayList<TagInfo> tagInfos = getRestoreTagInfo(data, cr);
		
		//restore all tags info
		restoreTagInfo(tagInfos);
		
		//get all positive tag image info
		String tag_positive_path = mContext.getFilesDir().getAbsolutePath() + "/tag_positive.raw";
		data = restoreDataByPath(tag_positive_path);
		ArrayList<ImageTagInfo> imageTagInfos = getRestoreImageTagInfo(data, cr);
		
		//restore all tag image info
		restorePositiveInfos(imageTagInfos);
		
		//get all negtive image tag info
		String tag_negtive_path = mContext.getFilesDir().getAbsolutePath() + "/tag_negative.raw";
		data = restoreDataByPath(tag_negtive_path);
		ArrayList<ImageTagInfo> imageTagInfos_ALPS = getRestoreImageTagInfo_cloud(data, cr);
		
		//restore all image tag info
		restoreNegativeInfos(imageTagInfos_ALPS);
		
		LOG.D(TAG, "doRestore finished, restore " + (tagInfos != null ? tagInfos.size() : 0) + " tags done!");
	}
	
	private void restoreTagInfo(ArrayList<TagInfo> tagInfos) {
		if(tagInfos != null && tagInfos.size() > 0) {
			mTagManager.addTagInfos(tagInfos);
		}
	}
	
	private void restorePositiveInfos(ArrayList<ImageTagInfo> imageTagInfos)
	{
		if(imageTagInfos != null && imageTagInfos.size() > 0)
			mTagManager.addImageInfos(imageTagInfos, TagManager.URI_TGCP_IMGINFO_ADDRESS);		
	}
		
	private void restoreNegativeInfos(ArrayList<ImageTagInfo> imageTagInfos)
	{
		if(imageTagInfos != null && imageTagInfos.size() > 0)
			mTagManager.addImageInfos_cloud(imageTagInfos, TagManager.URI_TGCP_NEGATIVE_IMGINFO_ADDRESS);		
	}	
	
	/**
	 * Since writeFile skips existing files, a backup file left from an earlier call is kept and
	 * this data is dropped.
	 */
	public void backupData(byte[] data, String pathName)
	{
		writeFile(data, pathName);
	}
	
	/**
	 * Static lock shared by all instances; here it guards only the existence check below.
	 */
	private final static Integer locker =1;
	/**
	 * Returns true while tag_positive.raw exists, that is, after a backup wrote it and before
	 * doRestore read and deleted it.
	 */
	public boolean IsRestoreTiming()
	{
		boolean bRet = false;
		
		synchronized (locker) {
			String tag_positive_path = mContext.getFilesDir().getAbsolutePath() + "/tag_positive.raw";
			File file = new File(tag_positive_path);
			if(file.exists())
				bRet = true;
		} 	
		
		return bRet;
	}

    /*
     * Format: tag_id\;tag_name\;tag_type\;modify_time\; repeated for each tag
     */
	public String getBackupTagInfo(ContentResolver cr)
	{
		// Returns null only when the query gives no cursor; with no tags it returns an empty
		// string. Every field, the last included, is followed by a backslash and a semicolon, the
		// separator getRestoreTagInfo splits on.
		String retStr = null;
		if(cr == null){
			cr = mContext.getContentResolver();
		}

		Cursor cursor = cr.query(TagManager.URI_TGCP_TAGINFO_ADDRESS, null, null, null, null);
	    if (cursor != null)
	    {
	        String title = new String();
	        StringBuilder strbuilder = new StringBuilder();
	        
			if (cursor.moveToFirst())
	        do {
	        	// Columns are read by position 0 to 3 from an all-columns query, so this depends
	        	// on the provider's column order.
	        	long tag_id = cursor.getInt(0);
	        	String tag_name= cursor.getString(1);
	        	int tag_type = cursor.getInt(2);
	        	String modify_time= cursor.getString(3);
	        	
                strbuilder.append(tag_id);
                strbuilder.append("\\;");
                strbuilder.append(tag_name);
                strbuilder.append("\\;");
                strbuilder.append(tag_type);
                strbuilder.append("\\;");
                strbuilder.append(modify_time);
                strbuilder.append("\\;");
	         } while (cursor.moveToNext());
	        cursor.close();
	        retStr =  strbuilder.toString();
	     }
		
		return retStr;
	}

    /*
     * Format: tag_id;path;path;...@ repeated for each tag, paths relative to external storage
     */
	public String getBackupPositiveInfo(ContentResolver cr)
	{
		// For each tag, every positive image id is looked up in the media store to get its file
		// path. With a storage root of /storage/x, tag 5 linked to /storage/x/DCIM/a.jpg gives
		// "5;/DCIM/a.jpg;@". Ids with no row or a path outside the root are dropped, and a tag
		// with no kept paths still writes "5;@".
		String retStr = null;
		if(cr == null){
			cr = mContext.getContentResolver();
		}
		
		Cursor cursor = cr.query(TagManager.URI_TGCP_TAGINFO_ADDRESS, null, null, null, null);
		 if (cursor != null)
		    {
		        String title = new String();
		        StringBuilder strbuilder = new StringBuilder();
		        
				if (cursor.moveToFirst())
		        do {
		        	long tag_id = cursor.getInt(0);
		        	ArrayList<Long> image_id_list = mTagManager.getPositiveImageidByTagId(tag_id);
		        	// This prefix is stripped here and prepended again by the restore parsers, so
		        	// the backup survives a change of storage root.
		        	String storagePath=DeviceStorageManager.getExternalStoragePath();
		            strbuilder.append(tag_id);
		            strbuilder.append(";");
		            for (Long image_id : image_id_list) {
		                // One query per image id, with the numeric id concatenated into the
		                // selection.
		                Cursor image_cursor = cr.query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
		                    new String[] { "_id", "_data" },
		                    "_id=" + image_id, null, null);
		                
		                if (image_cursor != null) {
		                    if (image_cursor.moveToFirst()) {
                            int pathColumnIndex = image_cursor.getColumnIndexOrThrow("_data");
                            String path_ori = image_cursor.getString(pathColumnIndex);
                            // Only paths under the external storage path are kept. Only the
                            // remainder is stored, and restore prepends the current storage root
                            // again.
                            if (path_ori != null && path_ori.startsWith(storagePath)) {
                            String path_after = path_ori.substring(storagePath.length());

                            strbuilder.append(path_after);
                            strbuilder.append(";");
                            }
                            }
                            image_cursor.close();
		                }
		            }
		            strbuilder.append("@");
		         } while (cursor.moveToNext());
		        cursor.close();
		        retStr =  strbuilder.toString();
		     }
		
		return retStr;
	}	
	
	public String getBackupNegativeInfo(ContentResolver cr)
	{
		// Same record layout as getBackupPositiveInfo, but the negative list holds document id
		// strings, resolved through the _docid column of the cloud files content URI.
		String retStr = null;
		if(cr == null){
			cr = mContext.getContentResolver();
		}
		
		Cursor cursor = cr.query(TagManager.URI_TGCP_TAGINFO_ADDRESS, null, null, null, null);
		 if (cursor != null)
		    {
		        String title = new String();
		        StringBuilder strbuilder = new StringBuilder();
		        
				if (cursor.moveToFirst())
		        do {
		        	long tag_id = cursor.getInt(0);

		        	ArrayList<String> image_id_list = mTagManager.getNegativeImageidByTagId(tag_id);
		        	String storagePath=DeviceStorageManager.getExternalStoragePath();
		            strbuilder.append(tag_id);
		            strbuilder.append(";");
		            for (String image_id : image_id_list) {
		                // The doc id is bound as a selection argument, not concatenated into the
		                // selection.
		                Cursor image_cursor = cr.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
		                    new String[] { "_docid", "_data" },
		                    "_docid=?", new String[]{image_id}, null);
		                
		                if (image_cursor != null) {
		                    if (image_cursor.moveToFirst()) {
                            int pathColumnIndex = image_cursor.getColumnIndexOrThrow("_data");
                            String path_ori = image_cursor.getString(pathColumnIndex);
                            if (path_ori != null && path_ori.startsWith(storagePath)) {
                            String path_after = path_ori.substring(storagePath.length());

                            strbuilder.append(path_after);
                            strbuilder.append(";");
                            }
                            }
                            image_cursor.close();
		                }
		            }
		            strbuilder.append("@");
		         } while (cursor.moveToNext());
		        cursor.close();
		        retStr =  strbuilder.toString();
		     }
		
		return retStr;
	}	
	
    /*
     * Parses tag_id\;tag_name\;tag_type\;modify_time\; records, shifting tag ids by the restore offset
     */
	public ArrayList<TagInfo> getRestoreTagInfo(String data, ContentResolver cr)
	{ 
		// Returns null when data or cr is null, and an empty list when the token count is not a
		// multiple of four. The split pattern matches a literal backslash followed by a semicolon,
		// and String.split drops trailing empty strings, so the final separator adds no token.
		ArrayList<TagInfo> retlist = null;
		if(data != null && cr != null)
		{
			retlist = new ArrayList<TagInfo>();
			
			String tag_info_delim = "(\\\\;)";   
			String[] total_tokens =  data.split(tag_info_delim);
			long offset = 0;
			if(mTagIDOffset != -1)
				offset = mTagIDOffset;
			
			if(total_tokens != null && total_tokens.length%4 == 0)
			{				
				for(int i = 0; i < total_tokens.length; i += 4)
				{
					// The tag type at i+2 is not passed to TagInfo. Example: "3\;Beach\;0\;t\;"
					// with offset 10 gives id 13, name Beach, time t. A non-numeric id throws
					// NumberFormatException out of this method, since nothing here catches it.
					TagInfo taginfo = new TagInfo(Long.valueOf(total_tokens[i]) + offset, 
												  total_tokens[i+1],
												  total_tokens[i+3]);
					
					retlist.add(taginfo);
				}
			}
		}

		return retlist;
	}

    /*
     * Parses tag_id;path;path;...@ records into cloud doc id entries
     */	
	public ArrayList<ImageTagInfo> getRestoreImageTagInfo_cloud(String data, ContentResolver cr)
	{
		// Each @-separated record starts with the backed-up tag id and goes on with relative
		// paths; each path is made absolute with the current storage root and looked up by _data,
		// and only paths found give an entry, with media id -1 and the found doc id. Any exception
		// drops the whole result and returns null.
		ArrayList<ImageTagInfo> retlist = null;
		
		if(data != null && cr != null)
		{
			try {
				retlist = new ArrayList<ImageTagInfo>();
				
				String delim_tagInfo = "[@]";   
				String delim_path = "[;]";   
				String[] tagInfo_tokens =  data.split(delim_tagInfo);
				String storagePath=DeviceStorageManager.getExternalStoragePath();
				long offset = 0;
				if(mTagIDOffset != -1)
					offset = mTagIDOffset;
				
				if(tagInfo_tokens != null)
				{				
					for(String perTagInfo : tagInfo_tokens)
					{
						String[] path_tokens = perTagInfo.split(delim_path);
						
						if(path_tokens != null) {
							// An empty input splits into one empty token, so Long.valueOf throws
							// here and an empty file yields null rather than an empty list.
							long tagID = Long.valueOf(path_tokens[0])+ offset;

							for(int j = 1; j < path_tokens.length; j++)
							{
								String imagePath = storagePath + path_tokens[j];
								Cursor image_cursor = cr.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
										new String[] { "_docid" },
										"_data = ?", new String[]{imagePath}, null);

								// When several rows share a path, only the first row's id is used.
								if (image_cursor != null && image_cursor.moveToFirst()) {
									String imageID =image_cursor.getString(0);
									  ImageTagInfo imageTagInfo = new ImageTagInfo(-1,imageID, tagID);
									retlist.add(imageTagInfo);
									image_cursor.close();
								} else if (image_cursor != null) {
									image_cursor.close();
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				retlist = null;
			}
		}

		return retlist;
	}	
	

    /*
     * Parses tag_id;path;path;...@ records into media provider id entries
     */
	public ArrayList<ImageTagInfo> getRestoreImageTagInfo(String data, ContentResolver cr)
	{
		// Same parsing, offset and null rules as getRestoreImageTagInfo_cloud, but each path
		// resolves to a numeric _id in the media store images table and the entry has no doc id.
		ArrayList<ImageTagInfo> retlist = null;
		
		if(data != null && cr != null)
		{
			try {
				retlist = new ArrayList<ImageTagInfo>();
				
				String delim_tagInfo = "[@]";   
				String delim_path = "[;]";   
				String[] tagInfo_tokens =  data.split(delim_tagInfo);
				String storagePath=DeviceStorageManager.getExternalStoragePath();
				long offset = 0;
				if(mTagIDOffset != -1)
					offset = mTagIDOffset;
				
				if(tagInfo_tokens != null)
				{				
					for(String perTagInfo : tagInfo_tokens)
					{
						String[] path_tokens = perTagInfo.split(delim_path);
						
						if(path_tokens != null) {
							long tagID = Long.valueOf(path_tokens[0])+ offset;

							for(int j = 1; j < path_tokens.length; j++)
							{
								String imagePath = storagePath + path_tokens[j];
								Cursor image_cursor = cr.query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
										new String[] { "_id" },
										"_data = ?", new String[]{imagePath}, null);

								if (image_cursor != null && image_cursor.moveToFirst()) {
										  long imageID =image_cursor.getLong(0);
										  ImageTagInfo imageTagInfo = new ImageTagInfo(imageID, tagID);
										  retlist.add(imageTagInfo);
										  image_cursor.close();
								} else if (image_cursor != null) {
									image_cursor.close();
								}

							}
						}
					}
				}
				
			} catch (Exception e) {
				retlist = null;
			}
		}

		return retlist;
	}	
		
	
	/**
	 * Reads the file with one read call into an array sized to its length and decodes it with the
	 * platform default charset. The file is deleted even if reading threw, and null is returned
	 * when the file is absent or an IOException occurs.
	 */
	private String restoreDataByPath(String path)
	{  
		//read data from previous stored temporary file
		File tempFile = new File(path); 
		String strTmp = null;
		
		if(tempFile.exists())
		{
			byte[] data = new byte[(int) tempFile.length()];
				  
		    InputStream inStream;
			try {
				inStream = new FileInputStream(tempFile);
				inStream.read(data);
				strTmp = new String(data);
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			tempFile.delete();	
		}

		return strTmp;
	}
	
    // writes the content only if the file does not exist yet
	private void writeFile(byte[] data, String pathName)
	{
		File file = new File(pathName);
		if(!file.exists()) {
		    OutputStream stream = null;
		    try {
		        stream = new FileOutputStream(file);
		        stream.write(data, 0, data.length);
		    } catch (Exception e) {
		        e.printStackTrace();
		    } finally {
		        // A write error is only printed, and a close error is ignored, so the caller is
		        // never told a backup failed.
		        if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        //do nothing
                    }
		        }
		    }
		}
		
	}
	
}
