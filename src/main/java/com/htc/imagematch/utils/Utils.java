/*
 * Static helpers for writing a bitmap as JPEG, copying a raw resource to a file, building a grid's
 * press selector, and checking whether a service class is running. Failures in the file helpers
 * are logged rather than thrown.
 */
package com.htc.imagematch.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Writes at JPEG quality 90 and returns compress's result. The stream is closed in finally
     * whether or not compress succeeded.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToFile: " + e);
            return false;
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { Log.e(TAG, e.toString()); }
            }
        }
    }

    /** A grid's selector: a light highlight while pressed, nothing otherwise. */
    public static Drawable getDrawableGridViewSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x5533B5E5));
        // The empty state set matches every state, and StateListDrawable uses the first matching
        // entry, so this one has to come after the pressed state.
        selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    public static void writeRawToFile(Context context, int rawId, File file) {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // A copy that fails partway is only logged, so the target file may be left incomplete.
            StaticUtils.writeToFile(in, file);
        } catch (IOException e) {
            Log.e(TAG, "writeRawToFile: " + e);
        } finally {
            // The resource stream is closed here, whatever the outcome of the copy.
            try { in.close(); } catch (IOException e) { Log.e(TAG, e.toString()); }
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the caller passes the fully
        // qualified class name to compare against.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }
}
