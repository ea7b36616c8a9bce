/*
 * Decides whether uploads go to Google Drive and reads the upload option and per-account root
 * folder ids from the "MacroShareSetting" shared preferences. The preferences are opened in
 * multi-process mode, so each call reloads values another process may have written.
 */
package com.htc.duoexporter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.htc.duoexporter.publisher.Common;
import com.htc.lib0.customization.HtcWrapCustomizationManager;

import java.io.File;

public class Settings 
{
	/**
	 * Drive is chosen only when the props file is absent and hasGoogleService is true; the file's
	 * mere presence forces false, whatever it contains.
	 */
	public static boolean getUploadUseGoogleDrive(Context ctx) 
	{
		boolean useGoogle = false;
		File filePath = new File("/data/local/tmp/duoshare_china.props");

		if (!filePath.exists()) {
			if (hasGoogleService(ctx)) {
				Log.i("SETTINGS", "Google service detected, use GDrive");
				useGoogle = true;
			} else {
				Log.i("SETTINGS", "Google service NOT detected, use AWS");
			}
		}
		
		return useGoogle;
	}
	
	public static String getUploadOptionPreference(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MacroShareSetting", Context.MODE_MULTI_PROCESS);
		
		if (settings == null) 
		{
			return "";
		}
		
		return settings.getString("uploadOption", Common.Env.Production.toString());		
	}
	
	/**
	 * Keys are "folderId_" plus the account, so each account has its own entry. Returns null when
	 * no id is stored; putRootFolderId writes with apply, which saves to disk asynchronously.
	 */
	public static String getRootFolderId(Context ctx, String account) {
		SharedPreferences settings = ctx.getSharedPreferences("MacroShareSetting", Context.MODE_MULTI_PROCESS);
		final String folderId = settings.getString("folderId_" + account, null); 
		return folderId;
	}
	
	public static void putRootFolderId(Context ctx, String account, String folderId) {
		final SharedPreferences settings = ctx.getSharedPreferences("MacroShareSetting", Context.MODE_MULTI_PROCESS);
		settings.edit().putString("folderId_" + account, folderId).apply();
	}
	
	/**
	 * Reads the "region" integer from the System customization, defaulting to 0. A null context
	 * returns false.
	 */
	public static boolean hasGoogleService(Context context) {
		boolean ret = false;
		if( context != null ) {
			HtcWrapCustomizationManager manager = new HtcWrapCustomizationManager();
			int region = manager.getCustomizationReader("System", 1, true).readInteger("region", 0);
			// region 3 is treated as having no Google services
			ret = (region != 3);
		}
		return ret;
	}
}
