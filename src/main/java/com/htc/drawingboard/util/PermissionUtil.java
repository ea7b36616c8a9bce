/*
 * Tests a single runtime permission, treating every permission as held on systems older than API
 * 23.
 */
package com.htc.drawingboard.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class PermissionUtil {
	/**
	 * False only on API 23 or later when the permission is not granted; older systems always pass.
	 */
	public static boolean hasSelfPermission(Activity context, String permission) {
		return isMNC() && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED ? false
				: true;
	}

	public static boolean isMNC() {
		LogUtil.d("PermissionUtil Build.VERSION.CODENAME: " + Build.VERSION.CODENAME);
		LogUtil.d("PermissionUtil Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		// Greater than API 22 means API 23 and up; the version is logged on every call.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}
}
