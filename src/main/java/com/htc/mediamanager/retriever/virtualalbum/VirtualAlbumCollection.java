package com.htc.mediamanager.retriever.virtualalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

/**
 * A user-created album whose items carry its id in the c_album column. The retriever builds it up
 * one item at a time, so time, cover and type flags only move toward newer or wider values.
 */
public class VirtualAlbumCollection extends Collection {

	/**
	 * The name may be null or empty here; the retriever sets it afterwards from the group helper.
	 */
	public VirtualAlbumCollection(String id, String name) {
		super("collection_album_user", id, name);
		mSourceType = 4;
		setLevel(7);
		setMediaType(1023);
	}

	/***************************************************************************************
	 * [Section: Collection info update methods]
	 * Usage: Call these when updating a collection
	 ***************************************************************************************/

	/**
	 * Updates time information. This time information will be the photo time. <BR>
	 * If the assigned value is newer then original time, update the time to it.
	 * @param time The time from media object
	 */
	public void updateTimeInfo(long time) {
		// Keeps the newest time. An equal or older time is ignored, so feeding items in any order
		// gives the same result.
		if (time > getTime()) {
			setTime(time);
		}
	}

	/*******************************************************************************************
	 * Section: methods for processing media type where
	 *******************************************************************************************/

	private static String getCollectionFilter(Collection collection) {
		// Null means no album restriction. The online query is then skipped entirely, while the
		// local where clauses pass the null to AND as is.
		if (collection != null) {
			String collectionType = collection.getCollectionType();
			if (collectionType != null && collectionType.equals("collection_album_user")) {
				String cAlbumId = collection.getId();
				// The id is bound as ";id;" and matches only a whole entry of the ";"-joined list,
				// so 4 does not match 14 or 42.
				if (cAlbumId != null && cAlbumId.length() > 0) {
					return "(instr(';' || c_album || ';', ?) > 0)";
				}
			}
		}
		return null;
	}

	/**
	 * Builds separate where clauses for the image, video and files tables. A table whose media
	 * filter is empty for mediaType gets a null where. A where holding the album filter gets the
	 * album id as its one arg.
	 */
	public static Bundle getWhereParams(Context context, Collection collection, int mediaType,
			Bundle extra) {
		String collectionFilter = getCollectionFilter(collection);
		String[] collectionArgs = collectionFilter != null ? new String[] { ";" + collection.getId() + ";" } : null;
		String mediaFilter_image = MPSQLDescriptions.getImageFilter_Local(mediaType);
		String mediaFilter_video = MPSQLDescriptions.getVideoFilter_Local(mediaType);

		String customImageWhere = null;
		String customVideoWhere = null;
		String customFilesWhere = null;
		if (extra != null) {
			customImageWhere = extra.getString("key_custom_image_where");
			customVideoWhere = extra.getString("key_custom_video_where");
			customFilesWhere = extra.getString("key_custom_files_where");
		}
		String imageWhere = null;
		if (mediaFilter_image != null && mediaFilter_image.length() > 0) {
			imageWhere = MPSQLDescriptions.AND(new String[]{mediaFilter_image, collectionFilter, customImageWhere,
					MPSQLDescriptions.getDefaultShowFilter_Local(context)});
		}
		String videoWhere = null;
		if (mediaFilter_video != null && mediaFilter_video.length() > 0) {
			videoWhere = MPSQLDescriptions.AND(new String[]{mediaFilter_video, collectionFilter, customVideoWhere,
					MPSQLDescriptions.getDefaultShowFilter_Local(context)});
		}
		// The files table holds both kinds of rows, so each filter is paired with its media_type
		// value and its own custom where. The two branches are OR'd, and the shared album,
		// custom-files and default-show filters are ANDed on top.
		String tempIWhere = null;
		String tempVWhere = null;
		if (mediaFilter_image != null && mediaFilter_image.length() > 0) {
			tempIWhere = MPSQLDescriptions.AND(new String[]{"(media_type=1)", mediaFilter_image, customImageWhere});
		}

		if (mediaFilter_video != null && mediaFilter_video.length() > 0) {
			tempVWhere = MPSQLDescriptions.AND(new String[]{"(media_type=3)", mediaFilter_video, customVideoWhere});
		}
		String fileWhere = MPSQLDescriptions.OR(tempIWhere, tempVWhere);
		if (fileWhere != null && fileWhere.length() > 0) {
			fileWhere = MPSQLDescriptions.AND(new String[]{fileWhere, collectionFilter, customFilesWhere,
					MPSQLDescriptions.getDefaultShowFilter_Local(context)});
		}

		Bundle returnBundle = new Bundle();
		returnBundle.putParcelable("key_image_uri",
				MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
		returnBundle.putString("key_image_where", imageWhere);
		returnBundle.putStringArray("key_image_args", imageWhere != null ? collectionArgs : null);
		returnBundle.putParcelable("key_video_uri",
				MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
		returnBundle.putString("key_video_where", videoWhere);
		returnBundle.putStringArray("key_video_args", videoWhere != null ? collectionArgs : null);
		returnBundle.putParcelable("key_files_uri",
				MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
		returnBundle.putString("key_files_where", fileWhere);
		returnBundle.putStringArray("key_files_args", fileWhere != null ? collectionArgs : null);

		return returnBundle;
	}

	/**
	 * Orders virtual albums by time, newest first.
	 */
	@Override
	public int compareTo(Collection collection) {
		int result = 0;
		// Equal times return 0. Any other collection type falls back to the base class ordering.
		if(collection instanceof VirtualAlbumCollection) {
			VirtualAlbumCollection smartC = (VirtualAlbumCollection) collection;
			if (mTime < smartC.getTime()) {
				result = 1;
			} else if (mTime > smartC.getTime()) {
				result = -1;
			}
		} else {
			result = super.compareTo(collection);
		}
		return result;
	}

	/**
	 * Updates the supported type with the give type.<BR>
	 * If the item is a ZOE, the ZOE flags are added as well.
	 * @param mediaType The media type of the new item
	 * @param favorite The favorite value of the new item
	 * @param type The type value of the new item
	 * @see #updateCoverInfo
	 */
	public void updateContainMediaType(int mediaType, int favorite, int type) {
		// Bits only accumulate and are never cleared, so the flags describe the union of every
		// item added.
		mContainsMediaType |= mediaType;
		// Zoe items add the 0x11 bits on top of their own media type.
		if (MPSQLDescriptions.isZoe(favorite, type)) {
			mContainsMediaType |= 0x11;
		}
	}

	/**
	 * Updates all info which are related to cover. <BR>
	 * The cover is replaced when the new media is newer, or equally new with a greater data path.
	 * @param mediaType The media type of new media
	 * @param dataPath The data path of new media
	 * @param time The time of new media
	 * @param mimeType The mime type of new media
	 * @param rotated The rotated degree of new media
	 * @param size The file size of new media
	 * @param id The row id of new media in provider.
	 * @param favorite The favorite value of the media
	 * @param type The type value of the new item
	 * @see #updateTimeInfo(long)
	 * @see #updateContainMediaType(int, int, int)
	 */
	public void updateCoverInfo(int mediaType, String dataPath, long time, String mimeType,
			int rotated, long size, long id, int favorite, int type) {
		if (mCoverImage == null) {
			mCoverImage = new CoverImage(id, favorite, type, mediaType, rotated, time, size,
					dataPath, mimeType);
		} else {
			// A tie on time goes to the larger data path, so the chosen cover does not depend on
			// the order items arrive. Both paths must be non-null here, or String.compareTo throws
			// NullPointerException.
			if (time > mCoverImage.getDateTime()
					|| (time == mCoverImage.getDateTime() && dataPath.compareTo(mCoverImage.getDataPath()) > 0)) {
				mCoverImage
						.update(id, favorite, type, mediaType, rotated, time, size, dataPath, mimeType);
			}
		}
	}

	/**
	 * A null item is ignored. The stored cover is a new MediaObject built from the item that
	 * COMPARATOR_BY_TIME_ASC ranks highest; on a tie the earlier one stays.
	 */
	public void updateCoverMedia(MediaObject mo){
		if(mo != null){
			if(mCoverMedia == null){
				mCoverMedia = new MediaObject(mo);
			}else if(MediaObject.COMPARATOR_BY_TIME_ASC.compare(mo, mCoverMedia) > 0){
				mCoverMedia = new MediaObject(mo);
			}
		}
	}

	/**
	 * Nothing needs to be packaged for a virtual album.
	 */
	public void packageToBundle() {
	}

	/**
	 * Gets the online search pattern for the input collection.
	 * @param context The application context.
	 * @param collection The collection to search in
	 * @param mediaType The media type
	 * @param serviceType The service type
	 * @return The search pattern as { uri, where, args }, or null if no filter applies.
	 */
	public static Object[] getOnlineSearchPattern(Context context, Collection collection, int mediaType, int serviceType) {
		Object[] param = getOnlineSearchPattern_db(context, collection, mediaType, serviceType);
		return param;
	}

	/**
	 * Returns null unless the media, service and album filters are all non-empty, so a collection
	 * that is not a user album never yields an online query.
	 */
	private static Object[] getOnlineSearchPattern_db(Context context, Collection collection, int mediaType, int serviceType) {
		Object[] param = null;
		String serviceFilter = MPSQLDescriptions.getServiceTypeFilter(context, serviceType, true);
		String mediaFilter = MPSQLDescriptions.getMediaFilter_online(mediaType);
		String collectionFilter = getCollectionFilter(collection);

		if (!TextUtils.isEmpty(mediaFilter) && !TextUtils.isEmpty(serviceFilter) && !TextUtils.isEmpty(collectionFilter)) {
			Uri uri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
			String where = MPSQLDescriptions.AND(new String[]{serviceFilter, mediaFilter, collectionFilter, MPSQLDescriptions.getDefaultShowFilter_Cloud(context,false)});
			String[] args = new String[] { ";" + collection.getId() + ";" };
			param = new Object[] { uri, where, args };
		}
		return param;
	}


	/**
     * Checks the collection name against the input strings.
     * Input is a Array of string. This method checks if any of the input strings appears in the name.
     * 
     * @param inputArray
     *            the input string arrays
     * @return true if any input string matches the name
     */
    public boolean searchByString(String[] inputArray) {
    	boolean hit = false;
        // A null or empty array returns false. Matching ignores case, empty inputs are skipped,
        // and a null name never matches.
        if (inputArray != null && inputArray.length > 0) {
        	String name = getName();
        	LOG.D("VirtualAlbumCollection", "[search_String] name: "+name);
        	for(String input : inputArray) {
        		LOG.D("VirtualAlbumCollection", "[search_String] input string: "+input);
        		if (TextUtils.isEmpty(input) == false) {
        			if (name != null
        					&& name.toLowerCase().contains(input.toLowerCase())) {
        				hit = true;
        				break;
        			}
        		}
        	}
        } else {
            LOG.W("VirtualAlbumCollection", "[search_String] inputArray = null");
        }

        LOG.D("VirtualAlbumCollection", "[search_String] hit = " + hit);
        return hit;
    }
}
