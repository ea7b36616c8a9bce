/*
 * Answers whether the app holds its storage read permission (or any given set of permissions),
 * posts a notification asking for it when it is missing, and starts MMPScanService to scan
 * external storage. Each check treats API levels below M as granted, because runtime permissions
 * exist only from M on, and a null context always yields false. showNotification relies on
 * checkRequiredPermission, so it posts nothing once the permission is held.
 */
package com.htc.mediamanager.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.notification.RequestPermissionNotification;
import com.htc.mediamanager.providers.media.MMPScanService;

public class PermissionUtils {
	
    static final String TAG = PermissionUtils.class.getSimpleName();

	/**
	 * Permissions the media manager cannot run without; checkRequiredPermission, showNotification
	 * and compareRequiredPermission all read this list.
	 */
	public static final String[] MEDIAMANAGER_REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

    /** 
     *  Check must-need permission at Android M
     */
    public static boolean checkRequiredPermission(Context context){
        boolean bHit = false;
        if(context != null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                bHit = true;
            }else{
                // Returns false at the first permission not granted; bHit becomes true only when
                // every entry passes.
                for (int i=0; i<MEDIAMANAGER_REQUIRED_PERMISSIONS.length; i++)
                {
                    if (context.checkSelfPermission(MEDIAMANAGER_REQUIRED_PERMISSIONS[i])
                            != PackageManager.PERMISSION_GRANTED) {
                        return bHit;
                    }
                }
                bHit = true;
            }
        }
        return bHit;
    }
    /**
     *  @param context
     *  @param aDesirePermission: permission item for desire
     *  @return : true if all desired permissions are granted
     */
    public static boolean checkDesiredPermission(Context context, String[] aDesirePermission) {
        boolean bHit = false;
        if(context != null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                bHit = true;
            }else{
                // On M or later, a null array skips the loop and counts as all granted, so the
                // method returns true.
                if (aDesirePermission != null) {
                    for (int i=0; i<aDesirePermission.length; i++)
                    {
                        if (context.checkSelfPermission(aDesirePermission[i])
                                != PackageManager.PERMISSION_GRANTED) {
                            return bHit;
                        }
                    }
                }
                bHit = true;
            }
        }
        return bHit;
    }
    /**
     *  @param context
     *  @return true if the permission notification was shown
     */
    public static boolean showNotification(Context context, Bundle extra){
        boolean bHit = false;
        // Nothing is posted when the permission is already held; an earlier request notification
        // is cleared before a new one is built.
        if(context != null && !checkRequiredPermission(context)){
            RequestPermissionNotification.clearNotification(context);
            Bundle bundle = extra;
            // A bundle from the caller is reused and changed in place; a fresh one is made only
            // when extra is null.
            if(bundle == null){
                bundle = new Bundle();
            }
            bundle.putString("ACTION_REQUEST_PERMISSION_NOTIFICATION", "ACTION_REQUEST_PERMISSION_NOTIFICATION");
            RequestPermissionNotification    notify = new RequestPermissionNotification(context);
            notify.showNotification(MEDIAMANAGER_REQUIRED_PERMISSIONS, bundle);
            bHit = true;
        }
        return bHit;
    }
    /**
     *  Compare required permission with input permission, and check it is required or not
     *  @param aDesirePermission: permission item for desire
     *  @return : bHit rule. if every input permission is one of the required permissions, it will be true. 
     */
    public static boolean compareRequiredPermission(String[] aDesirePermission) {
        boolean bHit = false;
        // Null or empty input returns false. Each input is compared case-insensitively with the
        // required list, and the outer loop stops at the first input with no match, leaving bScan
        // false. Example: {READ_EXTERNAL_STORAGE} gives true, while {READ_EXTERNAL_STORAGE,
        // CAMERA} fails on CAMERA and gives false.
        if (aDesirePermission != null && aDesirePermission.length != 0){
            boolean bScan = false;
            for (int i=0; i<aDesirePermission.length; i++)
            {
                bScan = false;
                for (int j=0; j<MEDIAMANAGER_REQUIRED_PERMISSIONS.length; j++){
                    if(aDesirePermission[i].equalsIgnoreCase(MEDIAMANAGER_REQUIRED_PERMISSIONS[j])){
                        bScan = true;
                        break;
                    }
                }
                if(!bScan){
                    break;
                }
            }
            bHit = bScan;
        }
        return bHit;
    }
    /**
     *   Force a media scan of the external storage
     */
    public static void forceSyncMP(Context context) {
        if (context != null){
            LOG.D(TAG, "[forceSyncMP]");
            // The service receives the scanner-finished action and the external storage root path
            // under the "action" and "path" keys.
            Bundle bData = new Bundle();
            bData.putString("action", Intent.ACTION_MEDIA_SCANNER_FINISHED);
            bData.putString("path", Environment.getExternalStorageDirectory().getPath());
            Intent intent = new Intent(context, MMPScanService.class);
            intent.putExtras(bData);
            context.startService(intent);
        }
    }
}
