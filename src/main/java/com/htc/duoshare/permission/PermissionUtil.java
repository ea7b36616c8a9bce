/*
 * Helpers for the runtime permission flow: checking grant results, testing current grants, asking
 * whether a rationale applies, and showing the dialog for permanently denied permissions. Checks
 * are skipped below API 23, where every permission counts as granted.
 */
package com.htc.duoshare.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.htc.duoshare.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;

public abstract class PermissionUtil {
    private static final String LOG_TAG = PermissionUtil.class.getSimpleName();

    /**
     * Any single non-granted result fails the check. An empty array fails.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first permission that is not granted. An empty array, or any call below API 23,
     * returns true.
     */
    public static boolean hasSelfPermission(Activity activity, String[] permissions) {
        if (isGreaterOrEqualM()) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isGreaterOrEqualM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True as soon as any permission wants a rationale, so later permissions are neither checked
     * nor logged. An empty array gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            boolean ret = activity.shouldShowRequestPermissionRationale(permission);
            Log.d(LOG_TAG, "[shouldShowRequestPermissionRationale]" +
                    " permission: " + permission +
                    ", shouldShowRequestPermissionRationale: " + ret);
            if (ret) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both buttons finish the activity, so the user either leaves for the app's settings page or
     * the screen closes.
     */
    public static void handleUserFixed(final Activity activity) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity);
        // The message template takes the app name as its format argument.
        builder.setMessage(String.format(
                activity.getResources()
                        .getString(R.string.duo_share_permission_handle_user_fixed),
                activity.getResources().getString(R.string.duo_share_app_name)));
        builder.setTitle(R.string.duo_share_app_name);
        // Not cancelable, so back or an outside tap cannot dismiss the dialog without a choice,
        // which would leave the activity open without its permissions.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.duo_share_comm_dl_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String packageName = activity.getApplicationContext().getPackageName();
                        Log.d(LOG_TAG, "[handleUserFixed] go to settings: " + packageName);
                        // The package: URI opens the details page for this app itself; the
                        // activity is finished after the settings screen is launched.
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + packageName)));
                        activity.finish();
                    }
                });
        builder.setNegativeButton(R.string.duo_share_comm_va_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(LOG_TAG, "[handleUserFixed] close");
                        activity.finish();
                    }
                });
        HtcAlertDialog dialog = builder.create();
        dialog.show();
    }
}
