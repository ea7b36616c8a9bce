/*
 * Finds which of a list of runtime permissions the app context has not been granted, logging each
 * result. The check only runs on systems that have runtime permissions.
 */
package com.htc.album.mapview.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionChecker
{
    private final static String TAG = PermissionChecker.class.getSimpleName();
    /**
     * Context used for every permission check; the caller supplies it.
     */
    private Context mContext;

    public PermissionChecker(Context context)
    {
        this.mContext = context;
    }

    /**
     * Returns null when runtime checks are off but an empty array when every permission is
     * granted, so callers must tell the two apart. For example, [A, B] with only B denied gives
     * ["B"].
     */
    public String[] checkDangerousPermissionList(ArrayList<String> permissionList)
    {
        if (!isEnablePermissionCheck())
        {
            return null;
        }

        ArrayList<String> deniedList = new ArrayList<String>();
        String[] deniedPermList;
        int size = permissionList.size();
        for (int i = 0; i < size; i++)
        {
            int ret = mContext.checkSelfPermission(permissionList.get(i));

            if (ret == PackageManager.PERMISSION_GRANTED)
            {
                Logger.logW(TAG, "Permission: " + permissionList.get(i) + " has been granted");
            }
            else
            {
                Logger.logW(TAG, "Permission: " + permissionList.get(i) + " has been denied");
                deniedList.add(permissionList.get(i));
            }
        }

        deniedPermList = new String[deniedList.size()];
        // Because the target array is already exactly the right size, toArray fills it instead of
        // allocating another one.
        deniedPermList = deniedList.toArray(deniedPermList);
        return deniedPermList;
    }

    public static boolean isEnablePermissionCheck()
    {
        // the codename check covers Android 6.0 pre-release builds
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.CODENAME.equals("MNC"); 
    }
}
