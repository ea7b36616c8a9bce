/*
 * Runs a callback once storage and account permissions are held, requesting them first if needed.
 * The caller must forward the activity's permission result to onRequestPermissionsResult, which
 * either runs the same callback, finishes the activity, or shows a dialog leading to settings.
 */
package com.htc.duoshare.permission;

import android.app.Activity;
import android.util.Log;

public abstract class PermissionGrantor {
    private static final String TAG = PermissionGrantor.class.getSimpleName();
    public static final String[] PERMISSIONS = { android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.GET_ACCOUNTS };

    public static void checkPermissionsThenInit(Activity activity, Callback callback,
            int requestCode) {
        // On systems below API 23 this is always true, so the requestPermissions call below is
        // reached only where it is available.
        boolean hasPermission = PermissionUtil.hasSelfPermission(activity, PERMISSIONS);

        if (hasPermission) {
            // Runs synchronously here; when a request is needed it runs later, from
            // onRequestPermissionsResult.
            callback.initAfterPermissionGranted(activity);
        } else {
            Log.i(TAG, "Storage permissions has NOT been granted. Requesting permission."
                    + " Activity: " + activity);
            activity.requestPermissions(PERMISSIONS, requestCode);
        }
    }

    /**
     * An empty grantResults array, as an interrupted request gives, counts as denied.
     */
    public static void onRequestPermissionsResult(Activity activity, Callback callback,
            int[] grantResults) {
        if (PermissionUtil.verifyPermissions(grantResults)) {
            Log.i(TAG, "Permissions has been granted." + " Activity: " + activity);
            callback.initAfterPermissionGranted(activity);
        } else {
            // A rationale still being offered means the user denied without blocking future
            // prompts, so the activity simply closes. Otherwise the request is blocked and only
            // settings can grant it.
            if (PermissionUtil.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                Log.i(TAG, "Permissions has NOT been granted." + " Activity: " + activity);
                activity.finish();
            } else {
                PermissionUtil.handleUserFixed(activity);
            }
        }
    }

    public interface Callback {
        public void initAfterPermissionGranted(Activity activity);
    }
}
