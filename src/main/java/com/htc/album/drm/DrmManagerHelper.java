package com.htc.album.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;

import java.io.File;

/**
 * One DRM file seen through the platform's DRM framework (DrmManagerClient): its rights status,
 * its constraints, and the decrypted content, which the framework hands back through the event
 * listener (info type 4 with the "Last" flag on the final block).
 */
public class DrmManagerHelper {
    private static final String TAG = "DrmManagerHelper";
    /** Info type of a content request: the framework answers with processed data. */
    private static final int INFO_TYPE_CONTENT = 4;

    private final String mPath;
    private final Uri mUri;
    private DrmManagerClient mClient;

    public DrmManagerHelper(Context context, String path) {
        this(context, null, path);
    }

    public DrmManagerHelper(Context context, Uri uri, String path) {
        mPath = path;
        mUri = uri;
        mClient = new DrmManagerClient(context);
    }

    private String mimeType() {
        String mime = null;
        try {
            mime = mClient.getOriginalMimeType(mPath);
        } catch (RuntimeException e) {
            Log.w(TAG, "[mimeType] " + e);
        }
        return mime;
    }

    /** The action the rights are about: display for an image, play for anything else. */
    private int action() {
        String mime = mimeType();
        return (mime != null && mime.startsWith("image")) ? DrmStore.Action.DISPLAY : DrmStore.Action.PLAY;
    }

    public boolean isDrmFile() {
        try {
            return mPath != null && mClient.canHandle(mPath, null);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public long getDrmFileSize() {
        return mPath == null ? 0 : new File(mPath).length();
    }

    /** The file's constraints for the action (DrmStore.Action), or null when it has none. */
    public ContentValues getConstraints(int action) {
        try {
            ContentValues cv = mClient.getConstraints(mPath, action);
            return (cv == null || cv.size() == 0) ? null : cv;
        } catch (RuntimeException e) {
            Log.w(TAG, "[getConstraints] " + e);
            return null;
        }
    }

    /**
     * One constraint: "Count" (remaining uses, Integer), "Start" and "End" (license dates,
     * String), "Interval" (seconds from first use, Long); null when the file has no such
     * constraint.
     */
    public Object getConstraintMessage(String key) {
        ContentValues cv = getConstraints(action());
        if (cv == null || key == null) return null;
        if ("Count".equals(key)) return cv.getAsInteger(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT);
        if ("Start".equals(key)) return cv.getAsString(DrmStore.ConstraintsColumns.LICENSE_START_TIME);
        if ("End".equals(key)) return cv.getAsString(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME);
        if ("Interval".equals(key)) return cv.getAsLong(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME);
        return null;
    }

    /**
     * The rights status: 0 valid, 1 invalid, 2 expired, -2 no rights acquired (no issuer),
     * -1 unknown (not a DRM file the framework handles).
     */
    public int getDrmStatus() {
        try {
            int status = (mUri != null) ? mClient.checkRightsStatus(mUri, action()) : mClient.checkRightsStatus(mPath, action());
            switch (status) {
                case DrmStore.RightsStatus.RIGHTS_VALID: return 0;
                case DrmStore.RightsStatus.RIGHTS_INVALID: return 1;
                case DrmStore.RightsStatus.RIGHTS_EXPIRED: return 2;
                case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED: return -2;
                default: return -1;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "[getDrmStatus] " + e);
            return -1;
        }
    }

    private void request(long offset, long length, boolean last, Integer consumeAction) {
        DrmInfo info = new DrmInfo(INFO_TYPE_CONTENT, mPath == null ? new byte[0] : mPath.getBytes(), mimeType() == null ? "application/vnd.oma.drm.content" : mimeType());
        info.put("Offset", Long.valueOf(offset));
        info.put("Length", Long.valueOf(length));
        info.put("Last", Boolean.valueOf(last));
        if (consumeAction != null) info.put("Consume", consumeAction);
        try {
            mClient.processDrmInfo(info);
        } catch (RuntimeException e) {
            Log.w(TAG, "[request] " + e);
        }
    }

    /** Asks for the whole decrypted content (answered through the event listener). */
    public void acquireDrmContent() {
        request(0, getDrmFileSize(), true, null);
    }

    /** Asks for one block of the decrypted content. */
    public void acquireDrmContentByOffset(long offset, long length, boolean last) {
        request(offset, length, last, null);
    }

    /** Uses up one right of the action (e.g. one of a counted number of displays). */
    public void consumeRights(int action) {
        request(0, 0, true, Integer.valueOf(action));
    }

    public void setOnEventListener(DrmManagerClient.OnEventListener listener) {
        mClient.setOnEventListener(listener);
    }

    public void setOnErrorListener(DrmManagerClient.OnErrorListener listener) {
        mClient.setOnErrorListener(listener);
    }

    public void release() {
        if (mClient != null) {
            mClient.close();
            mClient = null;
        }
    }
}
