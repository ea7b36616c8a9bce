package com.htc.album.mapview.locationtab;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.mapview.util.Logger;
import com.htc.lib1.mediamanager.MediaObject;

/**
 * The information will be used by the image decoder to decode image.
 */
public class DecodePhotoInfo implements Parcelable {
    /** TAG */
    private final static String TAG = DecodePhotoInfo.class.getSimpleName();

    /** the media object */
    private MediaObject mMediaObject;

    /** the desired width */
    private int mDesiredWidth;

    /** the desired height */
    private int mDesiredHeight;

    /** The item position */
    private int mItemPosition;

    /** Need to request exif (for online photo) or not */
    private boolean mIsRequestExif = true;

    /** Is a list item or not */
    private boolean mIsListItem;

    /**
     * Instantiates a new DecodePhotoInfo.<br>
     * The constructor to be used by createFromParcel
     * 
     * @param in the in
     */
    private DecodePhotoInfo(Parcel in) {
        // Fields are read in the order writeToParcel writes them, so the two methods must change
        // together.
        readFromParcel(in);
    }

    /**
     * Copies every field, building a new MediaObject from the source's one.
     */
    public DecodePhotoInfo(DecodePhotoInfo decodePhotoInfo) {
        mMediaObject = new MediaObject(decodePhotoInfo.mMediaObject);
        mDesiredWidth = decodePhotoInfo.mDesiredWidth;
        mDesiredHeight = decodePhotoInfo.mDesiredHeight;
        mItemPosition = decodePhotoInfo.mItemPosition;
        mIsRequestExif = decodePhotoInfo.mIsRequestExif;
        mIsListItem = decodePhotoInfo.mIsListItem;
    }

    /**
     * Instantiates a new decode photo info.
     * 
     * @param mediaObject the media object
     * @param desireWidth the desired width
     * @param desireHeight the desired height
     * @param itemPosition the item position
     * @param isListItem Is a list item or not
     */
    public DecodePhotoInfo(MediaObject mediaObject, int desireWidth, int desireHeight, int itemPosition, boolean isListItem) {
        // mIsRequestExif keeps its default of true here; only requestExif or unparcelling changes
        // it.
        mMediaObject = mediaObject;
        mDesiredWidth = desireWidth;
        mDesiredHeight = desireHeight;
        mItemPosition = itemPosition;
        mIsListItem = isListItem;
    }

    /**
     * Read from parcel.
     * 
     * @param in the in
     */
    private void readFromParcel(Parcel in) {
        try {
            // The media object is read first because writeToParcel writes it first.
            mMediaObject = in.readParcelable(MediaObject.class.getClassLoader());
            mDesiredWidth = in.readInt();
            mDesiredHeight = in.readInt();
            mItemPosition = in.readInt();
            // Booleans travel as ints, 1 for true and anything else for false.
            mIsRequestExif = in.readInt() == 1;
            mIsListItem = in.readInt() == 1;
        } catch (Exception e) {
            // A failed read is only logged. Fields read before the failure keep their values and
            // the rest stay at defaults, so mMediaObject may still be null and the getters that
            // use it would then throw.
            Logger.logW(TAG, e.getMessage());
        }
    }

    /**
     * Gets the photo id.
     * 
     * @return the photo id
     */
    public long getPhotoId() {
        // Every photo getter reads through mMediaObject, so it must be set before any of them is
        // called.
        return mMediaObject.getId();
    }

    /**
     * Gets the photo unique id. <br>
     * If photo is online, it will be value of document id field. <br>
     * Otherwise, it will be the photo id.<br>
     * 
     * @return the photo unique id
     */
    public String getPhotoUniqueId() {
        // Online photos are keyed by document id and the rest by the numeric id turned into text,
        // for example "42".
        return isOnline() ? mMediaObject.getDocId() : String.valueOf(getPhotoId());
    }

    /**
     * Gets the photo file path.
     * 
     * @return the photo file path
     */
    public String getPhotoFilePath() {
        return mMediaObject.getDataPath();
    }

    /**
     * Gets the thumbnail file path.
     * 
     * @return the thumbnail file path
     */
    public String getThumbnailPath() {
        return mMediaObject.getThumbnailPath();
    }

    /**
     * Gets the orientation.
     * 
     * @return the orientation
     */
    public int getOrientation() {
        return mMediaObject.getDegreeRotated();
    }

    /**
     * Gets the desired width.
     * 
     * @return the desired width
     */
    public int getDesiredWidth() {
        return mDesiredWidth;
    }

    /**
     * Gets the desired height.
     * 
     * @return the desired height
     */
    public int getDesiredHeight() {
        return mDesiredHeight;
    }

    /**
     * Checks if it is panorama photo.
     * 
     * @return true, if it is panorama photo
     */
    public boolean isPanoramaPhoto() {
        // True when the htc type has the 8 bit set.
        return (getHtcType() & 8) != 0;
    }

    /**
     * Checks if it is burst cover.
     * 
     * @return true, if it is burst cover
     */
    public boolean isBurstCover() {
        // True when either the 0x10 or the 0x20 bit of the favorite value is set.
        return (getFavorite() & 0x30) != 0;
    }

    /**
     * Gets the favorite.
     * 
     * @return the favorite
     */
    private int getFavorite() {
        return mMediaObject.getFavorite();
    }

    /**
     * Gets the htc type.
     * 
     * @return the htc type
     */
    private int getHtcType() {
        return mMediaObject.getHtcType();
    }

    /**
     * Checks if it is ZOE cover.
     * 
     * @return true, if it is ZOE cover
     */
    public boolean isZoeCover() {
        // Either marker counts: the 1 bit of the htc type, or the 0x80 bit of the favorite value.
        return isZoeV2Cover() || isZoeV1Cover();
    }
    
    /**
     * Checks if it is ZOE v1 cover.
     * 
     * @return true, if it is ZOE cover
     */
    private boolean isZoeV1Cover() {
        return (getFavorite() & 0x80) != 0;
    }
    
    /**
     * Checks if it is ZOE v2 cover.
     * 
     * @return true, if it is ZOE cover
     */
    public boolean isZoeV2Cover() {
        return (getHtcType() & 1) != 0;
    }

    /**
     * Gets the item position.
     * 
     * @return the item position
     */
    public int getItemPosition() {
        return mItemPosition;
    }

    /**
     * Checks if it is need to get exif.
     * 
     * @return true, if it is need to get exif
     */
    public boolean isRequestExif() {
        return mIsRequestExif;
    }

    /**
     * Checks if it is from online.
     * 
     * @return true, if it is from online
     */
    public boolean isOnline() {
        // Mask 0x1e covers bits 1 to 4, so a service type of exactly 1 counts as local and 2, 4, 8
        // or 16 count as online.
        return (mMediaObject.getServiceType() & 0x1e) > 0;
    }

    /**
     * Request exif.
     * 
     * @param isRequestExif true, to request exif
     */
    public void requestExif(boolean isRequestExif) {
        mIsRequestExif = isRequestExif;
    }

    /**
     * Gets the photo memory cache key.
     * 
     * @return the photo memory cache key
     */
    public String getPhotoMemoryCacheKey() {
        // Builds keys such as "cloud_list_item_42" or "local_grid_item_42". Desired width and
        // height are not in the key, so every size of one photo in the same list or grid mode
        // shares an entry.
        StringBuilder keyBuilder = new StringBuilder();

        if (isOnline()) {
            keyBuilder.append("cloud");
        } else {
            keyBuilder.append("local");
        }

        keyBuilder.append("_");

        if (mIsListItem) {
            keyBuilder.append("list_item");
        } else {
            keyBuilder.append("grid_item");
        }

        keyBuilder.append("_");
        // The key always uses the numeric photo id, even for online photos, unlike
        // getPhotoUniqueId.
        keyBuilder.append(getPhotoId());

        return keyBuilder.toString();
    }

    /**
     * Construct photo file cache uri.
     * 
     * @return the uri
     */
    public Uri getPhotoFileCacheUri() {
        Uri fileCacheUri = ImageFileProvider.constructPhotoFileCacheUri(isOnline(), mIsListItem, getPhotoId());
        return fileCacheUri;
    }

    /**
     * Construct parent photo file cache folder uri
     * 
     * @return the uri
     */
    public Uri getPhotoFileCachePruneUri() {
        // Id 0 makes ImageFileProvider.delete treat the URI as a prune of the whole folder instead
        // of deleting one file.
        Uri fileCacheUri = ImageFileProvider.constructPhotoFileCacheUri(isOnline(), mIsListItem, 0);
        return fileCacheUri;
    }

    /**
     * Gets the latitude
     * 
     * @return latitude
     */
    public double getLatitude() {
        return mMediaObject.getLatitude();
    }

    /**
     * Gets the longitude
     * 
     * @return longitude
     */
    public double getLongitude() {
        return mMediaObject.getLongitude();
    }

    /**
     * Gets the file size
     * 
     * @return file size
     */
    public long getPhotoFileSize() {
        return mMediaObject.getFileSize();
    }

    /**
     * Convert media object.
     * 
     * @param mediaObject the media object
     * @param desiredWidth the desired width
     * @param desiredHeight the desired height
     * @param itemPosition the item position
     * @param isListItem is a list item or not
     * @return the decode photo info
     */
    public static DecodePhotoInfo convertMediaObject(MediaObject mediaObject, int desiredWidth, int desiredHeight, int itemPosition, boolean isListItem) {
        return new DecodePhotoInfo(mediaObject, desiredWidth, desiredHeight, itemPosition, isListItem);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same field order as readFromParcel.
        dest.writeParcelable(mMediaObject, flags);
        dest.writeInt(mDesiredWidth);
        dest.writeInt(mDesiredHeight);
        dest.writeInt(mItemPosition);
        dest.writeInt(mIsRequestExif ? 1 : 0);
        dest.writeInt(mIsListItem ? 1 : 0);
    }

    public static final Parcelable.Creator<DecodePhotoInfo> CREATOR = new Parcelable.Creator<DecodePhotoInfo>() {
        /*
         * (non-Javadoc)
         * 
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        public DecodePhotoInfo createFromParcel(Parcel in) {
            return new DecodePhotoInfo(in);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        public DecodePhotoInfo[] newArray(int size) {
            return new DecodePhotoInfo[size];
        }
    };
}
