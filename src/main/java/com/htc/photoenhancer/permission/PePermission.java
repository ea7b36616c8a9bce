/*
 * Two-stage storage check: the platform READ and WRITE_EXTERNAL_STORAGE permissions first, then
 * MediaManagerPermission once those are held. checkPePermission either goes straight to the
 * MediaManager check or calls requestPermissions. The activity must forward its
 * onRequestPermissionsResult here with the same callback. On success that continues to the
 * MediaManager check with the same request code; on denial it finishes the activity or shows a
 * dialog pointing to the app's settings.
 */
package com.htc.photoenhancer.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.photoenhancer.R;

public abstract class PePermission {
    private static final String TAG = PePermission.class.getSimpleName();
    /**
     * Checked and requested together; the storage stage passes only when all entries are granted.
     */
    public static final String PERMISSIONS_STORAGE[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static void checkPePermission(Activity activity, MediaManagerPermission.Callback callback, int requestCode) {
        if (PermissionUtil.hasSelfPermission(activity, PERMISSIONS_STORAGE)) {
            Log.d(TAG, "[checkPePermission] Storage permissions has aleary been granted. Requesting MM permission. Activity: " + activity);
            MediaManagerPermission.checkPermission(activity, callback, requestCode);
        } else {
            Log.d(TAG, "[checkPePermission] Storage permissions has NOT been granted. Requesting permission. Activity: " + activity);
            // Reached only on M or later, since hasSelfPermission returns true below M; the answer
            // arrives in the activity's onRequestPermissionsResult.
            activity.requestPermissions(PERMISSIONS_STORAGE, requestCode);
        }
    }

    /**
     * Overload that always finishes the activity on a denial.
     */
    public static void onRequestPermissionsResult(Activity activity, MediaManagerPermission.Callback mmCallback, int requestCode, String[] permissions, int[] grantResults, boolean lastShouldShowRational) {
        onRequestPermissionsResult(activity, mmCallback, requestCode, permissions, grantResults, lastShouldShowRational, true);
    }

    public static void onRequestPermissionsResult(Activity activity, MediaManagerPermission.Callback mmCallback, int requestCode, String[] permissions, int[] grantResults, boolean lastShouldShowRational, boolean finishActivity) {
        // An empty grantResults passes this check, because verifyPermissions finds no denial in
        // it.
        if (!PermissionUtil.verifyPermissions(grantResults)) {
            Log.d(TAG, "[onRequestPermissionsResult] Storage permissions has NOT been granted. Activity: " + activity);
            // Index of the first permission still not held; it stays -1 when every permission is
            // held by now, and then nothing further is done.
            int ungranted_permission_index = -1;
            for (int i=0; i<permissions.length; i++) {
                if (!PermissionUtil.hasSelfPermission(activity, permissions[i])) {
                    ungranted_permission_index = i;
                    break;
                }
            }
            if (ungranted_permission_index >= 0) {
                // A rationale flag of true means the system may still prompt, so the activity is
                // only finished when asked. False means it will no longer prompt, so the settings
                // dialog is shown. Passing lastShouldShowRational true always takes the first
                // branch.
                if (lastShouldShowRational || activity.shouldShowRequestPermissionRationale(permissions[ungranted_permission_index])) {
                    if (finishActivity) {
                        activity.finish();
                    }
                } else {
                    onPermissionNeverAskAgain(activity, finishActivity);
                }
            }
        } else {
            Log.d(TAG, "[onRequestPermissionsResult] Storage permissions has aleary been granted. Requesting MM permission. Activity: " + activity);
            MediaManagerPermission.checkPermission(activity, mmCallback, requestCode);
        }
    }

    /**
     * Settings opens the app's details screen and Close does nothing more; both finish the
     * activity only when finishActivity is true. The dialog cannot be dismissed without a button.
     */
    private static void onPermissionNeverAskAgain(Activity activity, boolean finishActivity) {
        Log.d(TAG, "[onPermissionNeverAskAgain] activity: " + activity + ", finishActivity: " + finishActivity);

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity);
        String message = activity.getResources().getString(R.string.photo_enhancer_permission_handle_user_fixed);
        builder.setMessage(message);
        builder.setTitle(R.string.photo_enhancer_app_name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.photo_enhancer_comm_dl_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "[onPermissionNeverAskAgain] click settings, activity: " + activity);
                        PermissionUtil.launchApplicationDetailsSettings(activity);
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                });
        builder.setNegativeButton(R.string.photo_enhancer_comm_va_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "[onPermissionNeverAskAgain] click close, activity: " + activity);
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                });
        HtcAlertDialog dialog = builder.create();
        dialog.show();
    }
}
