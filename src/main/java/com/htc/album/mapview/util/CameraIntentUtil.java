/*
 * Starts an image-capture activity for a result. The intent points at one preferred camera package
 * when the package manager lists it among default-category handlers; otherwise it stays implicit
 * for the system to resolve.
 */
package com.htc.album.mapview.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.List;

public class CameraIntentUtil {
    private static final String TAG = CameraIntentUtil.class.getSimpleName();

    private CameraIntentUtil() {
    }

    public static void launchCamera(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("RequestedFrom", "album");
        List<ResolveInfo> matchedList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Prefer the HTC camera when it is installed.
        ComponentName cn = null;
        // Entries without activityInfo are skipped, and the first matching package ends the loop.
        for (ResolveInfo info : matchedList) {
            if (info == null) continue;
            ActivityInfo actInfo = info.activityInfo;
            if (actInfo == null) continue;
            if ("com.htc.camera".equals(actInfo.packageName)) {
                cn = new ComponentName(actInfo.packageName, actInfo.name);
                break;
            }
        }
        // A null component keeps the intent implicit, so any matching camera app may handle it.
        intent.setComponent(cn);
        try {
            // The result comes back to the activity's onActivityResult with request code 5008; if
            // no activity handles the intent, only a warning is logged.
            activity.startActivityForResult(intent, 5008);
        } catch (ActivityNotFoundException e) {
            Logger.logW(TAG, "launch camera fail");
        }
    }
}
