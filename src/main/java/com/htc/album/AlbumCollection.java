/*
 * Models one album in the gallery: a storage bucket or special collection with a display name, an
 * item count, two media-type bit masks and the earliest item, which serves as its cover. Callers
 * build it from a first item, then grow it through incPhotoCnt or addPhotoCount and offer items to
 * setFirstItem, which keeps the oldest timestamp. getBitmap loads and caches a square cover from
 * that item on request, and getQueyParams turns the include mask into query extras on an Intent.
 * deleteContent picks a delete routine by folder type, and the contains mask decides which media
 * stores it touches. The object moves between components by Parcel or serialization, which drops
 * the context and bitmap, so setContext must be called again on the copy.
 */
package com.htc.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DrmStore;
import android.util.Log;

import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.util.AlbumObjectManager;

import java.io.Serializable;

public class AlbumCollection  implements Comparable, Serializable, Parcelable{

	private static final long serialVersionUID = 1L;

	private static final String LOG_TAG = AlbumCollection.class.getName();
	/**
	 * Transient and not parcelled, so it is null after transfer, and getBitmap and every delete
	 * routine dereference it.
	 */
	private transient Context mContext = null;
	
	public static final  String LOCAL_COLLECTION = "local collection";
	
    private static final String PREFIX = "Collection ";
	public static final String[] SC_IMAGES_PROJECTION = {
		                                            "_data"
		                                            , "bucket_id"
		                                            , "bucket_display_name"
		                                            , "datetaken"
		                                            , "favorite"
			                                        , "date_modified"
			                                        , "mime_type"
			                                        };

	public static final String[] SC_VIDEOS_PROJECTION = {
                                                        "_data"
				                                        , "bucket_id"
                                                        , "bucket_display_name"
                                                        , "datetaken"
                                                        , "favorite"
                                                        , "date_modified"
			                                            , "mime_type"
			                                            };
	/**
	 * The DRM projections keep the same column positions as the image and video ones, with
	 * date_added filling both date slots.
	 */
	public static final String[] SC_DRM_IMAGES_PROJECTION = {
		                                            "_data"
		                                            , "bucket_id"
		                                            , "bucket_display_name"
		                                            , "date_added"
		                                            , "favorite"
		                                            , "date_added"
			                                        , "mime_type"
			                                        };
	public static final String[] SC_DRM_VIDEOS_PROJECTION = {
		                                                    "_data"
		                                                    , "bucket_id"
		                                                    , "bucket_display_name"
				                                            , "date_added"
			                                                , "favorite"
			                                                , "date_added"
				                                            , "mime_type"
				                                            };
	
	public static final String[] COLLECTIONS_PROJECTION = {
		                                                    "bucket_id"
			                                                , "bucket_display_name"
			                                                };

	private String mBucketId = null;
	private String mType = null;
	private String mName = null;
	/**
	 * Cached cover; neither serialized nor parcelled, so a copy has to load it again through
	 * getBitmap.
	 */
	protected transient Bitmap mBitmap = null;
	/**
	 * Starts at 0, but the public constructor sets it to 1 to count the item that created the
	 * collection.
	 */
	protected int mPhotoCnt = 0;
	/**
	 * Read by getQueyParams, where bit 0x1 requests the image query and 0x10 the video query; the
	 * public constructor replaces the default 255 with the item type it is given.
	 */
	private int mIncludeMediaTypes = 255;
	/**
	 * Maintained by setContainType; the delete routines test 0x1 for photos, 0x10 for videos, 0xe
	 * for DRM images and 0xe0 for DRM videos.
	 */
	private int mContainsMediaTypes = 0;
	/**
	 * Starts at Long.MAX_VALUE, so the first setFirstItem call with any smaller time always
	 * becomes the cover.
	 */
	private long mFirstItemTime = Long.MAX_VALUE;
	private String mFirstItemPath = null;
	private int mFirstItemType = Integer.MAX_VALUE;
	private String mFirstItemMimeType = null;
	/**
	 * Cached label such as "(12)", built lazily by getPhotoCntStr; each count change must null it.
	 */
	private String mPhotoCntStr = null;
	/**
	 * Measured name width stored by a caller; 0 means not measured yet.
	 */
	private int mNameStrWidth = 0;
	
	public void setContext(Context  c) {
		mContext = c;
	}
	
	/**
	 * Counts how often the cover was replaced; it is only carried through the Parcel.
	 */
	int replaceCnt = 0;
	/**
	 * Keeps the earliest item: offered times 500, 300 and 400 leave the 300 item as the cover with
	 * replaceCnt at 2, and equal times keep the earlier item. It does not clear mBitmap, so a
	 * cover that is already loaded stays.
	 */
	public void setFirstItem(int itemType, String itemPath, long itemTime, String mineType) {
		if (itemTime < mFirstItemTime) {
			mFirstItemTime = itemTime;
			mFirstItemPath = itemPath;
			mFirstItemType = itemType;
			mFirstItemMimeType  = mineType;
			replaceCnt++;
		}
	}
	
	public long getFirstItemTime() {
		return mFirstItemTime;
	}
	
	/**
	 * Used only by CREATOR; the fields are filled in the order writeToParcel wrote them.
	 */
	protected AlbumCollection(Parcel in) {
		this.readFromParcel(in);
	}
	
	/**
	 * defImagePath is only used for the storage-root check and is not stored as the cover, so
	 * getBitmap returns null until setFirstItem has been called.
	 */
	public AlbumCollection(String bucketId, Context c
            , String type, String name
            , String defImagePath, int defImagetype, String mimeType) {
		super();
		mContext = c;
		mBucketId = bucketId;
		mType = type;
		mName = name;
		mIncludeMediaTypes = defImagetype;
		mPhotoCnt = 1;
		// If the external root is /mnt/sdcard (length 11), then /mnt/sdcard/a.jpg has its last
		// slash at 11 and is renamed, while /mnt/sdcard/DCIM/a.jpg has it at 16 and keeps its
		// name; a null path yields 0.
		int clashPos = defImagePath == null ? 0 : defImagePath.lastIndexOf('/');
		// a folder directly under the storage root is shown with the storage name
		if( ( clashPos == DeviceStorageManager.getExternalStoragePath().length() ||
				   ( DeviceStorageManager.isSupportPhoneStorage() &&  clashPos == DeviceStorageManager.getPhoneStoragePath().length() ) 
		) && c != null ) {
			// Reached only with a non-null Context, because the label comes from resources;
			// otherwise the bucket name stays.
			mName = c.getString(R.string.album_sdcard);
		}

	}
	
	public String getPhotoCntStr() {
		if (mPhotoCntStr == null) {
			mPhotoCntStr = "(" + mPhotoCnt + ")";
		}
		return mPhotoCntStr;
	}
	
	/**
	 * Dropping the cached label makes the next getPhotoCntStr call reflect the new count.
	 */
	public void incPhotoCnt(){
		mPhotoCnt++;
		if (mPhotoCntStr != null) {
			mPhotoCntStr = null;   
		}
	}

	/**
	 * nAdd may be negative, and no lower bound is enforced on the count.
	 */
	public void addPhotoCount(int nAdd) {
		mPhotoCnt = mPhotoCnt + nAdd;
		if (mPhotoCntStr != null) {
			mPhotoCntStr = null;   
		}
	}	
	public int getPhotoCount() {
		return mPhotoCnt;
	}	
	
	
	/**
	 * Orders collections by name ignoring case, and any other object compares as equal; a null
	 * name on either side throws NullPointerException.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof AlbumCollection) {
			return (this.mName.compareToIgnoreCase(((AlbumCollection)obj).mName));
		}
		else return 0;
	}
	/**
	 * Sets or clears only the given bits: contains 0x11 with (false, 0x10) becomes 0x01.
	 */
	public void setContainType(boolean isEnabled, int mediaTypes) {
		if (isEnabled)
			mContainsMediaTypes = mContainsMediaTypes | mediaTypes;
		else
			mContainsMediaTypes = mContainsMediaTypes & (~mediaTypes);
	}
	/**
	 * Adds one query per included type to the same Intent: mask 0x11 sets both the image and the
	 * video query, while mask 0 returns an Intent with no query.
	 */
	public Intent getQueyParams() {
		Intent param = new Intent();
		if ((mIncludeMediaTypes & 1) != 0) {
			AlbumObjectManager.setQueryParamsForMediaType(param, mType, mBucketId, mName, 1, getQueryProjection(1)); 
		}
		if ((mIncludeMediaTypes & 0x10) != 0) {
			AlbumObjectManager.setQueryParamsForMediaType(param, mType, mBucketId, mName, 16, getQueryProjection(16)); 
		}
		return param;
	}
	/**
	 * Returns null for any type other than 1 or 16; getQueyParams passes only those two.
	 */
	private static String[] getQueryProjection(int mMediaType) {
		String[] Projection = null;
		if (mMediaType == 1) {
			Projection = SC_IMAGES_PROJECTION;
		}
		if (mMediaType == 16) {
			Projection = SC_VIDEOS_PROJECTION;
		}		
		return Projection;
	}

	public int getIncludeMediaTypes() {
		return mIncludeMediaTypes;
	}

	/**
	 * Returns the cached cover first. Otherwise it loads only when loadImage is true, so false
	 * returns null until some earlier call has loaded the cover. Failed loads are not cached, so a
	 * later call tries again.
	 */
	public Bitmap getBitmap(boolean loadImage) {
		Bitmap bitmap = null;
		if (mBitmap != null) {
			return mBitmap;
		}
		if (mFirstItemPath == null) {
			return null;
		}
		
		boolean forceGet = loadImage;
		if (forceGet) {
			boolean useCache = true;
			// Images get a square thumbnail, then their orientation is read from the phone or
			// external photo store (chosen by mType) and applied by rotation.
			if (mFirstItemType == 1) {
				try{
					bitmap = OnlineAlbumHelper.loadSquareBitmap_HashUpgrade(
						    mFirstItemPath,
						    OnlineAlbumHelper.getCachePath(mContext),
							LayoutConstants.SQR_THUMBNAIL_SIZE,
							mFirstItemTime
							);
					String where = "_data like ?";
					ContentResolver cr = mContext.getContentResolver();
					Cursor cur = null;

					try{
						cur = cr.query( "com.htc.HTCAlbum.PHONE_STORAGE".equals(mType)? DeviceStorageManager.getPhonePhotosUri() : DeviceStorageManager.getExternalPhotosUri(),
									new String[] { "_data", "orientation" },
									where, new String[] { mFirstItemPath }, null );
					}catch(Exception e){
						Log.e( LOG_TAG, "[HTCAlbum][AlbumCollection][getBitmap]: " + e.getMessage() );
					}
					
					// Stays 0 when the query throws, returns no cursor or finds no row.
					int orientation = 0;

					if( cur != null ) {
						if( cur.moveToFirst() ) {
							orientation = cur.getInt(1);
						}
						cur.close();
					}

					if (bitmap != null)
						bitmap = ImageManager.rotate(bitmap, orientation);
				}catch(OutOfMemoryError oe) {
					Log.e(LOG_TAG, "loadSquareBitmap out of memory", oe);
				}	
				
			}
			else if (mFirstItemType == 16) {
				// Videos are not rotated, and useCache is passed straight to the loader.
				bitmap = OnlineAlbumHelper.loadSquareBitmapFromVideoFile(
					    mFirstItemPath,
					    OnlineAlbumHelper.getCachePath(mContext),
					    LayoutConstants.SQR_THUMBNAIL_SIZE,
						useCache
						);
			}
				
			// Only successful loads are cached.
			if (bitmap != null) {
				mBitmap = bitmap;
			}
		}

		return bitmap;
	}

	public String getName() {
		return mName;
	}

	public void setName(String szName) {
		mName = szName;
	}
	
	public String getmBucketId() {
		return mBucketId;
	}

	public String getFolderType() {
		return mType;
	}

	/**
	 * An overload rather than an override of Object.equals, so hash-based collections do not use
	 * it. Only an argument of local-folder or phone-storage type can match, and then only by
	 * bucket id.
	 */
	public boolean equals(AlbumCollection c) {
		if (c.mType.equals("com.htc.HTCAlbum.LOCAL_FOLDER") || c.mType.equals("com.htc.HTCAlbum.PHONE_STORAGE")) {
			//compare bucket id
			String id = c.mBucketId;
			return id != null ? id.equals(mBucketId)  : false;
		}
		else 
			return false;
	}
	
	public int getNameStrWidth() {
		return mNameStrWidth;
	}
	public void setNameString(int nW) {
		mNameStrWidth = nW;
	}
	
	/**
	 * Drops the measured width and the count label so both are rebuilt after a configuration
	 * change.
	 */
	public void resetOnConfigurationChanged() {
		mNameStrWidth = 0;
		mPhotoCntStr = null;
	}
	
	/**
	 * Local folders and phone storage delete by bucket id, and every other type goes through the
	 * special-collection rules; mContext must be set first.
	 */
	public void deleteContent() {
		if ("com.htc.HTCAlbum.LOCAL_FOLDER".equals(mType)) {
			deleteLocalContent() ;
		}
		else if ("com.htc.HTCAlbum.PHONE_STORAGE".equals(mType)) {
			deletePhoneStorage();
		}
		else {
			deleteSCContent() ;
		}
	}	
	/**
	 * Unknown types delete nothing. ALL_PHOTOS passes 15 (0x1 | 0xe, photos plus DRM images) and
	 * ALL_VIDEOS passes 240 (0x10 | 0xe0).
	 */
	private void deleteSCContent() {
		if (mType.equals("com.htc.HTCAlbum.CAMERA_SHOTS")) {
			deleteCameraShots();
		}
		else if (mType.equals("com.htc.HTCAlbum.ALL_PHOTOS")) {
			deleteAllContents(15) ;
		}
		else if (mType.equals("com.htc.HTCAlbum.ALL_VIDEOS")) {
			deleteAllContents(240) ;
		}
		else if (mType.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")) {
			deleteAllDownloads() ;
		}
		else if (mType.equals("com.htc.HTCAlbum.MY_FAVORITES")) {
			deleteMyFavourites() ;
		}
	}
	/**
	 * Favourites delete no rows: the favorite flag is set to 0 in each store whose bit is set, and
	 * for plain media this is done in both the external and the phone store.
	 */
	private void deleteMyFavourites() {
		ContentResolver cr = mContext.getContentResolver();
		String where = null;
		ContentValues values = new ContentValues();

		if ((mContainsMediaTypes & 1) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(1);
			values.put("favorite", 0);
			cr.update(DeviceStorageManager.getExternalPhotosUri(), values, where, null);
			cr.update(DeviceStorageManager.getPhonePhotosUri(), values, where, null);
			values.clear();
	    }
		if ((mContainsMediaTypes & 0x10) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(16);
			values.put("favorite", 0);
			cr.update(DeviceStorageManager.getExternalVideosUri(), values, where, null);
			cr.update(DeviceStorageManager.getPhoneVideosUri(), values, where, null);
			values.clear();
	    }		
		if ((mContainsMediaTypes & 0xe) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(14);
			values.put("favorite", 0);
			cr.update(DrmStore.Images.CONTENT_URI, values, where, null);
			values.clear();
	    }		
		if ((mContainsMediaTypes & 0xe0) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(224);
			values.put("favorite", 0);
			cr.update(DrmStore.Video.CONTENT_URI, values, where, null);
			values.clear();
	    }
	}
	/**
	 * Deletes rows whose path contains the external download path, in each store whose bit is set;
	 * plain photos and videos are deleted from both the external and the phone store with the same
	 * clause.
	 */
	private void deleteAllDownloads() {
		ContentResolver cr = mContext.getContentResolver();
		String where = null;
		
		if ((mContainsMediaTypes & 1) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(1);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageDownloadPath()+ "%' )";
			cr.delete(DeviceStorageManager.getExternalPhotosUri(), where, null);
			cr.delete(DeviceStorageManager.getPhonePhotosUri(), where, null);
	    }
		if ((mContainsMediaTypes & 0x10) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(16);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageDownloadPath()+ "%' )";
			cr.delete(DeviceStorageManager.getExternalVideosUri(), where, null);
			cr.delete(DeviceStorageManager.getPhoneVideosUri(), where, null);
	    }		
		if ((mContainsMediaTypes & 0xe) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(14);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageDownloadPath()+ "%' )";
	        // DRM rows are further limited to those whose existence column is 'exist'.
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Images.CONTENT_URI, where, null);
	    }		
		if ((mContainsMediaTypes & 0xe0) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(224);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageDownloadPath()+ "%' )";
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Video.CONTENT_URI, where, null);
	    }
	}
	/**
	 * Same path filter as for downloads, but keyed on the camera path and limited to plain photos
	 * and videos; the DRM bits are ignored.
	 */
	private void deleteCameraShots() {
		ContentResolver cr = mContext.getContentResolver();
		String where = null;
		if ((mContainsMediaTypes & 1) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(1);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageCameraPath()+ "%' )";
			cr.delete(DeviceStorageManager.getExternalPhotosUri(), where, null);
			cr.delete(DeviceStorageManager.getPhonePhotosUri(), where, null);
	    }
		if ((mContainsMediaTypes & 0x10) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(16);
			where = "( " + where + " ) AND ( _data  like '%" + DeviceStorageManager.getExternalStorageCameraPath()+ "%' )";
			cr.delete(DeviceStorageManager.getExternalVideosUri(), where, null);
			cr.delete(DeviceStorageManager.getPhoneVideosUri(), where, null);
	    }		
	}	
	private void deleteAllContents(int mediaTypes) {
		AlbumObjectManager.getSupportedMediaFormatWhereClause(mediaTypes);
	}
	/**
	 * Deletes rows matching this bucket_id from the external photo and video stores and from the
	 * DRM stores, each gated by its bit in mContainsMediaTypes.
	 */
	private void deleteLocalContent() {
		ContentResolver cr = mContext.getContentResolver();
		String where;
		if ((mContainsMediaTypes & 1) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(1);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
			cr.delete(DeviceStorageManager.getExternalPhotosUri(), where, null);
	    }
		if ((mContainsMediaTypes & 0x10) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(16);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
			cr.delete(DeviceStorageManager.getExternalVideosUri(), where, null);
	    }		
		if ((mContainsMediaTypes & 0xe) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(14);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Images.CONTENT_URI, where, null);
	    }		
		if ((mContainsMediaTypes & 0xe0) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(224);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Video.CONTENT_URI, where, null);
	    }
	}
	
	/**
	 * Mirrors deleteLocalContent but uses the phone stores for plain media; the DRM stores are the
	 * same.
	 */
	private void deletePhoneStorage() {
		ContentResolver cr = mContext.getContentResolver();
		String where;
		
		if ((mContainsMediaTypes & 1) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(1);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
			cr.delete(DeviceStorageManager.getPhonePhotosUri(), where, null);
	    }
		if ((mContainsMediaTypes & 0x10) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(16);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
			cr.delete(DeviceStorageManager.getPhoneVideosUri(), where, null);
	    }		
		if ((mContainsMediaTypes & 0xe) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(14);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Images.CONTENT_URI, where, null);
	    }		
		if ((mContainsMediaTypes & 0xe0) != 0) {
			where = AlbumObjectManager.getSupportedMediaFormatWhereClause(224);
			where = "( " + where + " ) AND ( bucket_id  = " + mBucketId+")";
	        if(where != null && where.length() > 0){
	              where += "AND (existence= '" + "exist" +"')";
	        }else{
	              where = "(existence= '" + "exist" +"')";
	        }
			cr.delete(DrmStore.Video.CONTENT_URI, where, null);
	    }
	}	
	
	/**
	 * True only with two or more items; a count of 1 gives false.
	 */
	public boolean hasSlideShow() {
		return mPhotoCnt > 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in exactly the order writeToParcel writes: five strings, one long, then six ints.
	 * mContext, mBitmap and mFirstItemMimeType are not carried.
	 */
	public void readFromParcel(Parcel in) {
		mBucketId = in.readString();
		mType = in.readString();
		mName = in.readString();
		mFirstItemPath = in.readString();
		mPhotoCntStr = in.readString();
		mFirstItemTime = in.readLong();
		mIncludeMediaTypes = in.readInt();
		mContainsMediaTypes = in.readInt();
		replaceCnt = in.readInt();
		mPhotoCnt = in.readInt();
		mFirstItemType = in.readInt();
		mNameStrWidth = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order defines the Parcel layout; change it only together with readFromParcel.
		dest.writeString(mBucketId);
		dest.writeString(mType);
		dest.writeString(mName);
		dest.writeString(mFirstItemPath);
		dest.writeString(mPhotoCntStr);
		dest.writeLong(mFirstItemTime);
		dest.writeInt(mIncludeMediaTypes);
		dest.writeInt(mContainsMediaTypes);
		dest.writeInt(replaceCnt);
		dest.writeInt(mPhotoCnt);
		dest.writeInt(mFirstItemType);
		dest.writeInt(mNameStrWidth);
	}
    /**
     * The Parcelable contract needs this field; it rebuilds objects through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AlbumCollection> CREATOR = new Parcelable.Creator<AlbumCollection> () {
    	public AlbumCollection createFromParcel(Parcel in) {
        return new AlbumCollection(in);
    }

    public AlbumCollection[] newArray(int size) {
        return new AlbumCollection[size];
    }

	};
		
}
