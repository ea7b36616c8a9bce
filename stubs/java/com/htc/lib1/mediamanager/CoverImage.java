// Stand-in for the HTC media manager client library's CoverImage (com.htc.lib1.mediamanager): the item that stands for a collection.
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoverImage implements Parcelable {
    private long mId;
    private int mFavorite;
    private int mHtcType;
    private int mMediaType;
    private int mDegreeRotated;
    private long mDateTime;
    private long mFileSize;
    private String mDataPath;
    private String mMimeType;

    public CoverImage(long id, int favorite, int htcType, int mediaType, int degreeRotated, long dateTime,
            long fileSize, String dataPath, String mimeType) {
        update(id, favorite, htcType, mediaType, degreeRotated, dateTime, fileSize, dataPath, mimeType);
    }

    public CoverImage(MediaObject mo) {
        this(mo.getId(), mo.getFavorite(), mo.getHtcType(), mo.getMediaType(), mo.getDegreeRotated(), mo.getDateTime(),
                mo.getFileSize(), mo.getDataPath(), mo.getMimeType());
    }

    public void update(long id, int favorite, int htcType, int mediaType, int degreeRotated, long dateTime,
            long fileSize, String dataPath, String mimeType) {
        mId = id;
        mFavorite = favorite;
        mHtcType = htcType;
        mMediaType = mediaType;
        mDegreeRotated = degreeRotated;
        mDateTime = dateTime;
        mFileSize = fileSize;
        mDataPath = dataPath;
        mMimeType = mimeType;
    }

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public int getFavorite() { return mFavorite; }
    public int getHtcType() { return mHtcType; }
    public void setHtcType(int htcType) { mHtcType = htcType; }
    public int getMediaType() { return mMediaType; }
    public void setMediaType(int mediaType) { mMediaType = mediaType; }
    public int getDegreeRotated() { return mDegreeRotated; }
    public long getDateTime() { return mDateTime; }
    public long getFileSize() { return mFileSize; }
    public String getDataPath() { return mDataPath; }
    public void setDataPath(String dataPath) { mDataPath = dataPath; }
    public String getMimeType() { return mMimeType; }
    public void setMimeType(String mimeType) { mMimeType = mimeType; }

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
    }

    public static final Parcelable.Creator<CoverImage> CREATOR = new Parcelable.Creator<CoverImage>() {
        public CoverImage createFromParcel(Parcel in) {
            return new CoverImage(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readLong(),
                    in.readLong(), in.readString(), in.readString());
        }

        public CoverImage[] newArray(int size) {
            return new CoverImage[size];
        }
    };
}
