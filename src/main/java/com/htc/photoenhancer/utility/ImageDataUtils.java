/*
 * Reads and writes the DATE_TAKEN column of a media image row through the context's
 * ContentResolver, and logs whether each call succeeded.
 */
package com.htc.photoenhancer.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.Log;

public class ImageDataUtils {

    /**
     * Returns false without writing when the context is null, the resolver is null, or value is
     * null or empty. True means the update was issued; the row count that update returns is not
     * checked.
     */
    public static boolean modifyImageDateTakenInDB(Context cxt, Uri uri, String value) {

        boolean isUpdateSuccess = false;
        if (null != cxt && !TextUtils.isEmpty(value)) {
            ContentResolver cr = cxt.getContentResolver();

            if (null != cr) {

                ContentValues values = new ContentValues(1);
                values.put(Images.Media.DATE_TAKEN, value);
                cr.update(uri, values, null, null);
                isUpdateSuccess = true;
            }
        }
        Log.d("ImageDataUtils", "modifyImageDateTakenInDB(), isUpdateSuccess: " + isUpdateSuccess);
        return isUpdateSuccess;
    }

    /**
     * Reads DATE_TAKEN from the first row of the query as a string. Returns null when the context
     * or resolver is null, no row matches, or the query throws. The cursor is closed in finally in
     * every case.
     */
    public static String getImageDateTakenFromDB(Context cxt, Uri uri) {

        String ret = null;
        if (null != cxt) {
            ContentResolver cr = cxt.getContentResolver();
            if (null == cr) {
                Log.d("ImageDataUtils", "getImageDateTakenFromDB() null == cr");
                return ret;
            }

            Cursor c = null;
            try {
                c = cr.query(uri, new String[] {
                    Images.Media.DATE_TAKEN
                }, null, null, null);
                if (null != c && c.moveToFirst()) {
                    ret = c.getString(0);
                }
            } catch (Exception e) {
                Log.w("ImageDataUtils", "getImageDateTakenFromDB() error", e);
            } finally {
                if (null != c) {
                    c.close();
                }
            }
        }
        Log.d("ImageDataUtils", "getImageDateTakenFromDB(), getImageDateTakenFromDB result:" + (null != ret));
        return ret;
    }
}
