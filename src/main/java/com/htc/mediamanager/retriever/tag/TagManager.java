package com.htc.mediamanager.retriever.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps tags and their image links through the mediamanager content provider. Tagging or untagging
 * one file also applies to files that share its deduplicate hash.
 */
public class TagManager
{
    Context mContext = null;
    
    public TagManager(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Image_tab_Table links a local media id to a tag, and Neg_Image_tab_Table links a cloud doc
     * id to a tag.
     */
    public static final Uri URI_TGCP_TAGINFO_ADDRESS = Uri.parse("content://mediamanager/Tag_info_Table");
    public static final Uri URI_TGCP_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Image_tab_Table");
    public static final Uri URI_TGCP_NEGATIVE_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Neg_Image_tab_Table");

    final String dbName = "Tag_info";
    final String Tag_name = "Tag_name";
    final String Tag_type = "Tag_type";
    final String Last_Modified_time = "Last_Modified_time";

    public final String Media_Provider_image_id = "Media_Provider_image_id";
    public final String Doc_id = "Doc_id";
    public final String Tag_id = "Tag_id";
    public final String FIRST = "First";
    
    /*
     * Returns the maximum tag id
     * return -1 if no tag exist
     */
    public long getMaxTagID() {
        // All rows are scanned and the largest id kept, so the result does not depend on the sort
        // order. Returns -1 when the table is empty or the query returns null.
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, new String[] {"_id"}, null, null, "_id DESC");
        long nRet = -1;
        
        if (cursor!=null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (id > nRet)
                    nRet = id;
            }
            cursor.close();
        }
        
        return nRet;
    }
        
    /*
     * @param tag_info is a TagInfo list, which should be added to the Tag_info database.
     * The TagInfo includes the id ,name and etc.
     * return -1 if tag_info list is null or empty.
     */
    public int addTagInfos(ArrayList<TagInfo> tag_info) {
        int nRet = -1;
        if (tag_info!=null&&tag_info.size()>0) {
            // _id is taken from each TagInfo, so the caller chooses tag ids. Tag_type is always
            // written as 0. On success the result is the bulkInsert row count.
            ContentValues[] cvs = new ContentValues[tag_info.size()];
            int i=0;
            for (TagInfo tmp : tag_info) {
                ContentValues cv = new ContentValues();
                cv.put("_id", tmp.id);
                cv.put(Tag_name, tmp.tag_name);
                cv.put(Tag_type, 0);
                cv.put(Last_Modified_time, tmp.last_modified_time);
                cv.put(FIRST, tmp.first);
                
                cvs[i++] = cv;
            }
            
            nRet = mContext.getContentResolver().bulkInsert(URI_TGCP_TAGINFO_ADDRESS, cvs);
        }
        
        return nRet;
    }
    
    // Doubles single quotes so the value can be used inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Returns the deduplicate hash of the first local file with this _id, or 0 when none matches.
     * Callers treat 0 as no hash, because getDupLocal and getDupCloud return empty lists for
     * values of 0 or less.
     */
    private Long getHashCode(long nId) {
        MediaLoader helper = new MediaLoader(mContext);
        try {
            String strFilter = "_id = '" + nId + "'";
            helper.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, strFilter, null);
            MediaObjectEx media = null;
            // The loop returns on the first row, so only the first match counts.
            while ((media = helper.next())!=null) {
                return media.getDupHash1();
            }
        } finally {
            if (helper!=null)
                helper.close();
        }
        
        return 0L;
    }
    
    private List<String> getDupCloud(long nHash) {
        MediaLoader helper = new MediaLoader(mContext);
        List<String> result = new ArrayList<String>();
        // Returning early on 0 means a missing file is never matched against other files by hash.
        if (nHash<=0) {
            return result;
        }
        
        try {
            String strFilter = String.format("%s = '%s'", "deduplicate_hash1", String.valueOf(nHash));
            helper.initOnlineLoader(new Object[] {MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), strFilter});
            MediaObjectEx media = null;
            while ((media = helper.next())!=null) {
                String id = media.getDocId();
                result.add(id);
            }
        } finally {
            if (helper!=null)
                helper.close();
        }
        
        return result;
    }
    
    private List<Long> getDupLocal(long nHash) {
        MediaLoader helper = new MediaLoader(mContext);
        List<Long> result = new ArrayList<Long>();
        // Same guard as getDupCloud: a hash of 0 or less yields an empty list.
        if (nHash<=0) {
            return result;
        }
        
        try {
            String strFilter = String.format("%s = '%s'", "deduplicate_hash1", String.valueOf(nHash));
            helper.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, strFilter, null);
            MediaObjectEx media = null;
            while ((media = helper.next())!=null) {
                long id = media.getId();
                result.add(id);
            }
        } finally {
            if (helper!=null)
                helper.close();
        }
        
        return result;
    }
    
    /**
     * Cloud counterpart of the lookup by _id. The doc id is escaped because it sits inside a
     * quoted literal. Returns 0 when no cloud file matches.
     */
    private Long getHashCode(String docId) {
        MediaLoader helper = new MediaLoader(mContext);
        try {
            String strFilter = "_docid = '" + escapeSql(docId) + "'";
            helper.initOnlineLoader(new Object[] {MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), strFilter});
            MediaObjectEx media = null;
            while ((media = helper.next())!=null) {
                return media.getDupHash1();
            }
        } finally {
            if (helper!=null)
                helper.close();
        }
        
        return 0L;
    }
    
    /*
     * @param positive_image_tag_info is an ImageTagInfo list, which should be added to the given uri.
     * The ImageTagInfo includes the media_provider id and its tag id.
     * return -1 if positive_image_tag_info is null or empty.
     */
    public int addImageInfos(ArrayList<ImageTagInfo> positive_image_tag_info, Uri uri) {
        int nRet = -1;
        // Rows hold only a media id and a tag id. The caller's uri must name a table with these
        // columns, such as URI_TGCP_IMGINFO_ADDRESS.
        if (positive_image_tag_info!=null&&positive_image_tag_info.size()>0) {
            ContentValues[] cvs = new ContentValues[positive_image_tag_info.size()];
            int i=0;
            for (ImageTagInfo tmp : positive_image_tag_info) {
                ContentValues cv = new ContentValues();
                cv.put(Media_Provider_image_id, tmp.media_provider_id);
                cv.put(Tag_id, tmp.tag_id);
                
                cvs[i++] = cv;
            }
            
            nRet = mContext.getContentResolver().bulkInsert(uri, cvs);
        }
        
        return nRet;
    }

    
    public int addImageInfos_cloud(ArrayList<ImageTagInfo> positive_image_tag_info, Uri uri) {
        // Cloud variant: rows are keyed by Doc_id, matching Neg_Image_tab_Table.
        int nRet = -1;
        if (positive_image_tag_info!=null&&positive_image_tag_info.size()>0) {
            ContentValues[] cvs = new ContentValues[positive_image_tag_info.size()];
            int i=0;
            for (ImageTagInfo tmp : positive_image_tag_info) {
                ContentValues cv = new ContentValues();
                cv.put(Doc_id, tmp.doc_id);
                cv.put(Tag_id, tmp.tag_id);
                
                cvs[i++] = cv;
            }
            
            nRet = mContext.getContentResolver().bulkInsert(uri, cvs);
        }
        
        return nRet;
    }

    /*
     * @param media_provider_ids includes all of the media_provider_ids(image_id of media_provider_database)
     * which should be added to the tag_id.
     * return the number of rows inserted into the image table.
     */
    public int addImagesToTag(long[] media_provider_ids, long tag_id) {
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

        // Each local id gets one Image_tab_Table row, collected and bulk-inserted after the loop.
        // The cloud files sharing its hash are inserted into Neg_Image_tab_Table right away, in
        // one bulk insert per id. Other local files with the same hash are not added.
        for (int i = 0; i < media_provider_ids.length; ++i) {
            long nHash = getHashCode(media_provider_ids[i]);

            ContentValues cv = new ContentValues();
            cv.put(Media_Provider_image_id, media_provider_ids[i]);
            cv.put(Tag_id, tag_id);
            cvs.add(cv);

            List<String> cloudIds = getDupCloud(nHash);
            addImagesToTagCloudHelper(cloudIds, tag_id);
        }

        // The return value counts only Image_tab_Table rows, not the cloud rows inserted inside
        // the loop.
        return mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cvs.toArray(new ContentValues[cvs.size()]));
    }

    private int addImagesToTagHelper(List<Long> images, long tag_id) {
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        // Inserts every id given with no duplicate check; addImagesToTag passes a one-element
        // sublist.
        for (int i = 0; i < images.size(); ++i) {
            ContentValues cv = new ContentValues();
            cv.put(Media_Provider_image_id, images.get(i));
            cv.put(Tag_id, tag_id);
            cvs.add(cv);
        }

        return mContext.getContentResolver().bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cvs.toArray(new ContentValues[cvs.size()]));
    }

    /*
     * @param docIds includes all of the docids which should be added to the tag_id.
     * @return always 1.
     */
    public int addImagesToTag(String[] docIds, long tag_id) {
        // For each doc id, the doc itself and every cloud file sharing its deduplicate hash go
        // into Neg_Image_tab_Table. The HashSet keeps the given id from being inserted twice when
        // the cloud query also returns it. Local files with the same hash are handled afterwards.
        for (int i = 0; i < docIds.length; ++i) {
            long nHash = getHashCode(docIds[i]);

            List<String> lc = getDupCloud(nHash);
            Set<String> llc = new HashSet<String>();
            llc.add(docIds[i]);
            llc.addAll(lc);
            addImagesToTagCloudHelper(new ArrayList<String>(llc), tag_id);

            List<Long> tempIds = getDupLocal(nHash);
            if( !tempIds.isEmpty() )
            {
                // A local copy is added only when no local file sharing the hash is already tagged
                // with tag_id. Tagging the same cloud photo again therefore adds at most one
                // Image_tab_Table row. With no local duplicates, for example a hash of 0 or no
                // match, this block is skipped.
                boolean bFound = false;
                for( long tempId : tempIds )
                {
                    String sSctColumns[] = { Media_Provider_image_id };
                    Cursor cursor = null;
                    String strCondition = Tag_id + "=" + tag_id + " AND " + Media_Provider_image_id + "=" + tempId;
                    cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, sSctColumns, strCondition, null, null );
                    if( cursor != null && cursor.getCount() > 0 )
                    {
                        bFound = true;
                        cursor.close();
                        break;
                    }
                    if( cursor != null )
                        cursor.close();
                }
                if( !bFound )
                {
                    addImagesToTagHelper(tempIds.subList(0, 1), tag_id); // only the first local duplicate is added
                }
            }
        }
        return 1;
    }

    /**
     * Inserts every doc id given into Neg_Image_tab_Table with no duplicate check; returns the
     * bulkInsert count.
     */
    private int addImagesToTagCloudHelper(List<String> docids, long tag_id) {
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        for (int i = 0; i < docids.size(); ++i) {
            ContentValues cv = new ContentValues();
            cv.put(Tag_id, tag_id);
            cv.put(Doc_id, docids.get(i));
            cvs.add(cv);
        }
        return mContext.getContentResolver().bulkInsert(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, cvs.toArray(new ContentValues[cvs.size()]));
    }

    /*
     * @param tag_id is the id of one tag name.
     * return the tag name.
     */
    public String getTagNameByTagId(long tag_id) {
        String[] args = {String.valueOf(tag_id)};
        // Returns "" when no tag has this id; if several rows match, the last one read wins.
        String Tag_name_str = "";
        String[] code = new String[2];
        code[0] = Tag_name;
        String selection = "_id=?";
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, code, selection, args, null);
        while (cursor.moveToNext()) {
            Tag_name_str = cursor.getString(0);
        }
        cursor.close();
        return Tag_name_str;
    }

    /*
     * return all the TagInfos in the Tag_info database.
     */
    public ArrayList<TagInfo> getAllTagInfo() {
        ArrayList<TagInfo> Tag_info_list = new ArrayList<TagInfo>();
        String[] code = {"_id", Last_Modified_time, Tag_name,FIRST};
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_TAGINFO_ADDRESS, code, null, null, null);
        while (cursor.moveToNext()) {
        /*The Cursor will point to the first row, if less than one rows is found in the database ,
         * it will return a blank cursor */
            long Tag_id = cursor.getInt(0);
            String last_modified_time_str = cursor.getString(1);
            String tag = cursor.getString(2);
            int first = cursor.getInt(3);
            TagInfo tmp = new TagInfo(Tag_id, tag, last_modified_time_str,first);
            Tag_info_list.add(tmp);
        }
        cursor.close();
        return Tag_info_list;
    }

    /*
     * @param tag_id is the id of one tag name.
     * return all of the ImageTagInfos in the Tag_info database according to the tag id.
     */
    public ArrayList<ImageTagInfo> getAllImageInfoByTagId(long tag_id) {
        String[] args = {String.valueOf(tag_id)};
        ArrayList<ImageTagInfo> Image_Tag_info_list = new ArrayList<ImageTagInfo>();
        String[] code = {Media_Provider_image_id};
        String selection = Tag_id+"=?";
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, code, selection, args, null);
        while (cursor.moveToNext()) {
        /*The Cursor will point to the first row, if less than one rows is found in the database ,
         * It will return a blank cursor */
            long mp_id = cursor.getLong(0);
            // Local entries carry an empty doc id and cloud entries a media id of -1, so callers
            // tell them apart by those values. All local entries come before the cloud ones.
            ImageTagInfo tmp = new ImageTagInfo(mp_id ,"", tag_id);
            Image_Tag_info_list.add(tmp);
        }
        
        cursor.close();
        code[0] = Doc_id;
        cursor = mContext.getContentResolver().query(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, code, selection, args, null);
        code[0] = Doc_id;
        while (cursor.moveToNext()) {
        /*The Cursor will point to the first row, if less than one rows is found in the database ,
         * It will return a blank cursor */
            String doc_id = cursor.getString(0);
            ImageTagInfo tmp = new ImageTagInfo(-1,doc_id, tag_id);
            Image_Tag_info_list.add(tmp);
        }
        cursor.close();
        
        
        return Image_Tag_info_list;
    }

    /*
     * @param tag_id is the id of one tag name.
     * return all of the media_provider ids tagged with the tag id.
     */
    public ArrayList<Long> getPositiveImageidByTagId(long tag_id) {
        String[] args = {String.valueOf(tag_id)};
        ArrayList<Long> Image_Tag_id_list = new ArrayList<Long>();
        String[] code = {Media_Provider_image_id};
        String selection = Tag_id+"=?";
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, code, selection, args, null);
        while (cursor.moveToNext()) {
        /*The Cursor will point to the first row, if less than one rows is found in the database ,
         * It will return a blank cursor */
            long mp_id = cursor.getLong(0);
            Image_Tag_id_list.add(mp_id);
        }
        
        cursor.close();
        return Image_Tag_id_list;
    }

    /*
     * @param tag_id is the id of one tag name.
     * return all of the doc ids tagged with the tag id.
     */
    public ArrayList<String> getNegativeImageidByTagId(long tag_id) {
        String[] args = {String.valueOf(tag_id)};
        ArrayList<String> Image_Tag_id_list = new ArrayList<String>();
        String[] code = {Doc_id};
        String selection = Tag_id+"=?";
        Cursor cursor = mContext.getContentResolver().query(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, code, selection, args, null);
        while (cursor.moveToNext()) {
        /*The Cursor will point to the first row, if less than one rows is found in the database ,
         * It will return a blank cursor */
            String mp_id = cursor.getString(0);
            Image_Tag_id_list.add(mp_id);
        }
        
        cursor.close();
        return Image_Tag_id_list;
    }

    /*
     * @param tag_id is the id of one tag name.
     * @param newTagName is the new tag name.
     * return how many lines are affected by rename the tag name.
     */
    public int renameTagById(long tag_id, String newTagName) {
        ContentValues cv = new ContentValues();
        cv.put(Tag_name, newTagName);
        // Returns the number of updated rows, 0 when no tag has this id.
        int nRet = mContext.getContentResolver().update(URI_TGCP_TAGINFO_ADDRESS, cv, "_id= ?", 
                            new String[] {String.valueOf(tag_id)});
        
        return nRet;
    }

    /*
     * @param media_provider_ids includes all of the media_provider_ids(image_id of media_provider_database)
     * which should be deleted from the tag_id.
     * return the number of ids processed.
     * if media_provider_ids is null or no image is left in this tag, the tag is deleted and -1 is returned.
     */
    public int removeImagesFromTag(long[] media_provider_ids, long tag_id) {
        int deletedrownum = 0;
        // A null array drops the whole tag: its Tag_info row and its Image_tab_Table rows.
        if (media_provider_ids==null) {
            deletedrownum = -1;
            mContext.getContentResolver().delete(URI_TGCP_TAGINFO_ADDRESS, "_id="+tag_id, null);
            mContext.getContentResolver().delete(URI_TGCP_IMGINFO_ADDRESS, Tag_id+"="+tag_id, null);
        } else {
            for (long x: media_provider_ids) {
                // This id's row is deleted before the duplicate check, so the check below never
                // finds the id itself still tagged.
                mContext.getContentResolver().delete(URI_TGCP_IMGINFO_ADDRESS, Media_Provider_image_id + " in (" + x + ") AND "+Tag_id+"="+tag_id, null);
                long nHash = getHashCode(x);
                List<Long> ll = getDupLocal(nHash);
                // bFound stays true only when no other local file with the same hash still carries
                // tag_id. Only then are the cloud duplicates' rows removed, so a cloud copy keeps
                // the tag while any local copy still has it. An empty duplicate list leaves it
                // true, but for a hash of 0 getDupCloud returns nothing, so nothing more is
                // deleted.
                boolean bFound = true;
                for( long l : ll )
                {
                    String sSctColumns[] = { Media_Provider_image_id };
                    Cursor cursor = null;
                    String strCondition = Tag_id + "=" + tag_id + " AND " + Media_Provider_image_id + "=" + l;
                    cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, sSctColumns, strCondition, null, null );
                    if( cursor != null && cursor.getCount() > 0 )
                    {
                        bFound = false;
                    }
                    if( cursor != null )
                        cursor.close();
                }
                if( bFound )
                {
                    List<String> lc = getDupCloud(nHash);
                    for( String s : lc )
                    {
                        mContext.getContentResolver().delete(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, Doc_id + " in ('" + escapeSql(s) + "') AND "+Tag_id+"="+tag_id, null);
                    }
                }
                // Counts ids processed, not rows deleted; an id that had no row still adds 1.
                deletedrownum += 1;
            }

            String[] args = {String.valueOf(tag_id)};
            ArrayList<Long> tmp_list = new ArrayList<Long>();
            ArrayList<String> tmp_docid = new ArrayList<String>();
            String[] code = {Media_Provider_image_id};
            String selection = Tag_id+"=?";
            Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, code, selection, args, null);
            while (cursor.moveToNext()) {
            /*The Cursor will point to the first row, if less than one rows is found in the database ,
             * It will return a blank cursor */
                long mp_id = cursor.getLong(0);
                tmp_list.add(mp_id);
            }

            cursor.close();
            String[] tmp_code = {Doc_id};
            cursor = mContext.getContentResolver().query(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, tmp_code, selection, args, null);
            while (cursor.moveToNext()) {
            /*The Cursor will point to the first row, if less than one rows is found in the database ,
             * It will return a blank cursor */
                String doc_id = cursor.getString(0);
                tmp_docid.add(doc_id);
            }
            cursor.close();
            
            // When neither table holds any row for tag_id, the tag row itself is removed and -1
            // replaces the count. For example, removing the last two images of a tag returns -1,
            // not 2.
            if (tmp_list.size()+tmp_docid.size() == 0) {
                mContext.getContentResolver().delete(URI_TGCP_TAGINFO_ADDRESS, "_id="+tag_id, null);
                deletedrownum=-1;
            }
        }


        return deletedrownum;
    }

    /*
     * @param docids includes all of the docids
     * which should be deleted from the tag_id.
     * return the number of docids processed.
     * if docids is null or no image is left in this tag, the tag is deleted and -1 is returned.
     */
    public int removeImagesFromTag(String[] docids, long tag_id) {
        int deletedrownum = 0;
        // A null array drops the Tag_info row and the tag's Neg_Image_tab_Table rows.
        if (docids==null) {
            deletedrownum = -1;
            mContext.getContentResolver().delete(URI_TGCP_TAGINFO_ADDRESS, "_id="+tag_id, null);
            mContext.getContentResolver().delete(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, Tag_id+"="+tag_id, null);
        } else {
            for (String x: docids) {
                mContext.getContentResolver().delete(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, Doc_id + " in ('" + escapeSql(x) + "') AND "+Tag_id+"="+tag_id, null);
                // Cloud duplicates are untagged here with no check for tagged local copies. An
                // unknown doc id yields hash 0, so only its own row is deleted.
                List<String> ll = getDupCloud(getHashCode(x));
                for (String s: ll) {
                    mContext.getContentResolver().delete(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, Doc_id + " in ('" + escapeSql(s) + "') AND "+Tag_id+"="+tag_id, null);
                }
                deletedrownum+=1;
            }

            String[] args = {String.valueOf(tag_id)};
            ArrayList<Long> tmp_list = new ArrayList<Long>();
            ArrayList<String> tmp_docid = new ArrayList<String>();
            String[] code = {Media_Provider_image_id};
            String selection = Tag_id+"=?";
            Cursor cursor = mContext.getContentResolver().query(URI_TGCP_IMGINFO_ADDRESS, code, selection, args, null);
            while (cursor.moveToNext()) {
            /*The Cursor will point to the first row, if less than one rows is found in the database ,
             * It will return a blank cursor */
                long mp_id = cursor.getLong(0);
                tmp_list.add(mp_id);
            }

            cursor.close();
            String[] tmp_code = {Doc_id};
            cursor = mContext.getContentResolver().query(URI_TGCP_NEGATIVE_IMGINFO_ADDRESS, tmp_code, selection, args, null);
            while (cursor.moveToNext()) {
            /*The Cursor will point to the first row, if less than one rows is found in the database ,
             * It will return a blank cursor */
                String doc_id = cursor.getString(0);
                tmp_docid.add(doc_id);
            }
            cursor.close();
            
            // Same cleanup as the local variant: an empty tag is deleted and -1 is returned.
            if (tmp_list.size()+tmp_docid.size() == 0) {
                mContext.getContentResolver().delete(URI_TGCP_TAGINFO_ADDRESS, "_id="+tag_id, null);
                deletedrownum=-1;
            }
        }


        return deletedrownum;
    }
}
