// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the platform provider's contract (its URIs). The platform app and its
// provider are not installed here, so queries find no provider and calls fail: the code reads that as "not signed in".
package com.drarevio.mercury.provider;

import android.net.Uri;

public final class PhotoPlatformContract {
    public static final String AUTHORITY = "com.drarevio.mercury.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Documents {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "documents");

        public static Uri mediaUri(String docId) {
            return CONTENT_URI.buildUpon().appendPath(docId).appendPath("media").build();
        }

        /** The documents that carry the given tags (all of them when matchAll). */
        public static Uri uriTags(boolean matchAll, String... tagIds) {
            Uri.Builder b = CONTENT_URI.buildUpon().appendPath("tags")
                    .appendQueryParameter("match_all", String.valueOf(matchAll));
            if (tagIds != null) {
                for (String id : tagIds) {
                    b.appendQueryParameter("tag", id);
                }
            }
            return b.build();
        }
    }

    public static final class Tags {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tags");

        public static Uri uriDocument(String docId) {
            return CONTENT_URI.buildUpon().appendPath("document").appendPath(docId).build();
        }
    }

    public static final class Features {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "features");
    }

    public static final class ExternalThumbnails {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "external_thumbnails");

        public static Uri uri(String docId, int index) {
            return CONTENT_URI.buildUpon().appendPath(docId).appendPath(String.valueOf(index)).build();
        }
    }
}
