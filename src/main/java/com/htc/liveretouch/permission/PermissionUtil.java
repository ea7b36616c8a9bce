/*
 * Stateless helpers for the permission flow: an API-level check, a check that every grant result
 * is granted, and a check whether any permission needs a rationale.
 */
package com.htc.liveretouch.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public abstract class PermissionUtil {

    private static final String LOG_TAG = PermissionUtil.class.getSimpleName();

    public static boolean isGreaterOrEqualM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * An empty array counts as granted, because no entry fails.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first permission needing a rationale; an empty array gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            boolean ret = activity.shouldShowRequestPermissionRationale(permission);
            Log.d(LOG_TAG, "[shouldShowRequestPermissionRationale] permission: " + permission + ", shouldShowRequestPermissionRationale: " + ret);
            if (ret == true) return true;
        }
        return false;
    }
}
