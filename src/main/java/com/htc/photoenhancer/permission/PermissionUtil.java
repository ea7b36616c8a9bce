/*
 * Static runtime-permission helpers that treat devices below Android M as holding every permission
 * and never needing a rationale, plus launchers for the app's system details screen and for
 * PermissionActivity.
 */
package com.htc.photoenhancer.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public abstract class PermissionUtil {
    private static final String LOG_TAG = PermissionUtil.class.getSimpleName();
    /**
     * An empty array returns true, since the loop never sees a denial.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every listed permission is granted; an empty array also returns true.
     */
    public static boolean hasSelfPermission(Activity activity, String permissions[]) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Single-permission form used to find which entry of a result is still missing.
     */
    public static boolean hasSelfPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    public static boolean isGreaterOrEqualM() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Returns true as soon as any permission wants a rationale; an empty array or a pre-M device
     * gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permissions[]) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                boolean shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(permission);
                Log.d(LOG_TAG, "[shouldShowRequestPermissionRationale] permission: " + permission + ", shouldShowRequestPermissionRationale: " + shouldShowRequestPermissionRationale);
                if (shouldShowRequestPermissionRationale)
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Opens the system details page for this package through a package: URI, where the user can
     * grant permissions by hand.
     */
    public static void launchApplicationDetailsSettings(Activity activity) {
        String pkg = activity.getApplicationContext().getPackageName();
        Log.d(LOG_TAG, "[launchApplicationDetailsSettings] activity: " + activity +
                ", go to settings: " + pkg);

        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg)));
    }

    /**
     * A null context throws IllegalArgumentException instead of starting PermissionActivity.
     */
    public static void launchPermissionActivity(Context context) {
        if (context == null)
            throw new IllegalArgumentException("[launchPermissionActivity] null context");

        Intent intent;
        intent = new Intent();
        intent.setClass(context, PermissionActivity.class);
        context.startActivity(intent);
    }
}
