package com.htc.mediamanager;

import android.content.ContentResolver;
import android.net.Uri;

import com.htc.mediamanager.providers.media.MMPUtils;

/** Helpers of MMService's binder calls. */
public class MMServiceUtil {
    /** Deletes the items (and their files' rows) by id; returns the rows deleted, or -1 when none was. */
    public static int deleteMediaFile(ContentResolver cr, Uri uri, long[] ids) {
        if (cr == null || uri == null || ids == null || ids.length == 0) {
            return -1;
        }
        int count = MMPUtils.bulkDeleteHelper(null, cr, uri, ids);
        return count > 0 ? count : -1;
    }
}
