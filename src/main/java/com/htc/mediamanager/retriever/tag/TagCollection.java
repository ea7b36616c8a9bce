/*
 * Builds SQL selection bundles for the media items attached to one tag, and keeps per-collection
 * counters and cover items. getWhereParams reads the tag id out of the bucket id and asks
 * TagManager for that tag's image records. It turns their provider ids into an "_id IN (...)"
 * list. It then composes image, video and file selections from that list, adding the hidden-album
 * filter when HidedAlbumHelper returns one, DRM and favorite-bit conditions, and caller-supplied
 * custom clauses from whereParameters. The returned bundle pairs each of three store URIs with a
 * selection and null args, while instance methods count items by media type and match search
 * strings against the collection name.
 */
package com.htc.mediamanager.retriever.tag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;

/**
* This collection represents the media items under one unique specified tag id.
*/
public class TagCollection extends Collection{
    /**
     * The order matters: updateSupportMediaType reads getCollectionType, so it must run after
     * super has stored the type.
     */
    public TagCollection(String collectionType, String id, String name) {
        super(collectionType, id, name);
        mSourceType = 2;
        updateSupportMediaType();
        setLevel(7);
    }
    
    /**
     * Sets mMediaType to 1023 only when the type is "collection_tag"; any other type, or null,
     * leaves mMediaType unchanged.
     */
    private void updateSupportMediaType(){
        String collectionType = getCollectionType();
        if (collectionType != null){
            if (collectionType.equals("collection_tag")){
                mMediaType = 1023;
            }
        }
    }

    /**
     * Convenience overload that passes the collection's own type, and its id as the bucket id.
     */
    public static Bundle getWhereParams(
            Context context, Collection c, int mediaType,
            Bundle whereParameters) {
        String collectionType = c.getCollectionType();
        String bucketId = c.getId();
        return getWhereParams(context, collectionType, bucketId, mediaType, whereParameters);
    }

    public static Bundle getWhereParams(
            Context context, String collectionType, String bucketId, int mediaType,
            Bundle whereParameters) {
        // Every branch below tests this for null to decide whether the hidden-album clause is
        // added.
        String ALBUM_EXCLUDE_STRING=HidedAlbumHelper.getHidedAlbumFilter(context);
        // The bucket id must have at least three characters followed by a number, or substring and
        // parseLong throw; for example "abc42" yields tag id 42.
        TagManager tm = new TagManager(context);
        // the tag id follows a three-character prefix in the bucket id
        ArrayList<ImageTagInfo> imgswithtag = tm.getAllImageInfoByTagId(Long.parseLong(bucketId.substring(3)));
        StringBuilder idlist = new StringBuilder();
        ArrayList<Long> cand = new ArrayList<Long>();
        
        // Records whose media_provider_id is -1 are skipped, so only items with a provider id
        // enter the IN list.
        for(int i=0;i<imgswithtag.size();i++){
        	if(imgswithtag.get(i).media_provider_id != -1){
        		cand.add(imgswithtag.get(i).media_provider_id);
        	}
        }
        
        // Joins the ids with commas and no trailing comma, so [5, 9, 12] gives "5,9,12"; with no
        // candidates the list stays empty.
        for(int i=0;i<cand.size();i++){
           if(i == cand.size()-1)
              idlist.append(cand.get(i));
           else
              idlist.append(cand.get(i)+",");
        }

        String image_where;
        // For mediaType 14 the image selection also requires is_drm = 1. The favorite clause keeps
        // rows whose favorite is null, has bit 16 clear, or has both bits 16 and 32 set, so
        // favorite 48 passes and 16 fails.
        if (mediaType == 14) {
            if (ALBUM_EXCLUDE_STRING != null) {
                image_where=" _id IN ("+idlist+") AND "+ALBUM_EXCLUDE_STRING+" AND "+"is_drm"+" = 1 AND "+ "( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )"+" AND (("+"media_type"+" = "+1+") OR ("+
                    MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            } else {
            	image_where=" _id IN ("+idlist+") AND "+"is_drm"+" = 1 AND "+ "( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )"+" AND (("+"media_type"+" = "+1+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            }
        } else {
            if (ALBUM_EXCLUDE_STRING != null) {
                image_where=" _id IN ("+idlist+") AND "+ALBUM_EXCLUDE_STRING+" AND "+ "( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )"+" AND (("+"media_type"+" = "+1+") OR ("+
                    MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            } else {
            	image_where=" _id IN ("+idlist+") AND "+ "( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )"+" AND (("+"media_type"+" = "+1+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            }
        }

        String custom_image_where =null;
        // A null bundle means no custom clauses at all.
        if (whereParameters != null) {
            custom_image_where = whereParameters.getString("key_custom_image_where");
        }
        // The custom clause is ANDed on only when it is non-empty.
        if ((custom_image_where != null) && !custom_image_where.equals("")) {
            image_where += " AND " + custom_image_where;
        }

        String video_where;
        // Mirrors the image branch with media_type 3, requiring is_drm = 1 for mediaType 224; the
        // video selection carries no favorite clause.
        if (mediaType == 224) {
            if (ALBUM_EXCLUDE_STRING != null) {
                video_where=" _id IN ("+idlist+") AND "+ALBUM_EXCLUDE_STRING+" AND "+"is_drm"+" = 1 AND (("+"media_type"+" = "+3+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            } else {
        	    video_where=" _id IN ("+idlist+") AND "+"is_drm"+" = 1 AND (("+"media_type"+" = "+3+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            }
        } else {
            if (ALBUM_EXCLUDE_STRING != null) {
        	    video_where=" _id IN ("+idlist+") AND "+ALBUM_EXCLUDE_STRING+" AND (("+"media_type"+" = "+3+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
        	} else {
        		video_where=" _id IN ("+idlist+") AND (("+"media_type"+" = "+3+") OR ("+
                        MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE+" OR "+MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE+"))";
            }
        }

        String custom_video_where =null;
        if (whereParameters != null) {
            custom_video_where = whereParameters.getString("key_custom_video_where");
        }
        if ((custom_video_where != null) && !custom_video_where.equals("")) {
            video_where += " AND " + custom_video_where;
        }

        // The file selection has only the id list, the hidden-album filter and the favorite
        // clause, with no media type or DRM condition.
        String file_where;
        if (ALBUM_EXCLUDE_STRING != null) {
            file_where=" _id IN ("+idlist+") AND "+ALBUM_EXCLUDE_STRING+" AND "+"( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )";
        }
        else {
            file_where=" _id IN ("+idlist+") AND "+"( ( favorite IS NULL ) OR( favorite&16=0 ) OR( favorite&16>0 AND favorite&32>0) )";
        }
        String custom_file_where = null;
        if (whereParameters != null) {
            custom_file_where = whereParameters.getString("key_custom_files_where");
        }

        if ((custom_file_where != null) && !custom_file_where.equals("")) {
            file_where += " AND " + custom_file_where;
        }

        String final_where = file_where;
        // 271, 1 and 14 choose the image selection; 752, 16 and 224 choose the video selection;
        // any other value keeps the file selection.
        switch (mediaType) {
            case 271:
            case 1:
            case 14:
                final_where = image_where;
                break;
            case 752:
            case 16:
            case 224:
                final_where = video_where;
                break;
            default:
                break;
        }
        // The image and video keys both receive file_where, and only the files key receives the
        // selection chosen above; every args entry is null because all values are inlined in the
        // strings.
        Bundle b = new Bundle();
        b.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
        b.putString("key_image_where", file_where);
        b.putStringArray("key_image_args", null);
        b.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
        b.putString("key_video_where", file_where);
        b.putStringArray("key_video_args", null);
        b.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        b.putString("key_files_where", final_where);
        b.putStringArray("key_files_args", null);
        return b;
    }

    /**
     * Creates the cover list on first use, then appends items in call order with no duplicate
     * check.
     */
    public void updateMediaList(MediaObject item) {
        if (mCoverMediaList == null) {
            mCoverMediaList = new ArrayList<MediaObject>();
        }
        mCoverMediaList.add(item);
    }

    /**
     * Increments exactly one counter for each recognized media type; any other value changes
     * nothing.
     */
    public void addCount(int media_type) {
        switch (media_type) {
        case 1: 
            mImageCount++;
            break;
        case 16: 
            mVideoCount++;
            break;
        case 256: 
            mOnlineImageCount++;
            break;
        case 512:
            mOnlineVideoCount++;
            break;
        case 14:
            mDrmImageCount++;
            break;
        case 224: 
            mDrmVideoCount++;
            break;
        }
    }

    /**
     * Search input strings in the collection name. Return true if any input string appears in the collection name.
     *
     * @param inputArray strings to search for
     * @return true if an input string appears in the collection name
     */
    public boolean searchByString(String[] inputArray) {
        boolean hit = false;
        if (inputArray == null || inputArray.length <= 0) {
            LOG.W("TagCollection", "[search_String] inputArray = null");
        } else {
            String input = null;
            String name = getName();
            LOG.D("TagCollection", "[search_String] name: " + name);
            // Matching is a case-insensitive substring test that skips null or empty inputs, never
            // matches a null name, and stops at the first hit. For example, name "Beach Trip" with
            // inputs {"", "TRIP"} skips the empty string, and "beach trip" contains "trip", so it
            // returns true.
            for (String str : inputArray) {
                input = str;
                LOG.D("TagCollection", "[search_String] input string: " + input);

                if (!TextUtils.isEmpty(input)) {
                    if (name != null && name.toLowerCase().contains(input.toLowerCase())) {
                        hit = true;
                        break;
                    }
                }
            }
        }

        LOG.D("TagCollection", "[search_String] hit = " + hit);
        return hit;
    }
}
