// Stand-in for the removed platform DRM content store (android.provider.DrmStore): its tables' URIs; no provider serves them on this host.
package android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.drm.mobile1.DrmConstraintInfo;
import android.net.Uri;

import java.io.InputStream;
import java.util.Date;

public final class DrmStore {
    public static final String AUTHORITY = "drm";

    public static final class Images {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");
    }

    public static final class Video {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/video");
    }

    /** A right's limits: -1 (count, interval) or null (dates) where it has none. */
    public static class DrmConstraint {
        private final long mCount;
        private final Date mStartDate;
        private final Date mEndDate;
        private final long mInterval;

        public DrmConstraint(long count, Date startDate, Date endDate, long interval) {
            mCount = count;
            mStartDate = startDate;
            mEndDate = endDate;
            mInterval = interval;
        }

        public long getCount() { return mCount; }

        public Date getStartDate() { return mStartDate; }

        public Date getEndDate() { return mEndDate; }

        public long getInterval() { return mInterval; }

        public DrmConstraintInfo getConstraint() {
            return new DrmConstraintInfo(mCount == -1 && mStartDate == null && mEndDate == null && mInterval == -1);
        }
    }

    /** Told the rights issuer's address when a license can be renewed. */
    public interface UpdateLicense {
        void update(String rightsIssuer);
    }

    /** This host holds no DRM rights: no item has a constraint (null). */
    public static DrmConstraint getDrmConstraint(Context context, Uri uri, String path) {
        return null;
    }

    public static DrmConstraint getDrmConstraint(Context context, Uri uri, String path, UpdateLicense updateLicense) {
        return null;
    }

    /** mediaType: 1 video, 2 image. */
    public static DrmConstraint getDrmConstraint(ContentResolver resolver, Uri uri, int mediaType) {
        return null;
    }

    /** 0 while the right holds, -1 when it is used up or past its end (or there is none). */
    public static int checkExpiration(ContentResolver resolver, DrmConstraint constraint, Uri uri) {
        if (constraint == null || constraint.getCount() == 0) return -1;
        Date end = constraint.getEndDate();
        return end != null && end.before(new Date()) ? -1 : 0;
    }

    /** Without rights no content can be decrypted: null. */
    public static InputStream getDrmContentStream(Context context, Uri uri, String path) {
        return null;
    }

    /** Nothing to consume without rights: -1. */
    public static int consumeRights(Context context, Uri uri, String action, int mediaType) {
        return -1;
    }

    /** Deletes the item's row; the number deleted, or -1 on failure. */
    public static int deleteDrmFile(ContentResolver resolver, Uri uri) {
        try {
            return resolver.delete(uri, null, null);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** No rights server here: no download is started (null). */
    public static Uri acquireRights(Context context, Uri uri, String fileName, String receiverClassName) {
        return null;
    }
}
