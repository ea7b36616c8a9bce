/*
 * Helpers that tag a picture's media-store row and that read or set a file's modification time.
 * The media-store update finds the first row whose _data contains the path, sets bit 10 of the
 * type column, sets or clears bits 8 and 9 from the two flags, and writes the value back to that
 * row. Exceptions are logged and not thrown.
 */
package com.htc.duallensservice.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;

public class Utility {
    public static void updateHtcTypeofDualLensPicture(Context context, String _path, boolean bhasDepthMap, boolean bhasFace) {
        Log.d("Utility", "updateHtcTypeofDualLensPicture path = " + _path);
        if (context == null) {
            return;
        }

        final String[] PROJECTION = new String[] {
                "_id",
                "htc_type",
        };

        Uri external = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
        String where = "_data like ?";
        // The LIKE pattern wraps the path in %, so it matches any row whose _data contains the
        // path. Only the first row the cursor returns is updated.
        String[] whereArgs = new String[] { "%" + _path + "%" };
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(external, PROJECTION, where, whereArgs, null);
            if (c != null && c.moveToFirst()) {
                int col = 0;
                long rowId = c.getLong(col++);
                long htc_type = c.getLong(col++);
                ContentValues cv = new ContentValues();
                // Worked example: a stored value of 0x100, with bhasDepthMap false and bhasFace
                // true, becomes 0x500, then 0x400 after bit 8 is cleared, then 0x600 after bit 9
                // is set.
                long bitMask = (1L << 10);
                htc_type |= bitMask;
                if (true == bhasDepthMap) {
                    bitMask = (1L << 8);
                    htc_type |= bitMask;
                } else {
                    bitMask = ~(1L << 8);
                    htc_type &= bitMask;
                }
                if (true == bhasFace) {
                    bitMask = (1L << 9);
                    htc_type |= bitMask;
                } else {
                    bitMask = ~(1L << 9);
                    htc_type &= bitMask;
                }
                cv.put("htc_type", htc_type);
                // Appending the row id targets that single row, so the update needs no where
                // clause.
                external = external.buildUpon().appendPath( "" + rowId).build();
                cr.update(external, cv, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void setPicLastModified(String _path, long lastModifiedTime) {
        try {
            // Only a positive time is applied. Zero or a negative value leaves the file unchanged.
            if (0 < lastModifiedTime) {
                File file = new File(_path);
                if (null != file) {
                    file.setLastModified(lastModifiedTime);
                }
            }
        } catch (Exception ex) {
            Log.w("Utility", ex);
        }
    }

    public static long getPicLastModified(String _path) {
        // Stays -1 only if an exception occurs. File.lastModified returns 0 for a missing file.
        long rtn = -1L;

        try {
            File file = new File(_path);
            if (null != file) {
                rtn = file.lastModified();
            }
        } catch (Exception ex) {
            Log.w("Utility", ex);
        }

        return rtn;
    }
}
