/*
 * Parcelable cover image record that keeps an ID, data path, media type, MIME type and type code
 * in its own fields, passing -1 and null values to the CoverImage constructor.
 * toVideoHighlightCoverImage fills these fields through the setters. The Parcel constructor and
 * writeToParcel handle the five fields in the same order.
 */
package com.htc.videohighlight.mediacollection;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.mediacollection.interfaces.CoverImage;

import java.util.logging.Logger;

public class VideoHighlightCoverImage extends CoverImage {
    protected final static Logger LOG = Logger.getLogger(VideoHighlightCoverImage.class.getName());

    private long mID;
    private String mDataPath;
    private int mMediaType;
    private String mMimeType;
    private int mHtcType;

    /**
     * -1 marks an unset number and null an unset string until the setters run.
     */
    public VideoHighlightCoverImage() {
        super(-1, -1, -1, -1, -1, -1, -1, null, null);
        mID = -1;
        mDataPath = null;
        mMediaType = -1;
        mMimeType = null;
        mHtcType = -1;
    }

    protected VideoHighlightCoverImage (Parcel in) {
        super(-1, -1, -1, -1, -1, -1, -1, null, null);
        // Reads in the order writeToParcel writes: ID, path, media type, MIME type, then type
        // code.
        mID = in.readLong();
        mDataPath = in.readString();
        mMediaType = in.readInt();
        mMimeType = in.readString();
        mHtcType = in.readInt();
    }

    public void setId(long l) {
        mID = l;
    }

    public long getId() {
        return mID;
    }

    public void setDataPath(String s) {
        mDataPath = s;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public void setMediaType(int i) {
        mMediaType = i;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMimeType(String s) {
        mMimeType = s;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setHtcType(int i) {
        mHtcType = i;
    }

    public int getHtcType() {
        return mHtcType;
    }

    /**
     * readParcelable in VideoHighlightCollection rebuilds a nested cover through this CREATOR.
     */
    public static final Parcelable.Creator<VideoHighlightCoverImage> CREATOR = new Parcelable.Creator<VideoHighlightCoverImage>() {
        @Override
        public VideoHighlightCoverImage createFromParcel(Parcel in) {
            return new VideoHighlightCoverImage(in);
        }

        @Override
        public VideoHighlightCoverImage[] newArray(int size) {
            return new VideoHighlightCoverImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor, or every later
        // field reads back shifted.
        dest.writeLong(mID);
        dest.writeString(mDataPath);
        dest.writeInt(mMediaType);
        dest.writeString(mMimeType);
        dest.writeInt(mHtcType);
    }
}
