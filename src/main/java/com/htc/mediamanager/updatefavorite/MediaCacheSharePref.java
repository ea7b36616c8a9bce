/*
 * Defines the preference keys used for media-cache bookkeeping and reads and writes integer values
 * under them in the app's default SharedPreferences. The three tag getters map a storage kind from
 * GalleryCacheStorageSetting to one per-storage key. SetCoverCount and GetCoverCount then pass
 * that key to SetMediaCacheSettingI and GetMediaCacheSettingI, logging and swallowing any
 * exception. A typical round trip is SetCoverCount(ctx, 12, GetPrefrerenceTAG1(CHECK_USBSTORAGE))
 * followed by GetCoverCount on the same tag, which returns 12.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.mediamanager.LOG;

public class MediaCacheSharePref {
	/**
	 * The string values, not the field names, are the persisted keys. Several differ in spelling
	 * from their field names, such as the removable scan key, so editing a value orphans data
	 * already stored under the old key.
	 */
	public static String MediaCache_IsPuase = "MediaCache_IsPuase";
	public static int MediaCache_IsPuase_Default = 0; 
	public static String MediaCache_BuildedDatabase = "MediaCache_BuildedDatabase";
	public static int MediaCache_BuildedDatabase_Default = 0; 
	public static String MediaCache_ScannedExternalStorage = "MediaCache_ScannedExternalStorage";
	public static int MediaCache_ScannedExternalStorage_Default = 0; 
	public static String MediaCache_ScannedRemovableStorage = "MediaCache_ScannedRemovalbeStorage";
	public static int MediaCache_ScannedRemovalbeStorage_Default = 0; 
	public static String MediaCache_ScannedUsbStorage = "MediaCache_ScannedUsbStorage";
	public static int MediaCache_ScannedUsbStorage_Default = 0; 
	public static String MediaCache_ScannedPhoneStorage = "MediaCache_ScannedPhoneStorage";
	public static int MediaCache_ScannedPhoneStorage_Default = 0;
	public static String MediaCache_CheckExternalCountDate = "MediaCache_CheckExternalCountDate";
    public static int MediaCache_CheckExternalCountDate_Default = 0; 
    public static String MediaCache_CheckRemovableCountDate = "MediaCache_CheckRemovableCountDate";
    public static int MediaCache_CheckRemovableCountDate_Default = 0; 
    public static String MediaCache_CheckUsbCountDate = "MediaCache_CheckUsbCountDate";
    public static int MediaCache_CheckUsbCountDate_Default = 0; 
    public static String MediaCache_CheckPhoneCountDate = "MediaCache_CheckPhoneCountDate";
    public static int MediaCache_CheckPhoneCountDate_Default = 0; 
	public static String MediaCache_CoverCount1 = "MediaCache_CoverCount1";
	public static String MediaCache_CoverCount2 = "MediaCache_CoverCount2";
	/**
	 * GetCoverCount returns this when the key has never been written, so callers can tell an unset
	 * count (-1) from a stored zero.
	 */
	public static int MediaCache_CoverCount_Default = -1; 
	
	public static String MediaCache_CoverCount1_EXNTERNAL = "MediaCache_CoverCount1_ENXTERNAL";
	public static String MediaCache_CoverCount1_REMOVEABLE = "MediaCache_CoverCount1_REMOVEABLE";
	public static String MediaCache_CoverCount1_EMMC = "MediaCache_CoverCount1_EMMC";
	public static String MediaCache_CoverCount1_USB = "MediaCache_CoverCount1_USB";
	
	public static String MediaCache_CoverCount2_EXNTERNAL = "MediaCache_CoverCount2_ENXTERNAL";
	public static String MediaCache_CoverCount2_REMOVEABLE = "MediaCache_CoverCount2_REMOVEABLE";
	public static String MediaCache_CoverCount2_EMMC = "MediaCache_CoverCount2_EMMC";
	public static String MediaCache_CoverCount2_USB = "MediaCache_CoverCount2_USB";
	
	public static String MediaCache_ZoeCoverCount_EXNTERNAL = "MediaCache_ZoeCoverCount_ENXTERNAL";
    public static String MediaCache_ZoeCoverCount_REMOVEABLE = "MediaCache_ZoeCoverCount_REMOVEABLE";
    public static String MediaCache_ZoeCoverCount_EMMC = "MediaCache_ZoeCoverCount_EMMC";
    public static String MediaCache_ZoeCoverCount_USB = "MediaCache_ZoeCoverCount_USB";
    
    public static String MediaCache_FolderType = "FolderType";
    
    /**
     * Storage kinds are compared by reference against the shared instances. Anything other than
     * removable, USB or phone, including CHECK_EXTERNALSTORAGE, CHECK_STORAGE_ERROR and null, gets
     * the external key.
     */
    public static String GetPrefrerenceTAG1(GalleryCacheStorageSetting.CheckWhichStorage whichStorage)
	{
		String RetTag = null;
		
		if(whichStorage == GalleryCacheStorageSetting.CHECK_REMOVALBESTORAGE)
		{
			RetTag = MediaCache_CoverCount1_REMOVEABLE;
		}
		else if(whichStorage == GalleryCacheStorageSetting.CHECK_USBSTORAGE)
		{

			RetTag = MediaCache_CoverCount1_USB;
		}
		else if(whichStorage == GalleryCacheStorageSetting.CHECK_PHONESTORAGE)
		{

			RetTag = MediaCache_CoverCount1_EMMC;
		}
		else 
		{

			RetTag = MediaCache_CoverCount1_EXNTERNAL;
		}
		return RetTag;
	}
	
	/**
	 * Uses the same mapping as GetPrefrerenceTAG1 but onto the second set of cover-count keys, so
	 * each storage keeps its two counts in separate entries.
	 */
	public static String GetPrefrerenceTAG2(GalleryCacheStorageSetting.CheckWhichStorage whichStorage)
	{
		String RetTag = null;
		
		if(whichStorage == GalleryCacheStorageSetting.CHECK_REMOVALBESTORAGE)
		{
			RetTag = MediaCache_CoverCount2_REMOVEABLE;
		}
		else if(whichStorage == GalleryCacheStorageSetting.CHECK_USBSTORAGE)
		{

			RetTag = MediaCache_CoverCount2_USB;
		}
		else if(whichStorage == GalleryCacheStorageSetting.CHECK_PHONESTORAGE)
		{

			RetTag = MediaCache_CoverCount2_EMMC;
		}
		else 
		{

			RetTag = MediaCache_CoverCount2_EXNTERNAL;
		}
		return RetTag;
	}
	/**
	 * Applies the same fallback rule to the Zoe cover-count keys, so an unrecognised kind yields
	 * the external Zoe key.
	 */
	public static String GetZoePrefrerenceTAG(GalleryCacheStorageSetting.CheckWhichStorage whichStorage)
    {
        String RetTag = null;
        
        if(whichStorage == GalleryCacheStorageSetting.CHECK_REMOVALBESTORAGE)
        {
            RetTag = MediaCache_ZoeCoverCount_REMOVEABLE;
        }
        else if(whichStorage == GalleryCacheStorageSetting.CHECK_USBSTORAGE)
        {

            RetTag = MediaCache_ZoeCoverCount_USB;
        }
        else if(whichStorage == GalleryCacheStorageSetting.CHECK_PHONESTORAGE)
        {

            RetTag = MediaCache_ZoeCoverCount_EMMC;
        }
        else 
        {

            RetTag = MediaCache_ZoeCoverCount_EXNTERNAL;
        }
        return RetTag;
    }
	
	/**
	 * Returns false when ctx is null or the write throws. True only means the value was handed to
	 * the editor, not that it reached disk.
	 */
	public static boolean SetCoverCount(Context ctx, int value, String TAG)
	{
		boolean bRet = false;
		try  
		{
			bRet = SetMediaCacheSettingI(ctx, TAG, value);
		}
		catch (Exception e)
		{
			LOG.E("MediaCacheSharePref", "SetCoverCount:"+e);
		}
		
		return bRet;
	}
	/**
	 * Yields -1 for an absent key but 0 if reading throws, for instance a ClassCastException when
	 * the key holds a non-int value. A result of 0 can therefore mean either a stored zero or a
	 * failure.
	 */
	public static int GetCoverCount(Context ctx, String TAG)
	{
		int nRes = 0;
		try  
		{
			nRes = GetMediaCacheSettingI(ctx, TAG , MediaCache_CoverCount_Default);
		}
		catch (Exception e)
		{
			LOG.E("MediaCacheSharePref", "GetCoverCount:"+e);
		}
		return nRes;
	}
	
	
	public static boolean SetMediaCacheSettingI(Context ctx, String TAG, int value) {
        boolean bRet = false;
        if(ctx != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);        
            if(sp != null){
                SharedPreferences.Editor edt= sp.edit();
                if(edt != null){
                    edt.putInt(TAG, value);
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously, so later reads in this process see the value immediately.
                    edt.apply();
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * A null context returns defaultValue unchanged, so a missing context looks the same as an
     * unset key.
     */
    public static int GetMediaCacheSettingI(Context ctx, String TAG, int defaultValue){
        int nRet = defaultValue;
        if(ctx != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);        
            if(sp != null){
                nRet = sp.getInt(TAG, defaultValue);
            }
        }
        return nRet;
    }
}
