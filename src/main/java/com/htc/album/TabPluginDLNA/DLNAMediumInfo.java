package com.htc.album.TabPluginDLNA;

import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;

/**
 * A medium of a media server's directory as the DLNA service lists it: content id, name, type
 * ("2" a picture, "4" a video), URI to fetch it, and its index in the directory. Its thumbnail is
 * the local file the image was fetched to, once it is.
 */
public class DLNAMediumInfo implements IMediaData {
    public String mID;
    public String mName;
    public String mType;
    public String mUri;
    public long mIndexID;
    private String mThumbnailPath = null;
    private GalleryMedia mGalleryMedia = null;

    public DLNAMediumInfo(String id, String name, String type, String uri, long indexID) {
        mID = id;
        mName = name;
        mType = type;
        mUri = uri;
        mIndexID = indexID;
    }

    public String getDisplayName() {
        return mName;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String path) {
        mThumbnailPath = path;
        mGalleryMedia = null;
    }

    /** 1: the original image is here (fetched), 0: not yet. */
    public int getMediaQuality() {
        return mThumbnailPath != null ? 1 : 0;
    }

    /** The item for the thumbnail cache: the fetched image file. */
    public GalleryMedia getGalleryMedia() {
        if (mGalleryMedia == null) {
            mGalleryMedia = new GalleryMedia();
            mGalleryMedia.setId(mIndexID);
            mGalleryMedia.setDataPath(mThumbnailPath);
        }
        return mGalleryMedia;
    }

    @Override
    public String getDisplayImageFilePath() {
        return mThumbnailPath;
    }

    @Override
    public long getDateTaken() {
        return 0;
    }

    @Override
    public long getSize() {
        return 0;
    }
}
