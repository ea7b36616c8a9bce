// Stand-in for the HTC media manager client library's Collection (com.htc.lib1.mediamanager): a group of media handed out by the app's MMService.
package com.htc.lib1.mediamanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Collection implements Parcelable, Comparable<Collection> {
    protected String mCollectionType;
    protected String mId;
    protected String mName;
    protected String mNameLocale;
    protected String mDateName;
    protected int mSourceType;
    protected int mLevel;
    protected int mMediaType;
    protected int mContainsMediaType;
    protected long mTime;
    protected long mTimeStart;
    protected long mTimeEnd;
    protected float mLatitude;
    protected float mLongitude;
    protected int mImageCount;
    protected int mVideoCount;
    protected int mDrmImageCount;
    protected int mDrmVideoCount;
    protected int mOnlineImageCount;
    protected int mOnlineVideoCount;
    protected CoverImage mCoverImage;
    protected MediaObject mCoverMedia;
    protected ArrayList<MediaObject> mCoverMediaList;
    protected ArrayList<Collection> mSubCollectionList;
    protected Bundle mExtras;
    protected boolean mVisibility = true;

    public Collection(String collectionType, String id, String name) {
        mCollectionType = collectionType;
        mId = id;
        mName = name;
    }

    /** A plain copy of another collection (its sub-collections are not copied). */
    public Collection(Collection c) {
        mCollectionType = c.mCollectionType;
        mId = c.mId;
        mName = c.mName;
        mNameLocale = c.mNameLocale;
        mDateName = c.mDateName;
        mSourceType = c.mSourceType;
        mLevel = c.mLevel;
        mMediaType = c.mMediaType;
        mContainsMediaType = c.mContainsMediaType;
        mTime = c.mTime;
        mTimeStart = c.mTimeStart;
        mTimeEnd = c.mTimeEnd;
        mLatitude = c.mLatitude;
        mLongitude = c.mLongitude;
        mImageCount = c.mImageCount;
        mVideoCount = c.mVideoCount;
        mDrmImageCount = c.mDrmImageCount;
        mDrmVideoCount = c.mDrmVideoCount;
        mOnlineImageCount = c.mOnlineImageCount;
        mOnlineVideoCount = c.mOnlineVideoCount;
        mCoverImage = c.mCoverImage;
        mCoverMedia = c.mCoverMedia;
        mCoverMediaList = c.mCoverMediaList == null ? null : new ArrayList<MediaObject>(c.mCoverMediaList);
        mExtras = c.mExtras;
        mVisibility = c.mVisibility;
    }

    protected Collection(Parcel in) {
        mCollectionType = in.readString();
        mId = in.readString();
        mName = in.readString();
        mNameLocale = in.readString();
        mDateName = in.readString();
        mSourceType = in.readInt();
        mLevel = in.readInt();
        mMediaType = in.readInt();
        mContainsMediaType = in.readInt();
        mTime = in.readLong();
        mTimeStart = in.readLong();
        mTimeEnd = in.readLong();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mImageCount = in.readInt();
        mVideoCount = in.readInt();
        mDrmImageCount = in.readInt();
        mDrmVideoCount = in.readInt();
        mOnlineImageCount = in.readInt();
        mOnlineVideoCount = in.readInt();
        ClassLoader loader = Collection.class.getClassLoader();
        mCoverImage = in.readParcelable(loader);
        mCoverMedia = in.readParcelable(loader);
        mCoverMediaList = in.createTypedArrayList(MediaObject.CREATOR);
        mSubCollectionList = in.createTypedArrayList(CREATOR);
        mExtras = in.readBundle(loader);
        mVisibility = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCollectionType);
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mNameLocale);
        out.writeString(mDateName);
        out.writeInt(mSourceType);
        out.writeInt(mLevel);
        out.writeInt(mMediaType);
        out.writeInt(mContainsMediaType);
        out.writeLong(mTime);
        out.writeLong(mTimeStart);
        out.writeLong(mTimeEnd);
        out.writeFloat(mLatitude);
        out.writeFloat(mLongitude);
        out.writeInt(mImageCount);
        out.writeInt(mVideoCount);
        out.writeInt(mDrmImageCount);
        out.writeInt(mDrmVideoCount);
        out.writeInt(mOnlineImageCount);
        out.writeInt(mOnlineVideoCount);
        out.writeParcelable(mCoverImage, flags);
        out.writeParcelable(mCoverMedia, flags);
        out.writeTypedList(mCoverMediaList);
        out.writeTypedList(mSubCollectionList);
        out.writeBundle(mExtras);
        out.writeInt(mVisibility ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    public String getCollectionType() { return mCollectionType; }
    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getNameLocale() { return mNameLocale; }
    public void setNameLocale(String nameLocale) { mNameLocale = nameLocale; }
    public String getDateName() { return mDateName; }
    public void setDateName(String dateName) { mDateName = dateName; }
    public int getSourceType() { return mSourceType; }
    public void setSourceType(int sourceType) { mSourceType = sourceType; }
    public int getLevel() { return mLevel; }
    public void setLevel(int level) { mLevel = level; }
    public int getMediaType() { return mMediaType; }
    public void setMediaType(int mediaType) { mMediaType = mediaType; }
    public int getContainsMediaType() { return mContainsMediaType; }
    public void setContainsMediaType(int type) { mContainsMediaType = type; }
    public long getTime() { return mTime; }
    public void setTime(long time) { mTime = time; }
    public long getTimeStart() { return mTimeStart; }
    public long getTimeEnd() { return mTimeEnd; }
    public float getLatitude() { return mLatitude; }
    public void setLatitude(float latitude) { mLatitude = latitude; }
    public float getLongitude() { return mLongitude; }
    public void setLongitude(float longitude) { mLongitude = longitude; }
    public int getImageCount() { return mImageCount; }
    public void setImageCount(int count) { mImageCount = count; }
    public int getVideoCount() { return mVideoCount; }
    public void setVideoCount(int count) { mVideoCount = count; }
    public int getDrmImageCount() { return mDrmImageCount; }
    public void setDrmImageCount(int count) { mDrmImageCount = count; }
    public int getDrmVideoCount() { return mDrmVideoCount; }
    public void setDrmVideoCount(int count) { mDrmVideoCount = count; }
    public int getOnlineImageCount() { return mOnlineImageCount; }
    public void setOnlineImageCount(int count) { mOnlineImageCount = count; }
    public int getOnlineVideoCount() { return mOnlineVideoCount; }
    public void setOnlineVideoCount(int count) { mOnlineVideoCount = count; }

    public int getTotalCount() {
        return mImageCount + mVideoCount + mDrmImageCount + mDrmVideoCount + mOnlineImageCount + mOnlineVideoCount;
    }

    /**
     * Counts one item by its media type bits (1 image, 14 DRM image, 16 video, 224 DRM video,
     * 256 online image, 512 online video); a plain image or video of a service other than the
     * local one (service type 1) counts as online.
     */
    public void addCount(int mediaType, int serviceType) {
        boolean local = serviceType == 1;
        switch (mediaType) {
            case 1:
                if (local) mImageCount++; else mOnlineImageCount++;
                break;
            case 14:
                mDrmImageCount++;
                break;
            case 16:
                if (local) mVideoCount++; else mOnlineVideoCount++;
                break;
            case 224:
                mDrmVideoCount++;
                break;
            case 256:
                mOnlineImageCount++;
                break;
            case 512:
                mOnlineVideoCount++;
                break;
            default:
                break;
        }
    }

    public CoverImage getCover() { return mCoverImage; }
    public void setCover(CoverImage cover) { mCoverImage = cover; }
    public MediaObject getCoverMedia() { return mCoverMedia; }
    public void setCoverMedia(MediaObject media) { mCoverMedia = media; }

    /** The cover media list; the bundle (options) is not read here. */
    public ArrayList<MediaObject> getCoverMediaList(Bundle options) { return mCoverMediaList; }
    public void setCoverMediaList(ArrayList<MediaObject> list) { mCoverMediaList = list; }
    public ArrayList<MediaObject> getCoverList(Bundle options) { return mCoverMediaList; }

    /** Newest first, as COMPARATOR_BY_TIME_DESC. */
    @Override
    public int compareTo(Collection another) {
        return COMPARATOR_BY_TIME_DESC.compare(this, another);
    }

    @SuppressWarnings("unchecked")
    public <T extends Collection> ArrayList<T> getSubCollectionList() { return (ArrayList<T>) mSubCollectionList; }

    public Bundle getBundleExtra() { return mExtras; }
    public void setBundleExtra(Bundle extras) { mExtras = extras; }

    public boolean getVisibility() { return mVisibility; }
    public void setVisibility(boolean visible) { mVisibility = visible; }

    /** The key of the collection's place: its position rounded to about 100 m. */
    public String getLocationKey() {
        return String.format(java.util.Locale.US, "%.3f,%.3f", mLatitude, mLongitude);
    }

    /** Newest first (by time, then by id). */
    public static final java.util.Comparator<Collection> COMPARATOR_BY_TIME_DESC = new java.util.Comparator<Collection>() {
        public int compare(Collection a, Collection b) {
            int c = Long.compare(b.getTime(), a.getTime());
            if (c != 0) {
                return c;
            }
            return String.valueOf(b.getId()).compareTo(String.valueOf(a.getId()));
        }
    };
}
