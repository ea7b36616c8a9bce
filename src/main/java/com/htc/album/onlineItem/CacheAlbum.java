/*
 * Holds one online album's metadata copied from a social network Album, plus view-side state: the
 * loaded photo list, a cover download path and a measured name width. It can be parceled or
 * serialized. The error-code constructor builds a placeholder with an empty id. The count label
 * and the update-time text are derived strings that are built once and reused.
 */
package com.htc.album.onlineItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.onlineAlbum.OnlineItem;
import com.htc.socialnetwork.Album;

import java.io.Serializable;
import java.util.List;

public class CacheAlbum extends OnlineItem implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;
    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<CacheAlbum> CREATOR = new Parcelable.Creator<CacheAlbum>() {
        @Override
        public CacheAlbum createFromParcel(Parcel in) {
            return new CacheAlbum(in);
        }

        @Override
        public CacheAlbum[] newArray(int size) {
            return new CacheAlbum[size];
        }
    };
    private String mId;
    private String mCoverPhotoId;
    /**
     * Set by callers through setCoverDLPath; it is not written to the Parcel, so a parceled copy
     * has null here.
     */
    private String mCoverDLPath = null;
    private String mCoverUrl = null;

    private long mCreateTime;
    private int mCount;
    private long mUpdateTime;
    private int mVisibleType;
    private int mAlbumInd = 0;

    /**
     * Null until setPhotoObjects is called, and not parceled.
     */
    private List<CachePhoto> mPhotos = null;
    private int mNameMaxWidth = 0;
    /**
     * Label such as "(12)". It is first built from the album's photo amount and rebuilt from the
     * list size by setPhotoObjects, so it can differ from mCount once photos are loaded.
     */
    private String cntString = null;

    private String updateTimeStr = null;
    private String mName = null;

    private int mErrorCode = 0;

    /**
     * Error placeholder: only the id (empty) and error code are set, so getName, getCntString and
     * getCoverUrl return null.
     */
    public CacheAlbum(int errorCode) {
        mId = "";
        mErrorCode = errorCode;
    }

    private CacheAlbum(Parcel in) {
        readFromParcel(in);
    }

    public CacheAlbum(Album album, int albumInd) {

        mId = album.getId();
        mAlbumInd = albumInd;

        cntString = "(" + album.getPhotoAmount() + ")";
        mCoverPhotoId = album.getCoverPhoto();
        mCoverUrl = album.getCoverUrl();
        mCreateTime = album.getCreateTime();
        mName = album.getName();

        mCount = album.getPhotoAmount();
        mUpdateTime = album.getUpdateTime();
        mVisibleType = album.getVisibleType();
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    private long getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * Formats on the first call and caches the text; later calls return it even if a different
     * Context is passed.
     */
    public String getUpdateTimeStr(Context context) {
        if (updateTimeStr == null)
            updateTimeStr = OnlineAlbumHelper.ConvertToTimeString(context, getUpdateTime());
        return updateTimeStr;
    }

    public List<CachePhoto> getPhotoObjects() {
        return mPhotos;
    }

    /**
     * The list must not be null because its size is read at once. mCount is left as it was, so
     * getPhotoAmount still reports the album's original amount.
     */
    public void setPhotoObjects(List<CachePhoto> photoObjects) {
        mPhotos = photoObjects;
        cntString = "(" + mPhotos.size() + ")";
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public int getAlbumInd() {
        return mAlbumInd;
    }

    public String getCoverDLPath() {
        return mCoverDLPath;
    }

    public void setCoverDLPath(String path) {
        mCoverDLPath = path;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCoverPhotoId() {
        return mCoverPhotoId;
    }

    public int getPhotoAmount() {
        return mCount;
    }

    public void setNameMaxWidth(int width) {
        mNameMaxWidth = width;
    }

    public int getNameMaxWidth() {
        return mNameMaxWidth;
    }

    public String getCntString() {
        return cntString;
    }

    public void setAlbumInd(int ind) {
        mAlbumInd = ind;
    }

    /**
     * Field order must match writeToParcel exactly. mCoverDLPath, mPhotos, mNameMaxWidth and the
     * cached update-time text are not carried, so they come back as their defaults.
     */
    public void readFromParcel(Parcel src) {
        mId = src.readString();
        mAlbumInd = src.readInt();
        cntString = src.readString();
        mCoverPhotoId = src.readString();
        mCoverUrl = src.readString();
        mCreateTime = src.readLong();
        mName = src.readString();
        mCount = src.readInt();
        mUpdateTime = src.readLong();
        mVisibleType = src.readInt();
        mErrorCode = src.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(mId);
        dest.writeInt(mAlbumInd);
        dest.writeString(cntString);
        dest.writeString(mCoverPhotoId);
        dest.writeString(mCoverUrl);
        dest.writeLong(mCreateTime);
        dest.writeString(mName);
        dest.writeInt(mCount);
        dest.writeLong(mUpdateTime);
        dest.writeInt(mVisibleType);
        dest.writeInt(mErrorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the stored name width is reset; the photo list, cover path and cached strings are kept.
     */
    public void resetOnConfigurationChanged() {
        setNameMaxWidth(0);
    }

}
