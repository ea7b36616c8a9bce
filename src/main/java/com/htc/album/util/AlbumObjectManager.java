/*
 * Builds MediaStore queries for album folders from folder-kind strings, a storage-kind string and
 * a media type bitmask. makeList hands each folder kind to the matching ImageManager.allImages
 * overload. setQueryParamsForMediaType builds the uri, where clause, arguments and sort order from
 * getQueryUri, getQueryWhere, getQueryArgs and getQuerySortOrder, and stores them as Intent
 * extras. getQueryWhere adds ? placeholders only for camera shots and downloads, and getQueryArgs
 * supplies exactly those two values, so the two must be used together. The class keeps no state,
 * and the remaining methods map storage status strings to resource ids.
 */
package com.htc.album.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.htc.album.AlbumCollection;
import com.htc.album.Constants;
import com.htc.album.DeviceStorageManager;
import com.htc.album.ImageManager;

public class AlbumObjectManager {
	/**
	 * Passed as the sort argument to every allImages call in makeList.
	 */
	public static final int SORT = 1;
	/**
	 * Column name used as the ORDER BY for every media type; with no direction given, it sorts
	 * ascending.
	 */
	public static final String SORT_ORDER = "datetaken";

	/**
	 * Uses mask 255, which sets every bit of both the 15 image mask and the 240 video mask that
	 * getSDErrorMsg reads.
	 */
	public static ImageManager.IImageList makeList(Context context, String typeFolder, String typeStorage) {
		return makeList(context, 255, typeFolder, typeStorage);
	}
	
	/**
	 * Folder kinds are tested before storage, so typeFolder must be non-null while typeStorage may
	 * be null; any unmatched folder is passed on as a bucket to list from phone or, by default,
	 * external storage.
	 */
	public static ImageManager.IImageList makeList(Context context, int type, String typeFolder, String typeStorage) {
		ImageManager.IImageList list = null;
		// Masking with ~0xee clears every low-byte bit except 0x01 and 0x10, so the default 255
		// becomes 17; the filter keeps files whose paths start with either camera directory.
		if (typeFolder.equals("com.htc.HTCAlbum.CAMERA_SHOTS")) {
			// Camera Shots is consolidation of EXTERNAL_STORAGE and PHONE_STORAGE Camera
			list = ImageManager.instance().allImages(context, context.getContentResolver(), ImageManager.DataLocation.ALL, type
					& ~0xee,
					SORT, true,
					"_data like '"+DeviceStorageManager.getExternalStorageCameraPath()+"%' OR _data like '"+DeviceStorageManager.getPhoneStorageCameraPath()+"%'");
		} else if (typeFolder.equals("com.htc.HTCAlbum.MY_FAVORITES")) {
			// we show all in My Favorites
			list = ImageManager.instance().allImages(context, context.getContentResolver(), ImageManager.DataLocation.ALL, type, SORT,
					true, true);
		} else if (typeFolder.equals("com.htc.HTCAlbum.ALL_PHOTOS")) {
			// If any of bits 0x2, 0x4 or 0x8 is set, the image bits of type are kept, so 255 gives
			// 15. Otherwise plain 1 is used, so even a video-only mask of 16 lists images here.
			if ((type & 0xe) != 0) {
				int imageType = type
						& 0xf;
				list = ImageManager.instance().allImages(context, context.getContentResolver(),
						ImageManager.DataLocation.ALL, imageType, SORT);
			} else {
				list = ImageManager.instance().allImages(context, context.getContentResolver(),
						ImageManager.DataLocation.ALL, 1, SORT);
			}
		} else if (typeFolder.equals("com.htc.HTCAlbum.ALL_VIDEOS")) {
			// If any of bits 0x20, 0x40 or 0x80 is set, bits 0x10 to 0x100 are kept, so 255 gives
			// 240. Otherwise 0x10 is forced on and only 0x100 is kept, so type 1 becomes 16 and
			// 0x101 becomes 0x110.
			if ((type & 0xe0) != 0) {
				int videoType = type
						& 0x1f0;
				list = ImageManager.instance().allImages(context, context.getContentResolver(),
						ImageManager.DataLocation.ALL, videoType, SORT);
			} else {
				list = ImageManager.instance().allImages(context, context.getContentResolver(),
						ImageManager.DataLocation.ALL, (type & 0x100) | 0x10, SORT);
			}
		} else if (typeFolder.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")) {
			// Unlike camera shots, type is passed unmasked; the filter matches either download
			// directory by path prefix.
			list = ImageManager.instance().allImages(context, context.getContentResolver(),
					ImageManager.DataLocation.ALL, type, SORT, true,
					"_data like '"+DeviceStorageManager.getExternalStorageDownloadPath()+"%' OR _data like '"+DeviceStorageManager.getPhoneStorageDownloadPath()+"%'");
		} else if (typeStorage != null && typeStorage.equals("com.htc.HTCAlbum.PHONE_STORAGE")) {
			// Here typeFolder is passed as the bucket to list from phone storage.
			list = ImageManager.instance().allImages(context, context.getContentResolver(),
					ImageManager.DataLocation.PHONE, type, SORT, typeFolder);
		} else {
			list = ImageManager.instance().allImages(context, context.getContentResolver(), ImageManager.DataLocation.EXTERNAL,
					type, SORT, typeFolder);
		}
		return list;
	}
	
	

	/**
	 * Only exact types 1 and 16 write query extras: image extras unless the bucket is All Videos,
	 * and video extras unless it is All Photos. Any other type writes folder_type alone.
	 * bucketType must be non-null.
	 */
	public static void setQueryParamsForMediaType(Intent intent, String bucketType,
			String bucketId, String bucketName, int type, String[] projection) {
		String sortOrder = getQuerySortOrder(type);
		String where = getQueryWhere(bucketType, bucketId, type);
		String[] whereArgs = getQueryArgs(bucketType, type);
		Uri contentUri = getQueryUri(type, bucketType);

		// Parts are joined with spaces, so bucket id 123 and name Camera give "<bucketType> 123
		// Camera"; a null id or name appears as the text null.
		intent.putExtra("folder_type", bucketType + " " + bucketId + " "
				+ bucketName);

		if (type == 1
				&& !bucketType.equals("com.htc.HTCAlbum.ALL_VIDEOS")) {
			intent.putExtra("image_uri", contentUri);
			intent.putExtra("image_projection", projection);
			intent.putExtra("image_where", where);
			intent.putExtra("image_args", whereArgs);
			intent.putExtra("image_sort_order", sortOrder);
			// Album devices that support phone storage should use appropriate phone storage entries for camera shots, download and all photos
			if(DeviceStorageManager.isSupportPhoneStorage()&&(bucketType.equals("com.htc.HTCAlbum.ALL_DOWNLOADS") || bucketType.equals("com.htc.HTCAlbum.ALL_PHOTOS") || bucketType.equals("com.htc.HTCAlbum.CAMERA_SHOTS")))
			{
				// Sent alongside image_uri, which stays the external uri for these three kinds,
				// since getQueryUri picks phone uris only for PHONE_STORAGE.
				intent.putExtra("image_uri_phone", DeviceStorageManager.getPhonePhotosUri());
			}
		} else if (type == 16
				&& !bucketType.equals("com.htc.HTCAlbum.ALL_PHOTOS")) {
			intent.putExtra("video_uri", contentUri);
			intent.putExtra("video_projection", projection);
			intent.putExtra("video_where", where);
			intent.putExtra("video_args", whereArgs);
			intent.putExtra("video_sort_order", sortOrder);
		}
	}

	// get correct query uri for used storage, folder type, and media type
	public static Uri getQueryUri(int type, String bucketType) {
		// Only exact values match, so a combined mask such as 17 yields null. Only the
		// PHONE_STORAGE kind selects phone uris; every other kind, and a null bucketType, gets the
		// external one.
		Uri contentUri = null;
		if (type == 1) {
			contentUri = "com.htc.HTCAlbum.PHONE_STORAGE".equals(bucketType)? DeviceStorageManager.getPhonePhotosUri() : DeviceStorageManager.getExternalPhotosUri();
		} else if (type == 16) {
			contentUri = "com.htc.HTCAlbum.PHONE_STORAGE".equals(bucketType)? DeviceStorageManager.getPhoneVideosUri() : DeviceStorageManager.getExternalVideosUri();
		}
		return contentUri;
	}
	
	/**
	 * Starts from the format clause and adds one filter per bucket kind. All Photos and All Videos
	 * keep the clause unchanged, as do kinds or types not handled below. bucketType must be
	 * non-null.
	 */
	public static String getQueryWhere(String bucketType, String bucketId, int type) {
		String where = getSupportedMediaFormatWhereClause(type);
		if (bucketType.equals("com.htc.HTCAlbum.CAMERA_SHOTS")) {
			// Camera Shots is consolidation of EXTERNAL_STORAGE and PHONE_STORAGE Camera
			if(where.length() > 0)
				where = "("+where+") AND ( _data like ? OR _data like ? )";
			else
				where = "( _data like ? OR _data like ? )";			
		}
		else if (bucketType.equals("com.htc.HTCAlbum.MY_FAVORITES")) {
			if (type == 1) {
				if(where.length() > 0)
					where = "("+where+") AND favorite = 1";
				else
					where = "favorite = 1";
			} else if (type == 16) {								
				if(where.length() > 0)
					where = "("+where+") AND favorite = 1";
				else
					where = "favorite = 1";
			} 
		} else if (bucketType.equals("com.htc.HTCAlbum.ALL_PHOTOS") || bucketType.equals("com.htc.HTCAlbum.ALL_VIDEOS")) {
		} else if (bucketType.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")) {
			// getQueryArgs fills the two placeholders in external-then-phone order.
			if(where.length()>0)
				where += " AND ( _data like ? OR _data like ? )";
			else
				where = "( _data like ? OR _data like ? )";			
		} else if (bucketType.equals("com.htc.HTCAlbum.LOCAL_FOLDER") || bucketType.equals("com.htc.HTCAlbum.PHONE_STORAGE")) {
			// The bucket id is quoted into the text rather than bound, so type 1 with id 123 gives
			// "(<format clause>) AND bucket_id='123'".
			if (type == 1) {
				if(where.length() > 0)
					where = "("+where+") AND bucket_id='" + (bucketId) + "'";
				else
					where = "bucket_id='" + (bucketId) + "'";
			} else if (type == 16) {
				if(where.length() > 0)
					where = "("+where+") AND bucket_id='" + (bucketId) + "'";
				else
					where = "bucket_id='" + (bucketId) + "'";
			}
		}

		return where;
	}
	
	/**
	 * Returns null for every kind except camera shots and downloads, the only kinds whose where
	 * clause has placeholders. Each value ends in %, so the LIKE matches by path prefix.
	 */
	public static String[] getQueryArgs(String bucketType, int type) {
		String[] whereArgs = null;
		if (bucketType.equals("com.htc.HTCAlbum.CAMERA_SHOTS")) {
			// Camera Shots is consolidation of EXTERNAL_STORAGE and PHONE_STORAGE Camera
			whereArgs = new String[] {DeviceStorageManager.getExternalStorageCameraPath() + "%", DeviceStorageManager.getPhoneStorageCameraPath() + "%" };
		}
		if (bucketType.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")) {
			// All Downloads is a consolidation of both external and phone storage downloads directories
			whereArgs = new String[] {DeviceStorageManager.getExternalStorageDownloadPath() + "%"
									, DeviceStorageManager.getPhoneStorageDownloadPath() + "%" };
		}
		return whereArgs;
	}

	public static String getSupportedMediaFormatWhereClause(int type) {
		return getSupportedMediaFormatWhereClause(type, true);
	}

	/**
	 * Types 1 and 14 give the image clause, or an empty string when filterAlbumArt is false; every
	 * other type, including 0 and 17, gets the video clause.
	 */
	public static String getSupportedMediaFormatWhereClause(int type, boolean filterAlbumArt) {
		String where = "";
		if (type == 1 || type == 14) {
			// The image clause accepts six image MIME types with nonzero size. It drops the names
			// and paths listed below, such as names starting with cover, folder or AlbumArt and
			// files under Music directories.
			if (!filterAlbumArt) {
				where = "";
			} else {
				where = "(("
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/jpeg')"
						+ " OR ( "
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/png')"
						+ " OR ("
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/bmp')"
						+ " OR ("
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/gif')"
						+ " OR ("
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/vnd.wap.wbmp')"
						+ " OR ("
						+ MediaStore.Images.ImageColumns.MIME_TYPE
						+ " like 'image/x-ms-bmp'))";
				where += " AND ";

				where += " (NOT " + "_display_name" + " LIKE 'cover%')";
				where += " AND ";
				where += "(" + MediaStore.Images.ImageColumns.SIZE + "> 0) ";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'front.jpg')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'back.jpg')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'CD.jpg')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'Cover.jpg')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE '~htc%')";
				where += " AND ";
				where += "(NOT " + MediaStore.Images.ImageColumns.DATA
						+ " LIKE '%/My Music/%')";
				where += " AND ";
				where += "(NOT " + MediaStore.Images.ImageColumns.DATA
						+ " LIKE '%/Music/%')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'folder%')";
				where += " AND ";
				where += "(NOT " + "_display_name" + " LIKE 'AlbumArt%')";
			}

		} else {
			// get list of supported video types
			String supportVideoTypes = "";
			// If the list is empty or its first entry is null, the clause stays empty and no video
			// filter applies; later null entries are skipped.
			if(Constants.SUPPORT_VIDEO_TYPES.length > 0 && Constants.SUPPORT_VIDEO_TYPES[0] != null) {
				supportVideoTypes += String.format("(%s = '%s')", MediaStore.Video.VideoColumns.MIME_TYPE, Constants.SUPPORT_VIDEO_TYPES[0]);
				for(int i = 1; i < Constants.SUPPORT_VIDEO_TYPES.length; i++) {
					if(Constants.SUPPORT_VIDEO_TYPES[i] != null)
						supportVideoTypes += String.format(" OR (%s = '%s')", MediaStore.Video.VideoColumns.MIME_TYPE, Constants.SUPPORT_VIDEO_TYPES[i]);
				}
				// Wraps the alternatives and adds a size check, so {video/mp4, video/3gpp} gives
				// ((mime_type = 'video/mp4') OR (mime_type = 'video/3gpp')) AND (_size > 0).
				supportVideoTypes = String.format("(%s) AND (%s > 0)", supportVideoTypes, MediaStore.Video.VideoColumns.SIZE);
			}
			where = supportVideoTypes;
		}

		return where;
	}
	
	public static String getLocalFolderWhereClause(int type) {
		String where = getSupportedMediaFormatWhereClause(type);
		// AND is added only after a non-empty format clause, so an empty video filter leaves just
		// the exclusion.
		if (!where.equals("")) {
			where += " AND ";
		}

		// These four directories are excluded below by substring match, with % on both sides, so
		// local folders leave out files anywhere under the camera and download locations.
		String downloadPhone = DeviceStorageManager.getPhoneStorageDownloadPath();
		String downloadExternal = DeviceStorageManager.getExternalStorageDownloadPath();
		// camera shots
		String cameraPathPhone = DeviceStorageManager.getPhoneStorageCameraPath();
		String cameraPathExternal = DeviceStorageManager.getExternalStorageCameraPath();

		where += "(NOT (" + MediaStore.Images.ImageColumns.DATA + " LIKE '%" + downloadExternal
				+ "%" + "'" + " OR " + MediaStore.Images.ImageColumns.DATA
				+ " LIKE '%" + cameraPathExternal + "%" + "'" + " OR "
				+ MediaStore.Images.ImageColumns.DATA + " LIKE '%"
				+ downloadPhone + "%" + "'" + " OR "
				+ MediaStore.Images.ImageColumns.DATA
				+ " LIKE '%" + cameraPathPhone + "%" + "'" + "))";

		return where;
	}
	
	/**
	 * Bit 0x01 queries images and bit 0x10 queries videos, each from external storage sorted by
	 * bucket display name ascending; the first row's columns 0 and 1 become the id and name.
	 * Returns {null, null} when neither bit is set or nothing matches.
	 */
	public static String[] findFirstFolderBucketId(Context context, int media_type) {
		String bucketId = null;
		String bucketName = null;
		Cursor cur = null;
		String localFolderWhere = null;
		if ((media_type & 1) != 0) {
			try {
				localFolderWhere = getLocalFolderWhereClause(1);
				cur = MediaStore.Images.Media.query(context.getContentResolver(),
						DeviceStorageManager.getExternalPhotosUri().buildUpon().appendQueryParameter("distinct", "true")
								.build(), AlbumCollection.COLLECTIONS_PROJECTION,
						localFolderWhere, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC");
				if (cur != null && cur.moveToFirst()) {
					bucketId = cur.getString(0);
					bucketName = cur.getString(1);
				}
			} catch (Exception e) {
				// Failures are printed and swallowed, so a failed image query still lets the video
				// query run.
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
				cur = null;
			}
		}

		if ((media_type & 0x10) != 0) {
			try {
				localFolderWhere = getLocalFolderWhereClause(16);
				cur = MediaStore.Images.Media.query(context.getContentResolver(),
						DeviceStorageManager.getExternalVideosUri().buildUpon().appendQueryParameter("distinct", "true")
								.build(), AlbumCollection.COLLECTIONS_PROJECTION,
						localFolderWhere, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC");
				if (cur != null && cur.moveToFirst()) {
					String tempName = cur.getString(1);
					if (bucketName == null) {
						bucketId = cur.getString(0);
						bucketName = tempName;
					} else if (tempName.compareTo(bucketName) < 0) {
						bucketId = cur.getString(0);
						bucketName = tempName;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
				cur = null;
			}
		}

		return new String[] { bucketId, bucketName };
	}
	
	/**
	 * Every branch returns datetaken, so the result does not depend on type.
	 */
	public static String getQuerySortOrder(int type) {
		if (type == 1) {
			return AlbumObjectManager.SORT_ORDER;
		} else if (type == 16) {
			return AlbumObjectManager.SORT_ORDER;
		} else { 
			return AlbumObjectManager.SORT_ORDER; 
		}
	}
	
	/**
	 * True for six unusable storage states and the custom low-memory status; MEDIA_MOUNTED and any
	 * other value give false. sdcardStatus must be non-null.
	 */
	public static boolean isSDError(String sdcardStatus) {
		if (sdcardStatus.equals(Environment.MEDIA_SHARED)
				|| sdcardStatus.equals(Environment.MEDIA_BAD_REMOVAL)
				|| sdcardStatus.equals(Environment.MEDIA_NOFS)
				|| sdcardStatus.equals(Environment.MEDIA_REMOVED)
				|| sdcardStatus.equals(Environment.MEDIA_UNMOUNTABLE)
				|| sdcardStatus.equals(Environment.MEDIA_UNMOUNTED)
				|| sdcardStatus.equals("HtcMemoryChecker_LOW_INTERNAL_MEMORY"))
			return true;
		else
			return false;
	}
	
	public static int getSDErrorMsg(String sdcardStatus, int typeOfContent) {
		int result = com.htc.album.R.string.sdcard_error_message;
		// Checks run in order, and the result falls back to the generic error message; removed,
		// bad removal and unmountable share one literal resource id.
		if (sdcardStatus.equals(Environment.MEDIA_SHARED))
			result = com.htc.album.R.string.sdcard_busy;
		else if (sdcardStatus.equals(Environment.MEDIA_REMOVED) || sdcardStatus.equals(Environment.MEDIA_BAD_REMOVAL))
			result = 34078881;
		else if (sdcardStatus.equals(Environment.MEDIA_UNMOUNTED))
			result = com.htc.album.R.string.sdcard_ejected;
		else if (sdcardStatus.equals(Environment.MEDIA_UNMOUNTABLE))
			result = 34078881;
		else if (sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
			// Mask 15 marks images and 240 marks videos: 17 hits both and gives the mixed message,
			// 16 gives the video one, and 0 also falls back to mixed.
			boolean mediaImages = ((typeOfContent & 15) != 0) ? true
					: false;
			boolean mediaVideos = ((typeOfContent & 240) != 0) ? true
					: false;
			if (mediaImages && mediaVideos)
				result = com.htc.album.R.string.sdcard_no_content_mixed;
			else if (mediaImages)
				result = com.htc.album.R.string.sdcard_no_content_image;
			else if (mediaVideos)
				result = com.htc.album.R.string.sdcard_no_content_video;
			else
				result = com.htc.album.R.string.sdcard_no_content_mixed;
		} else if (sdcardStatus.equals("HtcMemoryChecker_LOW_INTERNAL_MEMORY")) {
			result = com.htc.album.R.string.internal_memory_low;
		} else {
			// Just to catch custom Message if missed
			Log.d("Albums", "sd card: " + sdcardStatus);
		}
		return result;
	}

	public static int getSDErrorPicture(String sdcardStatus, int typeOfContent) {
		// Removed, bad removal, unmounted and unmountable share one picture. Mounted gives the
		// default picture whatever typeOfContent is, and unknown states are logged and keep the
		// default.
		int result = 33685965;
		if (sdcardStatus.equals(Environment.MEDIA_SHARED))
			result = 33685961;
		else if (sdcardStatus.equals(Environment.MEDIA_REMOVED) || sdcardStatus.equals(Environment.MEDIA_BAD_REMOVAL))
			result = 33685963;
		else if (sdcardStatus.equals(Environment.MEDIA_UNMOUNTED))
			result = 33685963;
		else if (sdcardStatus.equals(Environment.MEDIA_UNMOUNTABLE))
			result = 33685963;
		else if (sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
			switch (typeOfContent) {
			case 16:
			case 1:
				result = 33685965;
				break;
			default:
				result = 33685965;
				break;
			}
		} else if (sdcardStatus.equals("HtcMemoryChecker_LOW_INTERNAL_MEMORY")) {
			result = 33685964;
		} else {
			// Just to catch custom Message if missed
			Log.d("Albums", "sd card: " + sdcardStatus);
		}
		return result;
	}

}
