/*
 * Keeps a running count of saved drawing files in the private "DrawingFolderSharedPreference"
 * store under "fileTotalNumber". The getter returns the stored count plus one, so an empty store
 * yields 1. The updater stores whatever number it is given through apply, which changes the
 * in-memory value at once and writes to disk in the background.
 */
package com.htc.drawingboard.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    private static final String LOG_TAG = Preference.class.getSimpleName();
    public static int getFileDataFromSharedPref(Context context) {
        SharedPreferences setting = context.getSharedPreferences("DrawingFolderSharedPreference", Context.MODE_PRIVATE);
        int FileNum = 1;
        if (setting != null) {
            FileNum = setting.getInt("fileTotalNumber", 0) + 1;
        }
        LogUtil.d(LOG_TAG + " [getFileDataFromSharedPref] FileNum = " + FileNum);
        return FileNum;
    }

    public static void updateFileDataFromSharedPref(Context context, int FileNum) {
        SharedPreferences setting = context.getSharedPreferences("DrawingFolderSharedPreference", Context.MODE_PRIVATE);
        if (setting != null) {
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("fileTotalNumber", FileNum);
            editor.apply();
        }
    }
}
