package com.htc.imagematch.utils;

import android.database.Cursor;

import com.htc.imagematch.database.FeatureCursor;

public class DBUtil {

    /** True when the cursor holds rows; it is then moved to the first one. */
    public static boolean isCursorTraversable(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
    }

    public static boolean isCursorTraversable(FeatureCursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }
}
