/*
 * Resolves storage root paths and thumbnail cache folders for four storage kinds (external,
 * removable, USB, phone), reading them once from DeviceStorageManager into static fields.
 * GetStoragePath runs Init lazily before it reads those fields. GetThumbnailPath and
 * GetCheckWhichStorage read the fields as they are, so they see empty strings until Init has run.
 * A storage kind is chosen by comparing references against the five shared CheckWhichStorage
 * instances, not by comparing the int each one holds.
 */
package com.htc.MediaCacheService;

import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public  class GalleryCacheStorageSetting {
	public static String S_LOG = "GalleryCacheStorageSetting";

	/**
	 * Stays false until Init has read every flag and path, and Init does nothing once it is true.
	 */
	public static boolean mInit = false;
	public static boolean mSupportRemovableStorage = false;
	public static boolean mSupportUsbStorage = false;
	public static boolean mSupportPhoneStorage = false;
	public static String mExternalStorage = "";
	public static String mRemovealbeStorage = "";
	public static String mUsbStroage = "";
	public static String mPhoneStorage = "";

	/**
	 * The path methods match only these exact instances with ==, so a separately constructed
	 * CheckWhichStorage falls to their default branch even if it holds the same int. The
	 * constructor is package-private, so code outside this package cannot create new instances.
	 */
	public static CheckWhichStorage CHECK_STORAGE_ERROR = new CheckWhichStorage(CheckWhichStorage.CHECK_STORAGE_ERROR);
	public static CheckWhichStorage CHECK_EXTERNALSTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_EXTERNALSTORAGE);
	public static CheckWhichStorage CHECK_REMOVALBESTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_REMOVALBESTORAGE);
	public static CheckWhichStorage CHECK_USBSTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_USBSTORAGE);
	public static CheckWhichStorage CHECK_PHONESTORAGE = new CheckWhichStorage(CheckWhichStorage.CHECK_PHONESTORAGE);

	/**
	 * Appended directly to a root path, so a root of "/storage/x" gives
	 * "/storage/x/Android/data/com.htc.album/.thumbnails/".
	 */
	public static String mCachFolder = "/Android/data/com.htc.album/.thumbnails/";

	public static class CheckWhichStorage {

		public static int CHECK_STORAGE_ERROR= -1;
		public static int CHECK_EXTERNALSTORAGE = 1;
		public static int CHECK_REMOVALBESTORAGE = 2;
		public static int CHECK_USBSTORAGE = 3;
		public static int CHECK_PHONESTORAGE = 4;

		int mWhichStorage = CHECK_STORAGE_ERROR;
		CheckWhichStorage(int w)
		{
			mWhichStorage = w;
		}
	}

	/**
	 * Any argument that is not one of the four storage instances, including CHECK_STORAGE_ERROR
	 * and null, gets the external path fetched live from DeviceStorageManager rather than the
	 * cached field.
	 */
	public static String GetStoragePath(CheckWhichStorage w) {
		if( mInit == false )
		{
			Init();
		}
		String mReturn = "";
		if( w == CHECK_EXTERNALSTORAGE){
			mReturn = mExternalStorage;
		}else if( w == CHECK_REMOVALBESTORAGE){
			mReturn = mRemovealbeStorage;
		}else if( w == CHECK_USBSTORAGE){
			mReturn = mUsbStroage;
		}else if( w == CHECK_PHONESTORAGE){
			mReturn = mPhoneStorage;
		}else{
			mReturn = DeviceStorageManager.getExternalStoragePath();
		}
		return mReturn; 
	}
	/**
	 * Init is not called here, so before the first Init a call such as
	 * GetThumbnailPath(CHECK_USBSTORAGE) returns mCachFolder alone, because mUsbStroage is still
	 * "".
	 */
	public static String GetThumbnailPath(CheckWhichStorage w ) {
		String mReturn = "";
		if( w == CHECK_EXTERNALSTORAGE){
			mReturn = mExternalStorage +mCachFolder;
		}else if( w == CHECK_REMOVALBESTORAGE){
			mReturn = mRemovealbeStorage+mCachFolder;
		}else if( w == CHECK_USBSTORAGE){
			mReturn = mUsbStroage + mCachFolder;
		}else if( w == CHECK_PHONESTORAGE){
			mReturn = mPhoneStorage + mCachFolder;
		}else{
			mReturn = DeviceStorageManager.getExternalStoragePath() + mCachFolder;
		}
		return mReturn; 
	}


	// Unknown folders fall back to the external storage
	public static CheckWhichStorage GetCheckWhichStorage(String folder)
	{
		// Checks run in the order USB, phone, removable, external and ignore case; if two roots
		// hold the same string, the earlier check wins. Before Init every root is "", so an empty
		// folder matches USB. A null folder matches nothing and keeps the external default.
		CheckWhichStorage w = CHECK_EXTERNALSTORAGE;
		if( mUsbStroage.equalsIgnoreCase(folder) )
		{
			w=CHECK_USBSTORAGE;
		}else if( mPhoneStorage.equalsIgnoreCase(folder) )
		{
			w=CHECK_PHONESTORAGE;
		}else if( mRemovealbeStorage.equalsIgnoreCase(folder) )
		{
			w = CHECK_REMOVALBESTORAGE;
		}else if( mExternalStorage.equalsIgnoreCase(folder) )
		{
			w= CHECK_EXTERNALSTORAGE;
		}
		return w;
	}

	/**
	 * Later calls leave the cached paths unchanged, so storage mounted or removed after the first
	 * call is not reflected.
	 */
	public static void Init()
	{
		if( mInit == false )
		{
			mSupportRemovableStorage = DeviceStorageManager.isSupportRemovableStorage();
			mSupportUsbStorage = DeviceStorageManager.isSupportUsbStorage();
			mSupportPhoneStorage = DeviceStorageManager.isSupportPhoneStorage();

			mExternalStorage = DeviceStorageManager.getExternalStoragePath();
			mRemovealbeStorage = DeviceStorageManager.getRemovableStoragePath();
			mUsbStroage = DeviceStorageManager.getUsbStoragePath();
			mPhoneStorage = DeviceStorageManager.getPhoneStoragePath();
			mInit = true;
			if(Constants.DEBUG) Log.d(S_LOG,"[GalleryCacheStorageSetting][Init]" + mSupportRemovableStorage + "," + mSupportUsbStorage + "," + mExternalStorage + "," + mRemovealbeStorage + "," + mUsbStroage + ","+ mPhoneStorage );

		}
	}
}
