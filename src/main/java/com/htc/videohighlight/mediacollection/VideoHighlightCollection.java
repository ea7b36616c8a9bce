/*
 * Parcelable collection record that keeps its own fields and defines accessors over them, calling
 * the Collection constructor with three nulls. It carries an ID, names, a type, a file-query
 * Bundle, a cover, and longitude, latitude and time ranges, each stored as start, end and mean.
 * The Parcel constructor and writeToParcel read and write by position and must keep the same field
 * order. mCoverIds is not parcelled, so it is null in a copy rebuilt from a Parcel.
 */
package com.htc.videohighlight.mediacollection;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.mediacollection.interfaces.Collection;

import java.util.logging.Logger;

public class VideoHighlightCollection extends Collection {
    protected final static Logger LOG = Logger.getLogger(VideoHighlightCollection.class.getName());
    
    private String mEventId;
    private String mEventName;
    private String mEventDate;
    private String mCollectionType;
    private Bundle mWhereParams;
    private int[] mCoverIds;
    private VideoHighlightCoverImage mCover;
    private float mLongitude;
    private float mLongitudeStart;
    private float mLongitudeEnd;
    private float mLatitude;
    private float mLatitudeStart;
    private float mLatitudeEnd;
    private long mTime;
    private long mTimeStart;
    private long mTimeEnd;

    public VideoHighlightCollection () {
        super(null, null, null);
        mEventId = null;
        mEventName = null;
        mEventDate = null;
        mCoverIds = null;
        mCollectionType = null;
        // Starts as an empty Bundle so setWhereParams can put keys into it before any query has
        // been set.
        mWhereParams = new Bundle();
        mCover = null;
        // 255 marks a coordinate that is not set
        mLongitude      = 255.0F;
        mLongitudeStart = 255.0F;
        mLongitudeEnd   = 255.0F;
        mLatitude       = 255.0F;
        mLatitudeStart  = 255.0F;
        mLatitudeEnd    = 255.0F;
        // Times default to 0, unlike the coordinates above.
        mTime           = 0L;
        mTimeStart      = 0L;
        mTimeEnd        = 0L;
    }
    
    /**
     * Reads fields in the exact order writeToParcel writes them; mCoverIds is absent from the
     * parcel and stays null.
     */
    protected VideoHighlightCollection(Parcel in) {
        super(null, null, null);
        mEventId = in.readString();
        mEventName = in.readString();
        mEventDate = in.readString();
        mCollectionType= in.readString();
        mWhereParams = in.readBundle();
        // The cover's class loader lets readParcelable find its CREATOR, and a cover written as
        // null reads back as null.
        mCover = in.readParcelable(VideoHighlightCoverImage.class.getClassLoader());
        mLongitude      = in.readFloat();
        mLongitudeStart = in.readFloat();
        mLongitudeEnd   = in.readFloat();
        mLatitude       = in.readFloat();
        mLatitudeStart  = in.readFloat();
        mLatitudeEnd    = in.readFloat();
        mTime           = in.readLong();
        mTimeStart      = in.readLong();
        mTimeEnd        = in.readLong();
    }

    public void setId(String id) {
        mEventId = id;
    }

    public String getId() {
        return mEventId;
    }

    public void setName(String name) {
        mEventName = name;
    }

    public String getName() {
        return mEventName;
    }

    public void setDateName(String data) {
        mEventDate = data;
    }

    public String getDateName() {
        return mEventDate;
    }

    public void setCollectionType(String type){mCollectionType = type; }

    public String getCollectionType(){ return mCollectionType; }

    /**
     * Each call overwrites both keys; a null args array is stored as null, as in the test
     * collection.
     */
    public void setWhereParams(String where, String[] args) {
        mWhereParams.putString("key_files_where", where);
        mWhereParams.putStringArray("key_files_args", args);
    }

    /**
     * All three parameters are ignored and the stored Bundle itself is returned, so a caller that
     * edits it edits this collection.
     */
    public Bundle getWhereParams(Context context, int collectionType, Bundle opts) {
        return mWhereParams;
    }

    public void setCoverId(int[] ids) {
        mCoverIds = ids;
    }

    public void setCover(VideoHighlightCoverImage cover) {
        mCover = cover;
    }

    public VideoHighlightCoverImage getCover() {
        return mCover;
    }

    /**
     * Parameters come as start, end, mean, while the mean is assigned first; callers must pass the
     * mean last.
     */
    public void setLongitudes(float start, float end, float mean) {
        mLongitude      = mean;
        mLongitudeStart = start;
        mLongitudeEnd   = end;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public float getLongitudeStart() {
        return mLongitudeStart;
    }

    public float getLongitudeEnd() {
        return mLongitudeEnd;
    }

    public void setLatitudes(float start, float end, float mean) {
        mLatitude       = mean;
        mLatitudeStart  = start;
        mLatitudeEnd    = end;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLatitudeStart() {
        return mLatitudeStart;
    }

    public float getLatitudeEnd() {
        return mLatitudeEnd;
    }

    /**
     * Same argument order as the coordinate setters: start, end, mean.
     */
    public void setTimes(long start, long end, long mean) {
        mTime      = mean;
        mTimeStart = start;
        mTimeEnd   = end;
    }

    public long getTime() {
        return mTime;
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public long getTimeEnd() {
        return mTimeEnd;
    }

    /**
     * Parcel readers and Intent extras rebuild instances through this CREATOR, which uses the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<VideoHighlightCollection> CREATOR = new Parcelable.Creator<VideoHighlightCollection>() {
        @Override
        public VideoHighlightCollection createFromParcel(Parcel in) {
            return new VideoHighlightCollection(in);
        }

        @Override
        public VideoHighlightCollection[] newArray(int size) {
            return new VideoHighlightCollection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout; a new field must go in at the same position in the
        // Parcel constructor.
        dest.writeString(mEventId);
        dest.writeString(mEventName);
        dest.writeString(mEventDate);
        dest.writeString(mCollectionType);
        dest.writeBundle(mWhereParams);
        dest.writeParcelable(mCover, flags);
        dest.writeFloat(mLongitude);
        dest.writeFloat(mLongitudeStart);
        dest.writeFloat(mLongitudeEnd);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLatitudeStart);
        dest.writeFloat(mLatitudeEnd);
        dest.writeLong(mTime);
        dest.writeLong(mTimeStart);
        dest.writeLong(mTimeEnd);
    }
}
