// Stand-in for the removed platform DRM content store (android.provider.DrmStore): its tables' URIs; no provider serves them on this host.
package android.provider;

import android.net.Uri;

public final class DrmStore {
    public static final String AUTHORITY = "drm";

    public static final class Images {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");
    }

    public static final class Video {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/video");
    }
}
