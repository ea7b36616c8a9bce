/*
 * Wraps ContentResolver calls against the MediaManagerStore file collection. insertFile derives
 * name and bucket columns from a path before inserting. createProviderOperation builds update
 * operations that applyBatchUpdate then runs as one batch on that collection's authority.
 * getFileCursor and deleteData query and delete with selections given by the caller. insertFile,
 * applyBatchUpdate, getFileCursor and deleteData return null, -1 or false instead of throwing when
 * the context, the resolver or the provider call fails. The remaining helpers convert URIs through
 * MediaManager.convertURI_MMPtoMP and extract numeric ids from content URIs.
 */
package com.htc.album.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;

public class MediaProviderHelper {
	private static final String TAG = "MediaProviderHelper";

	public static final Uri EXTERNAL_NATIVE_IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri EXTERNAL_NATIVE_VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri EXTERNAL_NATIVE_FILE_CONTENT_URI  = MediaStore.Files.getContentUri("external");
	public static final Uri EXTERNAL_IMAGE_CONTENT_URI = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
	public static final Uri EXTERNAL_VIDEO_CONTENT_URI = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
	/**
	 * The helpers below use these MediaManagerStore URIs, not the MediaStore ones declared above.
	 */
	public static final Uri EXTERNAL_FILE_CONTENT_URI  = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
	public static final Uri EXTERNAL_THUMBNAILS_CONTENT_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

	/**
	 * These are declared null, so any code using them must handle a null Uri.
	 */
	public static final Uri PHONE_IMAGE_CONTENT_URI = null;
	public static final Uri PHONE_VIDEO_CONTENT_URI = null;
	public static final Uri PHONE_THUMBNAILS_CONTENT_URI = null;
	
	public static final Uri INTERNAL_IMAGE_CONTENT_URI = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	public static final Uri INTERNAL_VIDEO_CONTENT_URI = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
	public static final Uri INTERNAL_THUMBNAILS_CONTENT_URI = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;

	/**
	 * These alias the external URIs, so removable storage resolves to the same collections here.
	 */
	public static final Uri REMOVABLE_IMAGE_CONTENT_URI = EXTERNAL_IMAGE_CONTENT_URI;
	public static final Uri REMOVABLE_VIDEO_CONTENT_URI = EXTERNAL_VIDEO_CONTENT_URI;
	public static final Uri REMOVABLE_THUMBNAILS_CONTENT_URI = EXTERNAL_THUMBNAILS_CONTENT_URI;
	

	private static String[] mImageProjection = {
		"_id",
		"_data",
		"datetaken",
		"date_modified",
		"latitude",
		"longitude",
		"orientation",
		"mime_type",
		"_size",
		"favorite",
		"is_drm"
	};
	private static String[] mVideoProjection = {
		"_id",
		"_data",
		"datetaken",
		"date_modified",
		"latitude",
		"longitude",
		"mime_type",
		"_size",
		"favorite",
		"is_drm"
	};
	
	public static Uri insertFile(Context context, String path, ContentValues additionalValues) {
		Uri res = null;
		
		if(context == null || path == null){
			Log.w(TAG, "[HTCAlbum][MediaProviderHelper][insertFile] illegal input parameter");
			
			res = null;
		}else{
				
			// Title, display name and parent all come from the path; a null parent becomes an
			// empty string before genBucketID and getFileName see it.
			String fileTitle = 	FileOperationHelper.getFileNameWithoutExtension(path);	// get the title of the file
			String displayName = FileOperationHelper.getFileName(path);					// get the display name
			String parent = FileOperationHelper.getFileParent(path);
			parent = (parent == null ? "" : parent);
			
			// A ContentValues passed in by the caller is written into directly, so the five
			// columns below overwrite any keys of the same name that the caller set.
			ContentValues cv = ( additionalValues == null ? 
									new ContentValues() : 
									additionalValues
								);
	
			try {
	
				cv.put("title" 			  , fileTitle);
				cv.put("_display_name", displayName);
				cv.put("bucket_id"		  , Long.valueOf(FileOperationHelper.genBucketID(parent)));
				cv.put("bucket_display_name", FileOperationHelper.getFileName(parent));
				cv.put("_data"			  , path);
	
				ContentResolver cr = context.getContentResolver();
				// A null resolver leaves res null, which is the same result as a failed insert.
				if(cr != null)
					res = cr.insert(EXTERNAL_FILE_CONTENT_URI, cv);
			} catch (Exception e) {
				Log.w(TAG, "[HTCAlbum][MediaProviderHelper][insertData] insert file failed.");
				res = null;
			}
		}
		return res;
	}
	
	public static ContentProviderOperation createProviderOperation(
										Uri uri, 
										int nRecordID, 
										ContentValues cv) {
		ContentProviderOperation res = null;
		// -1 means no selection, so the update targets whatever the uri itself addresses, such as
		// a single-item uri. Any other id selects one row; for example, 42 builds "_id = 42".
		if(nRecordID == -1){
			res = 
				ContentProviderOperation
					.newUpdate(uri)
						.withValues(cv)
							.build();
		} else {
			final String where = MediaStore.MediaColumns._ID + " = " + nRecordID;
			res = 
				ContentProviderOperation
					.newUpdate(uri)
						.withSelection(where, null)
							.withValues(cv)
								.build();
		}
		return res;
	}
	
	public static int applyBatchUpdate(Context context, ArrayList<ContentProviderOperation> operations) {
		int nResult = -1;
		if ( context == null ) {
			Log.w(TAG, "[HTCAlbum][MediaProviderHelper][applyBatchUpdate] context is null.");
		}
		else {
			ContentResolver cr = context.getContentResolver();
			if ( cr == null ) {
				Log.w(TAG, "[HTCAlbum][MediaProviderHelper][applyBatchUpdate] ContentResolver is null.");
				
			} else {
				try {
					// Every operation is sent to the authority of EXTERNAL_FILE_CONTENT_URI, so
					// the operations are expected to target that provider.
					ContentProviderResult[] result = cr.applyBatch(
								EXTERNAL_FILE_CONTENT_URI.getAuthority(), 
								operations
							);
					if(result != null) {
						nResult = 0;
						// This sums the row counts of non-null results; for example, counts of 1,
						// 1 and 0 give 2. Any failure keeps -1, so 0 means the batch ran but
						// changed nothing.
						for(ContentProviderResult r : result) {
							if(r != null)
								nResult += r.count;
						}
						Log.d(TAG, "[HTCAlbum][MediaProviderHelper][applyBatchUpdate]: " + nResult);
					}
				} catch (Exception e) {
					Log.w(TAG, "[HTCAlbum][MediaProviderHelper][applyBatchUpdate]: exception", e);
					nResult = -1;
				}
			}
		}
		return nResult;
	}
	
	public static Cursor getFileCursor(Context context, String[] szaProject, String where, String[] szaWhereValue, String order) {
		Cursor cursor = null;
		
		if(context == null) {
			Log.w(TAG, "[HTCAlbum][MediaProviderHelper][getFileCursor] context is null.");
		} else {
			ContentResolver cr = context.getContentResolver();
			
			if(cr != null) {
				try {
		            // The caller owns the returned cursor and must close it. Null comes back for a
		            // null context or resolver, or when the query throws.
		            cursor = cr.query(
			        		EXTERNAL_FILE_CONTENT_URI, 
			        		szaProject, 
			        		where,
			        		szaWhereValue,
			        		order);
		        } catch (Exception e) {
		        	cursor = null;
                	Log.d2(TAG, "[getFileCursor] e = " + e);
                }	
			}
		}
		return cursor;
	}
	
	public static boolean deleteData(Context context, String where, String[] whereValue) {
		boolean bRes = false;
		if(context == null){
			Log.w(TAG, "[HTCAlbum][MediaProviderHelper][deleteData] context is null.");
		} else {
			int nNum = -1;
			ContentResolver cr = context.getContentResolver();
			if(cr != null) {
				try {
		            // An exception leaves nNum at -1, so a failure and zero deleted rows both
		            // return false.
		            nNum = cr.delete(EXTERNAL_FILE_CONTENT_URI, where, whereValue);
		        } catch (Exception e) {
		        	Log.d2(TAG, "[deleteData] e = " + e);
		        }
				
				bRes = nNum > 0;	
			}
		}
		return bRes;
	}
	
	public static void notifyChange(Context context) {
		
		if(context == null){
			Log.w(TAG, "[HTCAlbum][MediaProviderHelper][notifyChange] context is null");
		} else {
			ContentResolver cr = context.getContentResolver();
			if(cr != null) {
				// Observers registered on the MediaManagerStore image and video URIs are notified,
				// not those on the native MediaStore ones.
				cr.notifyChange(EXTERNAL_IMAGE_CONTENT_URI, null);
				cr.notifyChange(EXTERNAL_VIDEO_CONTENT_URI, null);
			}
		}
	}
	
	public static Uri convertToMPUri(Uri inMMPUri, String mime) {
		Uri resultMPUri = null;
		if (inMMPUri == null) {
			Log.w(TAG, "[convertToMPUri]can't get source " + inMMPUri);
		} else {
			// The conversion is chosen by MIME prefix: null uses the single-argument overload, and
			// then "image", "video" and anything else pass 0, 1 and 2. For example, "video/mp4"
			// passes 1.
			if (mime == null) {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri);
			} else if (mime.startsWith("image")) {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri, 0, null);
			} else if (mime.startsWith("video")) {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri, 1, null);
			} else {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri, 2, null);
			}
		}
		return resultMPUri;
	}
	
	public static Uri convertToMPUri(Uri inMMPUri, boolean isVideo) {
		Uri resultMPUri = null;
		if (inMMPUri == null) {
			Log.w(TAG, "[convertToMPUri]can't get source " + inMMPUri);
		} else {
			// This passes the same 1 for video and 0 otherwise as the MIME-based overload's video
			// and image branches.
			if (isVideo) {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri, 1, null);
			} else {
				resultMPUri = MediaManager.convertURI_MMPtoMP(inMMPUri, 0, null);
			}
		}
		return resultMPUri;
	}

	public final static long parseId(final Uri uri) {
		long targetId = -1;
		final String scheme = uri.getScheme();
		final String authority = uri.getAuthority();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) &&
				(MediaStore.AUTHORITY.equals(authority) || "mediamanager".equals(authority))) {
			targetId = ContentUris.parseId(uri);
		}
		return targetId;
	}
}
