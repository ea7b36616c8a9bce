package com.htc.opensense2.album.util;

import android.content.Context;
import android.net.Uri;

import com.htc.album.drm.DrmManagerHelper;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.Locale;

/**
 * The gallery's media kinds beyond the plain item.
 */
public class ImageManager {

    /** The items a screen pages through. */
    public interface IImageList {
        int getCount();

        GalleryMedia getMediaAt(int index);
    }

    /** A list of the one item a screen was opened on by its uri. */
    public static class SingleImageList implements IImageList {
        private final UriImage mImage;

        public SingleImageList(Uri uri, String mimeType) {
            mImage = new UriImage(uri, mimeType);
        }

        public int getCount() {
            return 1;
        }

        public GalleryMedia getMediaAt(int index) {
            return index == 0 ? mImage : null;
        }

        /** An item known by its uri alone: it has no file path. */
        public static class UriImage extends GalleryMedia {
            private final Uri mUri;
            private final String mMimeType;

            public UriImage(Uri uri, String mimeType) {
                mUri = uri;
                mMimeType = mimeType;
            }

            @Override
            public Uri getUri() {
                return mUri;
            }

            @Override
            public String getMimeType() {
                return mMimeType;
            }
        }
    }

    /**
     * A DRM protected item (OMA DRM v1): its delivery type from the file (.dcf separate
     * delivery 3; .dm combined delivery 2 when it carries constraints, else forward lock 1).
     */
    public static class DrmMedia extends GalleryMedia {
        private final Context mContext;
        private int mDrmType = 0;

        public DrmMedia(Context context, MediaObject media) {
            super(media);
            mContext = context == null ? null : context.getApplicationContext();
        }

        /** Forgets the checked DRM state: it is read from the file again on next use. */
        public void setDrmStateToNonCheck() {
            mDrmType = 0;
        }

        public int getDrmType() {
            if (mDrmType == 0) {
                String path = getDataPath() == null ? "" : getDataPath().toLowerCase(Locale.ROOT);
                if (path.endsWith(".dcf")) {
                    mDrmType = 3;
                } else if (mContext != null) {
                    DrmManagerHelper helper = new DrmManagerHelper(mContext, getDataPath());
                    boolean constrained = helper.getConstraints(isVideo() ? 1 : 7) != null;
                    helper.release();
                    mDrmType = constrained ? 2 : 1;
                } else {
                    mDrmType = 1;
                }
                setContentType(mDrmType);
            }
            return mDrmType;
        }
    }
}
