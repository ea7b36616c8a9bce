/*
 * Resolves and caches the mount paths of up to four storage kinds (external, removable, USB,
 * phone) and converts between those paths, integer codes and shared CheckWhichStorage instances.
 * Init fills the static path and support fields once. GetStoragePath and
 * GetCheckWhichStorage(String) call it lazily on first use, while GetCheckWhichStorage(int) needs
 * no paths. Callers name a storage by one of the public static instances, because every lookup
 * compares instances by reference rather than by code.
 */
package com.htc.mediamanager.updatefavorite;

import android.os.Environment;

import com.htc.lib0.HDKLib0Util;
import com.htc.lib3.android.os.HtcEnvironment;
import com.htc.mediamanager.LOG;

public class GalleryCacheStorageSetting
{
    public static String S_LOG = "GalleryCacheStorageSetting";
	public static boolean mInit = false;
	public static boolean mSupportRemovableStorage = false;
	public static boolean mSupportUsbStorage = false;
	public static boolean mSupportPhoneStorage = false;
	public static String mExternalStorage = "";
	public static String mRemovealbeStorage = "";
	public static String mUsbStroage = "";
	public static String mPhoneStorage = "";

	/**
	 * Wraps an integer storage code. The constructor is package-private and the lookups below
	 * match by identity, so only the five static instances declared after this class are
	 * recognised.
	 */
	public static class CheckWhichStorage
	{
	    public static int CHECK_STORAGE_ERROR = -1;
		public static int CHECK_EXTERNALSTORAGE = 1; 
		public static int CHECK_REMOVALBESTORAGE = 2; 
		public static int CHECK_USBSTORAGE = 3; 
		public static int CHECK_PHONESTORAGE = 4; 
		
		int mWhichStorage = CHECK_STORAGE_ERROR;
		
		CheckWhichStorage(int whichStorage)
		{
			mWhichStorage = whichStorage;
		}
	};
	
	public static CheckWhichStorage CHECK_STORAGE_ERROR = new CheckWhichStorage(CheckWhichStorage.CHECK_STORAGE_ERROR);
	public static CheckWhichStorage CHECK_EXTERNALSTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_EXTERNALSTORAGE);
	public static CheckWhichStorage CHECK_REMOVALBESTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_REMOVALBESTORAGE);
	public static CheckWhichStorage CHECK_USBSTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_USBSTORAGE);
	public static CheckWhichStorage CHECK_PHONESTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_PHONESTORAGE);
	
	private static double[] MIN_SPACE_DIV_BLOCK_SIZE = new double[] {-1, -1, -1, -1};
	
	/**
	 * Any instance other than the four known ones, including CHECK_STORAGE_ERROR or null, falls
	 * through to the external storage directory read fresh from Environment rather than the cached
	 * mExternalStorage.
	 */
	public static String GetStoragePath(CheckWhichStorage whichStorage)
	{
		if( !mInit )
			Init();
		
		if(whichStorage == CHECK_EXTERNALSTORAGE)
		{
			return mExternalStorage;
		}
		else if(whichStorage == CHECK_REMOVALBESTORAGE)
		{
			return mRemovealbeStorage;
		}
		else if(whichStorage == CHECK_USBSTORAGE)
		{
			return mUsbStroage;
		}
		else if(whichStorage == CHECK_PHONESTORAGE)
		{
			return mPhoneStorage;
		}
		
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * Matches case-insensitively in the order USB, phone, removable, external, so if two cached
	 * paths are equal the earlier kind wins. A null or unmatched path, for example "/mnt/other",
	 * yields CHECK_EXTERNALSTORAGE, never CHECK_STORAGE_ERROR.
	 */
	public static CheckWhichStorage GetCheckWhichStorage(String path)
	{
		if( !mInit )
			Init();
		
		if( mUsbStroage.equalsIgnoreCase(path) == true)
		{
			return CHECK_USBSTORAGE;
		}
		else if( mPhoneStorage.equalsIgnoreCase(path) == true)
		{
            return CHECK_PHONESTORAGE;
        }
		else if( mRemovealbeStorage.equalsIgnoreCase(path) == true)
		{
            return CHECK_REMOVALBESTORAGE;
        }
		else if( mExternalStorage.equalsIgnoreCase(path) == true)
		{
            return CHECK_EXTERNALSTORAGE;
        }
		
		return CHECK_EXTERNALSTORAGE;
	}
	/**
	 * Maps a stored code back to its shared instance. -1 and any unknown code map to
	 * CHECK_EXTERNALSTORAGE, so 2 gives CHECK_REMOVALBESTORAGE and 7 gives CHECK_EXTERNALSTORAGE.
	 */
	public static CheckWhichStorage GetCheckWhichStorage(int nType)
	{
		if( CheckWhichStorage.CHECK_EXTERNALSTORAGE == nType)
        {
            return CHECK_EXTERNALSTORAGE;
        }
		else if( CheckWhichStorage.CHECK_PHONESTORAGE == nType)
        {
            return CHECK_PHONESTORAGE;
        }
		else if( CheckWhichStorage.CHECK_REMOVALBESTORAGE == nType)
        {
            return CHECK_REMOVALBESTORAGE;
        }
		else if( CheckWhichStorage.CHECK_USBSTORAGE== nType)
        {
            return CHECK_USBSTORAGE;
        }
		
		return CHECK_EXTERNALSTORAGE;
	}
	
	public static void Init()
	{
		if( !mInit )
		{
			// If any HtcEnvironment call throws HDKException, the fields after it keep their
			// earlier values (initially false or empty). mInit is still set below, so Init does
			// not try again.
			try {
				mSupportRemovableStorage = HtcEnvironment.hasRemovableStorageSlot();
				mSupportUsbStorage = HtcEnvironment.hasUsbDeviceSlot();
				mSupportPhoneStorage = HtcEnvironment.hasPhoneStorage();
				
				mRemovealbeStorage = HtcEnvironment.getRemovableStorageDirectory().getPath();
				mUsbStroage = HtcEnvironment.getUsbDeviceDirectory().getPath();
				mPhoneStorage = HtcEnvironment.getPhoneStorageDirectory().getPath();
			} catch (HDKLib0Util.HDKException e) {
				e.printStackTrace();
			}
			
			mExternalStorage = Environment.getExternalStorageDirectory().getPath();
			
			mInit = true;
			
			LOG.D(S_LOG, "[GalleryCacheStorageSetting][Init]"+mSupportRemovableStorage+","+mSupportUsbStorage+","+mExternalStorage
					+","+mRemovealbeStorage+","+mUsbStroage+","+mPhoneStorage);
		}
	}
	
	
}
