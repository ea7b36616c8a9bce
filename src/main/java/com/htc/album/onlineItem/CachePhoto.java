/*
 * Holds one online photo's id, URLs, times, title, description and comment count. It is built from
 * a social network Photo, from explicit values, or as an error placeholder. The Photo constructor
 * copies each value in its own try block, so one failing getter leaves only that field at its
 * default. The object also carries download bookkeeping, namely local paths and a failure counter.
 * It can be parceled or serialized, and its time strings are formatted once on demand.
 */
package com.htc.album.onlineItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.SocialNetworkManager.comments.util.HelperUtil;
import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.onlineAlbum.OnlineItem;
import com.htc.socialnetwork.Photo;

import java.io.Serializable;

public class CachePhoto extends OnlineItem implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;
    public static final Parcelable.Creator<CachePhoto> CREATOR = new Parcelable.Creator<CachePhoto>() {
        @Override
        public CachePhoto createFromParcel(Parcel in) {
            return new CachePhoto(in);
        }

        @Override
        public CachePhoto[] newArray(int size) {
            return new CachePhoto[size];
        }
    };

    private String LOG_TAG = CachePhoto.class.toString();

    private String mId = null;
    private String mCoverDLPath = null;
    private String mActualDLPath = null;
    private int mPhotoInd = 0;

    private String mLink = null;
    private String mThumbUrl = null;
    private String mUrl = null;
    private long mLastUpdateTime = 0;
    private long mTime = 0;
    /**
     * Incremented by DLFail and cleared by resetDLFailCount. It is not parceled, so a parceled
     * copy starts again at 0.
     */
    private byte mDLFailCount = 0;

    private int mErrorCode = 0;

    public static final int MAX_DL_FAIL_COUNT = 2;

    /**
     * Error placeholder with an empty id; title, description and URLs stay null.
     */
    public CachePhoto(int errorCode) {
        mId = "";
        mErrorCode = errorCode;
    }

    /**
     * Title and description start as empty strings here, while the error constructor leaves them
     * null.
     */
    public CachePhoto(int ind, String pid, String url, String thumbUrl, String link, long ctime, long utime) {

        mId = pid;
        mPhotoInd = ind;
        mLastUpdateTime = utime;

        mThumbUrl = thumbUrl;
        mUrl = url;
        mLink = link;

        mszTitle = "";
        mszDescription = "";
    }

    private CachePhoto(Parcel in) {
        readFromParcel(in);
    }

    /**
     * If one getter throws, for example getThumbUrl returning null and toString then failing, only
     * that field keeps its default and the rest are still copied.
     */
    public CachePhoto(Photo photo, int idx) {
        mId = photo.getPid();
        mPhotoInd = idx;
        try {
            mLastUpdateTime = photo.getLastUpdateTime();
        } catch (Exception ex) {
        }

        try {
            mThumbUrl = photo.getThumbUrl().toString();
        } catch (Exception ex) {
        }
        try {
            mUrl = photo.getUrl().toString();
        } catch (Exception ex) {
        }
        try {
            mLink = photo.getLink().toString();
        } catch (Exception ex) {
        }
        try {
            mTime = photo.getTime();
        } catch (Exception ex) {
        }

        try {
            // If removeMetaCharacters throws, mszTitle keeps the raw title assigned on the line
            // before.
            mszTitle = photo.getTitle();
            mszTitle = HelperUtil.removeMetaCharacters(mszTitle);
        } catch (Exception ex) {
        }
        try {
            mszDescription = photo.getDescription();
            mszDescription = HelperUtil.removeMetaCharacters(mszDescription);
        } catch (Exception ex) {
        }
    }

    public String getActualDLPath() {
        return mActualDLPath;
    }

    public void setActualDLPath(String path) {
        mActualDLPath = path;
    }

    public int getPhotoInd() {
        return mPhotoInd;
    }

    public String getId() {
        return mId;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getTime() {
        return mTime;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public Photo getPhoto() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror writeToParcel's order: the ten core fields, then title, description, comment
     * count and the detailed flag. mDLFailCount and the cached time strings are not carried.
     */
    public void readFromParcel(Parcel src) {

        mActualDLPath = src.readString();
        mCoverDLPath = src.readString();
        mId = src.readString();
        mLastUpdateTime = src.readLong();
        mLink = src.readString();
        mPhotoInd = src.readInt();
        mThumbUrl = src.readString();
        mTime = src.readLong();
        mUrl = src.readString();
        mErrorCode = src.readInt();

        mszTitle = src.readString();
        mszDescription = src.readString();
        mCommentCount = src.readInt();
        mbIsDetailed = src.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mActualDLPath);
        dest.writeString(mCoverDLPath);
        dest.writeString(mId);
        dest.writeLong(mLastUpdateTime);
        dest.writeString(mLink);
        dest.writeInt(mPhotoInd);
        dest.writeString(mThumbUrl);
        dest.writeLong(mTime);
        dest.writeString(mUrl);
        dest.writeInt(mErrorCode);

        dest.writeString(mszTitle);
        dest.writeString(mszDescription);
        dest.writeInt(mCommentCount);
        dest.writeInt(mbIsDetailed);
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getLink() {
        return mLink;
    }

    public byte getDLFailCount() {
        return mDLFailCount;
    }

    public void DLFail() {
        mDLFailCount++;
    }

    public void resetDLFailCount() {
        mDLFailCount = 0;
    }

    /**
     * These fields are declared after the constructors, but field initializers run before any
     * constructor body, so the title and description set by the constructors are not overwritten
     * with null.
     */
    private String mszTitle = null;
    private String mszDateTime = null;
    private String mszDateTimeLastUpdate = null;

    private String mszDescription = null;
    private int mCommentCount = 0;
    /**
     * Kept as 0 or 1 so it can be written with writeInt. isDetailed returns true only for 1, so
     * any other value read from a Parcel counts as false.
     */
    private int mbIsDetailed = 0;

    public void setTitle(String szText) {
        mszTitle = szText;
    }

    public void setDescription(String szText) {
        mszDescription = szText;
    }

    public String getTitle() {
        return mszTitle;
    }

    public String getDescription() {
        return mszDescription;
    }

    /**
     * Formats mTime once and caches the text; the no-argument getTime returns the raw value
     * instead.
     */
    public String getTime(Context context) {
        if (mszDateTime == null) {
            mszDateTime = OnlineAlbumHelper.ConvertToTimeString(context, this.mTime);
        }
        return mszDateTime;
    }

    /**
     * Same caching as getTime(Context), applied to the last-update time.
     */
    public String getTimeLastUpdate(Context context) {
        if (mszDateTimeLastUpdate == null) {
            mszDateTimeLastUpdate = OnlineAlbumHelper.ConvertToTimeString(context, this.mLastUpdateTime);
        }
        return mszDateTimeLastUpdate;
    }

    public void setCommentCount(int nCount) {
        mCommentCount = nCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setDetailed(boolean bIsDetailed) {
        if (true == bIsDetailed) {
            mbIsDetailed = 1;
        } else {
            mbIsDetailed = 0;
        }
    }

    public boolean isDetailed() {
        boolean bResult = false;
        if (1 == mbIsDetailed) {
            bResult = true;
        }
        return bResult;
    }

}
