/*
 * Persists two cloud settings in the private "cloud_pref" preferences file: a long database
 * version under "pp_db_version" and an int bit mask of enabled services under
 * "cloud_service_filter". The service mask is also cached in a static field. saveEnabledServices
 * updates that cache before writing, and retreiveEnabledServices reads the file only while the
 * cache is empty. Saving the mask also resets service priority through PPClientWrapper and may
 * start the duplicate fill task.
 */
package com.htc.mediamanager.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.cloud.SyncCloudDBWorker;

public class CloudPrefUtils {
	private static final String TAG = CloudPrefUtils.class.getName();
	/**
	 * In-memory copy of the enabled-services mask. It is null until the first read or save; after
	 * that the preferences file is no longer consulted for this value.
	 */
	private static Integer sEnabledServicesFlag = null;
	public static void savePPDatabaseVersion(Context context, long version) {
		if (context != null) {
			SharedPreferences sharedPref = context.getSharedPreferences("cloud_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong("pp_db_version", version);
			editor.apply();
		}
	}
	
	public static long retreivePPDatabaseVersion(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("cloud_pref", Context.MODE_PRIVATE);
		// Long.MIN_VALUE means no version is stored. resetPPDatabaseVersion writes that same
		// value, so after a reset the version reads back as if it had never been saved.
		long value = sharedPref.getLong("pp_db_version", Long.MIN_VALUE);
		return value;
	}
	
	public static void resetPPDatabaseVersion(Context context) {
		savePPDatabaseVersion(context, Long.MIN_VALUE);
	}
	
	/**
	 * Save the enabled cloud services.
	 * 
	 * @param context
	 * @param mmServiceType
	 */
	public static void saveEnabledServices(Context context, int mmServiceType) {
		// Same as the three-argument form with doDuplicateTask set to true.
		saveEnabledServices(context, mmServiceType, true);
	}
	
	/**
	 * Save the enabled cloud services.
	 * 
	 * @param context
	 * @param mmServiceType
	 * @param doDuplicateTask
	 */
	public static void saveEnabledServices(Context context, int mmServiceType, boolean doDuplicateTask) {
		// The cache is updated even when context is null, so later reads return the new mask
		// although nothing was persisted.
		sEnabledServicesFlag = mmServiceType;
		if (context != null) {
			SharedPreferences sharedPref = context.getSharedPreferences("cloud_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("cloud_service_filter", mmServiceType);
			editor.apply();
		}
		// Runs on every save, whether or not the mask actually changed.
		PPClientWrapper.resetServicePriority(context);
		
		// run the duplicate fill task again unless only service type 1 is enabled
		if(doDuplicateTask && mmServiceType!=1){
			SyncCloudDBWorker.getInstance().triggerFillDuplicateTask(context);
		}
	}
	
	public static int retreiveEnabledServices(Context context) {
		if (sEnabledServicesFlag == null) {
			SharedPreferences sharedPref = context.getSharedPreferences("cloud_pref", Context.MODE_PRIVATE);
			// With nothing stored, the default is 31, which has the lowest five bits set.
			int value = sharedPref.getInt("cloud_service_filter", 31);
			sEnabledServicesFlag = value;
		}
		return sEnabledServicesFlag;
	}
}
