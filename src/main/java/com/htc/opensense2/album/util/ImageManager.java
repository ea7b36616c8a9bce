package com.htc.opensense2.album.util;

import android.content.Context;

import com.htc.album.drm.DrmManagerHelper;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.Locale;

/**
 * The gallery's media kinds beyond the plain item.
 */
public class ImageManager {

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
