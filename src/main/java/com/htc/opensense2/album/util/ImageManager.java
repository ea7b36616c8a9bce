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

        /** The rights status (DrmManagerHelper.getDrmStatus: 0 valid, 1 invalid, 2 expired, -2 none), asked without a dialog. */
        public int getDrmStateWithoutDialog() {
            if (mContext == null) return -1;
            DrmManagerHelper helper = new DrmManagerHelper(mContext, getDataPath());
            int status = helper.getDrmStatus();
            helper.release();
            return status;
        }

        /** The frames of the item's GIF file (image descriptors); 1 when it is no GIF that can be read. */
        public int getFrameCount() {
            int frames = 0;
            try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(getDataPath()))) {
                byte[] head = new byte[13];
                if (in.read(head) != 13 || head[0] != 'G' || head[1] != 'I' || head[2] != 'F') return 1;
                if ((head[10] & 0x80) != 0) skipFully(in, 3L << ((head[10] & 7) + 1));
                for (int b = in.read(); b != -1 && b != 0x3B; b = in.read()) {
                    if (b == 0x2C) {
                        frames++;
                        byte[] desc = new byte[9];
                        if (in.read(desc) != 9) break;
                        if ((desc[8] & 0x80) != 0) skipFully(in, 3L << ((desc[8] & 7) + 1));
                        in.read();    // LZW minimum code size
                    } else if (b == 0x21) {
                        in.read();    // extension label
                    } else {
                        break;
                    }
                    for (int len = in.read(); len > 0; len = in.read()) skipFully(in, len);
                }
            } catch (java.io.IOException | RuntimeException e) {
                return 1;
            }
            return Math.max(1, frames);
        }

        private static void skipFully(java.io.InputStream in, long n) throws java.io.IOException {
            while (n > 0) {
                long s = in.skip(n);
                if (s <= 0) {
                    if (in.read() == -1) return;
                    s = 1;
                }
                n -= s;
            }
        }
    }

    /**
     * The items of a collection with their counts by kind (DRM, sharable images and videos);
     * binarySearch gives an item's index in the list, or -1 when it is no longer there.
     */
    public static class ImageListUber implements IImageList {
        private final java.util.List<GalleryMedia> mList;

        public ImageListUber(java.util.List<GalleryMedia> list) {
            mList = list == null ? new java.util.ArrayList<GalleryMedia>() : list;
        }

        public int getCount() {
            return mList.size();
        }

        public GalleryMedia getMediaAt(int index) {
            return index < 0 || index >= mList.size() ? null : mList.get(index);
        }

        public int binarySearch(GalleryMedia media) {
            if (media == null) return -1;
            for (int i = 0; i < mList.size(); i++) {
                GalleryMedia m = mList.get(i);
                if (m == media || (m.getUri() != null && m.getUri().equals(media.getUri()))) return i;
            }
            return -1;
        }

        public int getDrmContentCount() {
            int n = 0;
            for (GalleryMedia m : mList) if (m.isDrm()) n++;
            return n;
        }

        public int getNonDrmImageCount() {
            int n = 0;
            for (GalleryMedia m : mList) if (!m.isDrm() && !m.isVideo()) n++;
            return n;
        }

        public int getSharableImageCount() {
            int n = 0;
            for (GalleryMedia m : mList) if (m.isSharable() && !m.isVideo()) n++;
            return n;
        }

        public int getSharableVideoCount() {
            int n = 0;
            for (GalleryMedia m : mList) if (m.isSharable() && m.isVideo()) n++;
            return n;
        }
    }

    /** The video of a Zoe photo: the .mp4 file of the same name in its folder, or null when there is none. */
    public static String getZoeVideo(String photoPath) {
        if (photoPath == null) return null;
        int dot = photoPath.lastIndexOf('.');
        String video = (dot > photoPath.lastIndexOf('/') ? photoPath.substring(0, dot) : photoPath) + ".mp4";
        return new java.io.File(video).isFile() ? video : null;
    }
}
