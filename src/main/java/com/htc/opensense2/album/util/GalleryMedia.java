package com.htc.opensense2.album.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.mediamanager.MediaObject;

import java.io.File;
import java.util.Locale;

/**
 * One photo or video of the gallery: the media manager's MediaObject with the gallery's reading of
 * its flags. htc_type bits: 1 Zoe, 4 slow motion, 8 panorama plus, 0x40 3D macro, 0x100 dual lens,
 * 0x800 selfie, 0x8000 raw shot, 0x200000 semi video; favorite bits: 16 burst shot, 32 burst cover,
 * 128 Zoe (first generation), 4096 highlight.
 */
public class GalleryMedia implements Parcelable, com.htc.opensense2.album.sunny.IMediaDataGallery {
    protected MediaObject mMedia;
    private long mId;
    private String mDataPath;
    private long mSize;
    private boolean mHighlight;
    private boolean mCorrupted = false;
    private int mContentType = 0;
    private GalleryBitmapDrawable mBitmapDrawable = null;

    public GalleryMedia(MediaObject media) {
        mMedia = media;
        if (media != null) {
            mId = media.getId();
            mDataPath = media.getDataPath();
            mSize = media.getFileSize();
            mHighlight = (media.getFavorite() & 4096) != 0;
        }
    }

    /** An item known only by the values set on it (e.g. a file found in the media store). */
    public GalleryMedia() {
        this((MediaObject) null);
    }

    public GalleryMedia(GalleryMedia media) {
        this(media == null ? null : media.mMedia);
        if (media != null) update(media);
    }

    /** Takes over all the values of another item (null: no change). */
    public void update(GalleryMedia media) {
        if (media == null || media == this) return;
        mMedia = media.mMedia;
        mId = media.mId;
        mDataPath = media.mDataPath;
        mSize = media.mSize;
        mHighlight = media.mHighlight;
        mCorrupted = media.mCorrupted;
        mContentType = media.mContentType;
    }

    public MediaObject getData() { return mMedia; }
    public long Id() { return mId; }
    public void setId(long id) { mId = id; }
    public String getDataPath() { return mDataPath; }
    public String getDisplayImageFilePath() { return mDataPath; }
    public long getDateTaken() { return getSortBase(); }
    public long getDateModified() { return mDataPath == null ? 0 : new File(mDataPath).lastModified(); }
    public String getMediaMimeType() { return getMimeType(); }
    public void setDataPath(String path) { mDataPath = path; }
    public void setSize(long size) { mSize = size; }
    public long getSize() { return mSize; }
    public boolean isHighlight() { return mHighlight; }
    public void setHighlight(boolean highlight) { mHighlight = highlight; }

    private int htcType() { return mMedia == null ? 0 : mMedia.getHtcType(); }
    private int favorite() { return mMedia == null ? 0 : mMedia.getFavorite(); }
    public int getHTCType() { return htcType(); }
    public int getMediaType() { return mMedia == null ? 0 : mMedia.getMediaType(); }

    public String getMimeType() { return mMedia == null ? null : mMedia.getMimeType(); }
    public String getTitle() { return mMedia == null ? null : mMedia.getTitle(); }
    public String getDisplayName() {
        String name = mMedia == null ? null : mMedia.getDisplayName();
        if (name == null && mDataPath != null) name = new File(mDataPath).getName();
        return name;
    }
    public int getDegreesRotated() { return mMedia == null ? 0 : mMedia.getDegreeRotated(); }
    public void setDegreesRotated(int degrees) { if (mMedia != null) mMedia.setDegreesRotated(degrees); }
    public double getLatitude() { return mMedia == null ? 0 : mMedia.getLatitude(); }
    public double getLongitude() { return mMedia == null ? 0 : mMedia.getLongitude(); }
    public boolean hasLatLong() { return mMedia != null && (mMedia.getLatitude() != 0f || mMedia.getLongitude() != 0f); }

    /** The time the list is sorted by: the date taken. */
    public long getSortBase() { return mMedia == null ? 0 : mMedia.getDateTime(); }

    /** The media store's folder id of the item's folder. */
    public int getBucketId() {
        if (mDataPath == null) return 0;
        return com.htc.album.helper.FileOperationHelper.genBucketID(com.htc.album.helper.FileOperationHelper.getFileParent(mDataPath));
    }

    public boolean isVideo() {
        String mime = getMimeType();
        return mime != null ? mime.startsWith("video/") : getMediaType() == MediaObject.MediaType.VIDEO;
    }

    public boolean isGif() { return "image/gif".equalsIgnoreCase(getMimeType()); }
    public boolean isGifPlayable() { return isGif() && !isDrm() && !isCorrupted(); }

    public Uri getUri() {
        if (isCloud() || mId <= 0) {
            return mDataPath == null ? null : Uri.fromFile(new File(mDataPath));
        }
        Uri base = isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(base, mId);
    }

    public boolean isCloud() { return mMedia != null && mMedia.isCloud(); }

    /** A cloud item whose service sign-in has run out can not be loaded until signed in again. */
    public boolean isTokenExpired() { return false; }

    /** An OMA DRM file (.dcf, .dm) or DRM mime type. */
    public boolean isDrm() {
        String mime = getMimeType();
        if (mime != null && mime.startsWith("application/vnd.oma.drm")) return true;
        String p = mDataPath == null ? "" : mDataPath.toLowerCase(Locale.ROOT);
        return p.endsWith(".dcf") || p.endsWith(".dm");
    }

    /** DRM delivery type: 0 none, 1 forward lock, 2 combined, 3 separate delivery. */
    public int getContentType() { return mContentType; }
    public void setContentType(int type) { mContentType = type; }

    public boolean isCorrupted() { return mCorrupted; }
    public void setCorrupted(boolean corrupted) { mCorrupted = corrupted; }

    /** A forward-locked DRM item may not leave the device. */
    public boolean isSharable() { return !isDrm() || mContentType == 3; }

    /** Placeholder items (not in the store) have no id. */
    public boolean isFake() { return mId <= 0 && mMedia == null; }

    public boolean isZoe() { return (htcType() & 1) != 0 || (favorite() & 128) != 0; }
    public boolean isSlowMotion() { return (htcType() & 4) != 0; }
    public boolean isPanoramaPlus() { return (htcType() & 8) != 0; }
    public boolean is3DMacro() { return (htcType() & 0x40) != 0; }
    public boolean isDualLens() { return (htcType() & 0x100) != 0; }
    public boolean isSelfie() { return (htcType() & 0x800) != 0; }
    public boolean isRawShot() { return (htcType() & 0x8000) != 0; }
    /** Which file of a raw shot this is: 0 the original JPEG, 1 the enhanced JPEG ("_ENHANCED"), 2 the DNG. */
    public int getRawQuality() {
        String p = mDataPath == null ? "" : mDataPath;
        if (p.toLowerCase(Locale.ROOT).endsWith(".dng")) return 2;
        return p.contains("_ENHANCED") ? 1 : 0;
    }
    public boolean isSemiVideo(Context context) { return isVideo() && (htcType() & 0x200000) != 0; }
    public boolean isBurstPhoto() { return (favorite() & 16) != 0; }
    public boolean isContinuousPhotoCover() { return (favorite() & 48) == 48; }

    /** Number of items of the item's group (a burst shot's frames), 1 for a single item. */
    public int getGroupSize(Context context) { return 1; }

    public boolean supportDLNA() { return !isDrm() && !isCloud(); }
    public boolean supportVisualSearch(Context context) { return !isVideo() && !isDrm() && !isCloud(); }

    public void setGalleryBitmapDrawableState(GalleryBitmapDrawable drawable) { mBitmapDrawable = drawable; }
    public GalleryBitmapDrawable getGalleryBitmapDrawableState() { return mBitmapDrawable; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mMedia, flags);
        out.writeLong(mId);
        out.writeString(mDataPath);
        out.writeLong(mSize);
        out.writeInt(mHighlight ? 1 : 0);
        out.writeInt(mCorrupted ? 1 : 0);
        out.writeInt(mContentType);
    }

    public static final Parcelable.Creator<GalleryMedia> CREATOR = new Parcelable.Creator<GalleryMedia>() {
        public GalleryMedia createFromParcel(Parcel in) {
            GalleryMedia m = new GalleryMedia((MediaObject) in.readParcelable(MediaObject.class.getClassLoader()));
            m.mId = in.readLong();
            m.mDataPath = in.readString();
            m.mSize = in.readLong();
            m.mHighlight = in.readInt() != 0;
            m.mCorrupted = in.readInt() != 0;
            m.mContentType = in.readInt();
            return m;
        }

        public GalleryMedia[] newArray(int size) { return new GalleryMedia[size]; }
    };
}
