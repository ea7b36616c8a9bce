// Stand-in for the HTC media manager client library's contract (com.htc.lib1.mediamanager): the content URIs into this app's provider.
package com.htc.lib1.mediamanager;

import android.net.Uri;

public final class MediaManagerStore {
    public static final String AUTHORITY = "mediamanager";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /** The media store's paths, mirrored under the media manager's "media" segment. */
    private static final String MEDIA = "content://" + AUTHORITY + "/media/";
    public static final Uri SCAN_STATE_URI = Uri.parse(MEDIA + "external/scan_state");

    public static final class Files {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(MEDIA + "external/file");
    }

    public static final class Images {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(MEDIA + "external/images/media");
    }

    public static final class Video {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(MEDIA + "external/video/media");
    }

    public static final class MediaManagerCloudContract {
        public static final class Files {
            public static Uri getContentUri() {
                return Uri.parse("content://" + AUTHORITY + "/cloud/files");
            }
        }
    }
}
