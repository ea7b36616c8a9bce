/*
 * Holds one geotagged media item: its fixed coordinates and photo id, plus identifiers, size,
 * timestamps and display metadata that callers fill in through setters after construction.
 * isOnline reads the service-type mask, and getPhotoUniqueId uses it to pick either the document
 * id or the numeric photo id as the key. isNewerThan orders two items by photo time and breaks
 * ties by file path. getCoverMediaObject copies every stored value into a new MediaObject.
 * Latitude, longitude and photo id have no setters, so they keep the values given to the
 * constructor.
 */
package com.htc.mediamanager.retriever.location;

import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.Thumbnail;

import java.util.ArrayList;

public class GeoPhoto {
    private double mLatitude;
    private double mLongitude;
    private long mPhotoId;
    private String mId;
    private String mName;
    private String mLocale;
    private long mPhotoTime;
    private LocationGroup mBelongedGroup;
    private int mOrientation;
    private ArrayList<Thumbnail> mThumbnailList;
    private int mWidth;
    private int mHeight;
    private String mThumbnailPath;
    private String mTitle;
    private String mDisplayName;
    private long mDuration;
    private String mDocId;
    private long mDateUser;
    /**
     * The default of 1 has none of the bits that isOnline tests, so a new item counts as not
     * online until setServiceType changes it.
     */
    private int mServiceType = 1;
    private String mMimeType;
    private String mCountryCode;
    private int mFavorite;
    private long mDateTaken;
    private int mMediaType;
    private int mHtcType;
    private long mFileSize;
    private String mFilePath;
    private long mDateModified;
    private long mDateAdded;

    public GeoPhoto(double latitude, double longitude, long photoId) {
        mLatitude = latitude;
        mLongitude = longitude;
        mPhotoId = photoId;
    }

    public void setWidthAndHeight(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * set the thumbnail path for point.
     * 
     * @param thumbnailPath
     */
    public void setThumbnailPath(String thumbnailPath, ArrayList<Thumbnail> thumbnailList) {
        // The list reference is stored as given rather than copied; getCoverMediaObject passes it
        // on only when it is non-null.
        mThumbnailPath = thumbnailPath;
        mThumbnailList = thumbnailList;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setTitleAndDisplayName(String title, String displayName) {
        mTitle = title;
        mDisplayName = displayName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public int getServiceType() {
        return mServiceType;
    }

    /**
     * Masks with 0x1e, which keeps the bits valued 2, 4, 8 and 16 and ignores bit 1. For example,
     * type 1 gives 0 (not online), type 3 gives 2 (online), and type 32 gives 0.
     */
    public boolean isOnline() {
        return (getServiceType() & 0x1e) > 0;
    }

    public String getDocId() {
        return mDocId;
    }

    public void setDocId(String docKey) {
        mDocId = docKey;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public int getFavorite() {
        return mFavorite;
    }

    public void setFavorite(int favorite) {
        mFavorite = favorite;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public int getHtcType() {
        return mHtcType;
    }

    public void setHtcType(int htcType) {
        mHtcType = htcType;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCurrentLocale() {
        return mLocale;
    }

    public void setCurrentLocale(String currentLocale) {
        mLocale = currentLocale;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    public String getPhotoUniqueId() {
        // Online items are keyed by mDocId, which stays null until setDocId is called; other items
        // are keyed by the decimal photo id, so 42 becomes "42".
        return isOnline() ? mDocId : String.valueOf(getPhotoId());
    }

    @Override
    public String toString() {
        // Prints only mId, mName and mLocale; the labels call them the English city, the locale
        // city and the current locale.
        return "eng city:" + mId + ", " + "locale city:" + mName + ", " + "current locale:" + mLocale;
    }

    /**
     * The three comparisons cover every ordering of two longs, so the initial true is always
     * overwritten. On equal photo times the file paths are compared lexicographically: "/b.jpg"
     * against "/a.jpg" gives true, and identical paths give false. In that tie case both items
     * must have a file path set.
     */
    public boolean isNewerThan(GeoPhoto otherPoint) {
        boolean newer = true;
        if (getPhotoTime() > otherPoint.getPhotoTime()) {
            newer = true;
        } else if (getPhotoTime() < otherPoint.getPhotoTime()) {
            newer = false;
        } else if (getPhotoTime() == otherPoint.getPhotoTime()) {
            newer = mFilePath.compareTo(otherPoint.mFilePath) > 0;
        }

        return newer;
    }

    public void setBelongedGroup(LocationGroup group) {
        mBelongedGroup = group;
    }

    public LocationGroup getBelongedGroup() {
        return mBelongedGroup;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public MediaObject getCoverMediaObject() {
        // The arguments follow MediaObject's constructor order. Latitude and longitude are
        // narrowed from double to float, which keeps only about seven significant digits.
        MediaObject mo = new MediaObject(getPhotoId(), getFavorite(), getHtcType(), getMediaType(), getOrientation(), getPhotoTime(),
                getFileSize(), getFilePath(), getMimeType(), getServiceType(), getThumbnailPath(), getWidth(), getHeight(),
                (float) getLatitude(), (float) getLongitude(), getTitle(), getDisplayName(), getDuration(), getDocId(), mDateTaken,
                mDateModified, mDateAdded, mDateUser);
        // A null list, which means setThumbnailPath was never called or was given null, leaves the
        // MediaObject without thumbnail items.
        if (mThumbnailList != null) {
            mo.addThumbnailItems(mThumbnailList);
        }
        return mo;
    }

    public long getPhotoTime() {
        return mPhotoTime;
    }
    
    public void setPhotoTime(long photoTime) {
        mPhotoTime = photoTime;
    }
    
    public void setDateUser(long dateUser) {
        mDateUser = dateUser;
    }

    /**
     * These three dates, like mDateUser, are read in this class only by getCoverMediaObject.
     */
    public void setPhotoDbTime(long dateTaken, long dateModified, long dateAdded) {
        mDateTaken = dateTaken;
        mDateModified = dateModified;
        mDateAdded = dateAdded;
    }
}
