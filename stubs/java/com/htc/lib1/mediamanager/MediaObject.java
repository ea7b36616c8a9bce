// Stand-in for the HTC media manager client library's MediaObject (com.htc.lib1.mediamanager): one local or cloud media item.
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class MediaObject implements Parcelable {
    /** The media types a MediaObject carries (bits of a media type mask). */
    public static final class MediaType {
        public static final int IMAGE = 1;
        public static final int VIDEO = 2;
    }

    protected long mId;
    protected int mFavorite;
    protected int mHtcType;
    protected int mMediaType;
    protected int mDegreeRotated;
    protected long mDateTime;
    protected long mFileSize;
    protected String mDataPath;
    protected String mMimeType;
    protected int mServiceType;
    protected String mThumbnailPath;
    protected int mWidth;
    protected int mHeight;
    protected float mLatitude;
    protected float mLongitude;
    protected String mTitle;
    protected String mDisplayName;
    protected long mDuration;
    protected String mDocId;
    protected long mDbDateTaken;
    protected long mDbDateModified;
    protected long mDbDateAdded;
    protected long mDbDateUser;
    protected boolean mIsDateFromLocalTime;
    protected float mShoeboxRank;
    protected ArrayList<Thumbnail> mThumbnailList;

    public MediaObject(long id, int favorite, int htcType, int mediaType, int degreeRotated, long dateTime, long fileSize,
            String dataPath, String mimeType, int serviceType, String thumbnailPath, int width, int height, float latitude,
            float longitude, String title, String displayName, long duration, String docId, long dbDateTaken,
            long dbDateModified, long dbDateAdded, long dbDateUser) {
        mId = id;
        mFavorite = favorite;
        mHtcType = htcType;
        mMediaType = mediaType;
        mDegreeRotated = degreeRotated;
        mDateTime = dateTime;
        mFileSize = fileSize;
        mDataPath = dataPath;
        mMimeType = mimeType;
        mServiceType = serviceType;
        mThumbnailPath = thumbnailPath;
        mWidth = width;
        mHeight = height;
        mLatitude = latitude;
        mLongitude = longitude;
        mTitle = title;
        mDisplayName = displayName;
        mDuration = duration;
        mDocId = docId;
        mDbDateTaken = dbDateTaken;
        mDbDateModified = dbDateModified;
        mDbDateAdded = dbDateAdded;
        mDbDateUser = dbDateUser;
    }

    public MediaObject(MediaObject mo) {
        this(mo.mId, mo.mFavorite, mo.mHtcType, mo.mMediaType, mo.mDegreeRotated, mo.mDateTime, mo.mFileSize,
                mo.mDataPath, mo.mMimeType, mo.mServiceType, mo.mThumbnailPath, mo.mWidth, mo.mHeight, mo.mLatitude,
                mo.mLongitude, mo.mTitle, mo.mDisplayName, mo.mDuration, mo.mDocId, mo.mDbDateTaken,
                mo.mDbDateModified, mo.mDbDateAdded, mo.mDbDateUser);
        mIsDateFromLocalTime = mo.mIsDateFromLocalTime;
        mShoeboxRank = mo.mShoeboxRank;
        if (mo.mThumbnailList != null) {
            mThumbnailList = new ArrayList<Thumbnail>(mo.mThumbnailList);
        }
    }

    public static final Comparator<MediaObject> COMPARATOR_BY_TIME_ASC = new Comparator<MediaObject>() {
        public int compare(MediaObject a, MediaObject b) {
            int c = Long.compare(a.getDateTime(), b.getDateTime());
            return c != 0 ? c : Long.compare(a.getId(), b.getId());
        }
    };

    public static final Comparator<MediaObject> COMPARATOR_BY_TIME_DESC = new Comparator<MediaObject>() {
        public int compare(MediaObject a, MediaObject b) {
            return COMPARATOR_BY_TIME_ASC.compare(b, a);
        }
    };

    public long getId() { return mId; }
    public int getFavorite() { return mFavorite; }
    public int getHtcType() { return mHtcType; }
    public int getMediaType() { return mMediaType; }
    public int getDegreeRotated() { return mDegreeRotated; }
    public void setDegreesRotated(int degrees) { mDegreeRotated = degrees; }
    public long getDateTime() { return mDateTime; }
    public long getFileSize() { return mFileSize; }
    public String getDataPath() { return mDataPath; }
    public String getMimeType() { return mMimeType; }
    public int getServiceType() { return mServiceType; }
    public String getThumbnailPath() { return mThumbnailPath; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public float getLatitude() { return mLatitude; }
    public float getLongitude() { return mLongitude; }
    public String getTitle() { return mTitle; }
    public String getDisplayName() { return mDisplayName; }
    public long getDuraction() { return mDuration; }
    public String getDocId() { return mDocId; }
    public long getDBDateTaken() { return mDbDateTaken; }
    public long getDBDateModify() { return mDbDateModified; }
    public long getDBDateAdded() { return mDbDateAdded; }
    public long getDBDateUser() { return mDbDateUser; }
    public float getShoeboxRank() { return mShoeboxRank; }
    public void setShoeboxRank(float rank) { mShoeboxRank = rank; }

    /** The item's date as shown: its date time in the device's time zone. */
    public Calendar getDisplayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDateTime);
        return calendar;
    }
    public boolean isDateFromLocalTime() { return mIsDateFromLocalTime; }

    /** A cloud item has a document id from the photo platform. */
    public boolean isCloud() { return mDocId != null && mDocId.length() > 0; }
    public boolean isVideo() { return mMimeType != null && mMimeType.startsWith("video/"); }

    public ArrayList<Thumbnail> getThumbnailList() { return mThumbnailList; }

    public void addThumbnailItems(List<Thumbnail> list) {
        if (mThumbnailList == null) {
            mThumbnailList = new ArrayList<Thumbnail>();
        }
        mThumbnailList.addAll(list);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeInt(mFavorite);
        out.writeInt(mHtcType);
        out.writeInt(mMediaType);
        out.writeInt(mDegreeRotated);
        out.writeLong(mDateTime);
        out.writeLong(mFileSize);
        out.writeString(mDataPath);
        out.writeString(mMimeType);
        out.writeInt(mServiceType);
        out.writeString(mThumbnailPath);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeFloat(mLatitude);
        out.writeFloat(mLongitude);
        out.writeString(mTitle);
        out.writeString(mDisplayName);
        out.writeLong(mDuration);
        out.writeString(mDocId);
        out.writeLong(mDbDateTaken);
        out.writeLong(mDbDateModified);
        out.writeLong(mDbDateAdded);
        out.writeLong(mDbDateUser);
        out.writeInt(mIsDateFromLocalTime ? 1 : 0);
        out.writeTypedList(mThumbnailList);
    }

    public static final Parcelable.Creator<MediaObject> CREATOR = new Parcelable.Creator<MediaObject>() {
        public MediaObject createFromParcel(Parcel in) {
            MediaObject mo = new MediaObject(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readLong(), in.readLong(), in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readString(), in.readString(),
                    in.readLong(), in.readString(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
            mo.mIsDateFromLocalTime = in.readInt() != 0;
            mo.mThumbnailList = in.createTypedArrayList(Thumbnail.CREATOR);
            return mo;
        }

        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
}
