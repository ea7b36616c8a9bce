/*
 * Walks the covers of selfie groups not yet marked as covers and, for each, updates every row of
 * its group in the cover's folder. For each cover, a second query finds the group's shots plus the
 * cover itself. Each row's htc_type is ORed with the selfie bit and, for the cover only, the cover
 * bit. The count returned adds up the rows each update reports; an exception ends the pass early
 * and keeps the count so far.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

/**
 * Marks the camera's selfie groups in the media manager's media table, as CloudContentRecovery
 * does for cloud items: each shot of a group (IMAGnnnn_SELFIEnnn.jpg) gets htc_type bit 0x800,
 * its cover (IMAGnnnn_SELFIEnnn_COVER.jpg) also 0x1000, so only the cover shows in the gallery.
 */
public class SelfieRecovery {
    private static final String TAG = "SelfieRecovery";

    /** volume: a path prefix the pass is limited to, or empty for all storage. Returns the rows changed. */
    public static int doSelfieDatabaseUpdate(Context context, String volume) {
        ContentResolver cr = context.getContentResolver();
        // Covers already carrying 4096 are left out, so a rerun skips groups done before. The * in
        // the GLOB lets more than four digits follow IMAG.
        String where = "media_type=1 AND (htc_type IS null OR htc_type & 4096 IS 0)"
                + " AND _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_SELFIE[0-9][0-9][0-9]_COVER.[Jj][Pp][Gg]'";
        String[] args = null;
        if (!TextUtils.isEmpty(volume)) {
            where += " AND _data LIKE ?";
            args = new String[] {volume + "%"};
        }
        int count = 0;
        Cursor covers = null;
        try {
            covers = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_id", "_display_name", "_data"},
                    where, args, null);
            while (covers != null && covers.moveToNext()) {
                String cover = covers.getString(1);
                String coverPath = covers.getString(2);
                // Keeps the trailing slash, so the LIKE below matches the cover's folder and its
                // subfolders. A null path gives "", and the LIKE then matches any path.
                String folder = coverPath == null ? "" : coverPath.substring(0, coverPath.lastIndexOf('/') + 1);
                // Cuts "COVER" and the four characters before it. In
                // "IMAG0012_SELFIE003_COVER.jpg", COVER starts at 19, so the group is
                // "IMAG0012_SELFIE", and the GLOB then matches IMAG0012_SELFIE001.jpg,
                // IMAG0012_SELFIE002.jpg and so on.
                String group = cover.substring(0, cover.indexOf("COVER") - 4);
                Cursor shots = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_id", "_display_name", "htc_type"},
                        "(_display_name GLOB ? OR _display_name IS ?) AND _data LIKE ?",
                        new String[] {group + "[0-9][0-9][0-9].[Jj][Pp][Gg]", cover, folder + "%"}, null);
                try {
                    while (shots != null && shots.moveToNext()) {
                        // ORing keeps the row's other bits, and a repeated run writes the same
                        // value again.
                        long htcType = shots.getLong(2) | 0x800L;
                        if (cover.equals(shots.getString(1))) {
                            htcType |= 0x1000L;
                        }
                        ContentValues values = new ContentValues();
                        values.put("htc_type", htcType);
                        count += cr.update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, values, "_id=?",
                                new String[] {String.valueOf(shots.getLong(0))});
                    }
                } finally {
                    if (shots != null) {
                        shots.close();
                    }
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[doSelfieDatabaseUpdate] " + e);
        } finally {
            if (covers != null) {
                covers.close();
            }
        }
        LOG.D(TAG, "[doSelfieDatabaseUpdate] updated " + count);
        return count;
    }
}
