/*
 * Maps the five storage kinds to their thumbnail cache directories and reports whether each
 * storage is mounted. Storage values are compared by identity, so callers use the shared
 * constants, and WhichStorage turns a numeric id back into one. Each path is built lazily and
 * cached in a static field. The root is the DeviceStorageManager mount path plus a fixed suffix,
 * lower-cased; for INTERNAL it is CacheCountDef.INTERNAL_THUMB_ROOT instead. The version path is
 * that root plus "250" and a trailing slash. initInternalStoragePath has to run before the first
 * internal lookup, because the internal root is built once from whatever INTERNAL_THUMB_ROOT holds
 * at that moment, and a null there becomes the text "null".
 */
package com.htc.opensense2.album.cache;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class CacheStorage {
	
	
	/**
	 * Identity is what matters, not id; id is read only by WhichStorage.
	 */
	public static class Storage {
		public Storage(int which) {
			id = which;
		}	
		
		public int id = 0;
	}
	
	public static final Storage EXTERNAL  = new Storage(1);
	public static final Storage REMOVABLE = new Storage(2);
	public static final Storage USB = new Storage(3);
	public static final Storage PHONE   = new Storage(4);
	public static final Storage INTERNAL = new Storage(5);
	/**
	 * Returned by WhichStorage for unknown ids. GetCachThumbnailPath treats it as external, and
	 * isSotrageMounted reports it as not mounted.
	 */
	public static final Storage UNKNOW = new Storage(0);
	
	 /**
	  * One lock guards all ten cached path fields. It must be reentrant because each version-path
	  * getter calls a root getter while already holding it.
	  */
	 private static ReentrantLock mLocker = new ReentrantLock(); 
	private static String m_szExternalThumbRoot = null;
	private static String m_szRemovealbeThumbRoot = null;
	private static String m_szUsbThumbRoot = null;
	private static String m_szPhoneThumbRoot = null;	
	private static String m_szInternalThumbRoot = null;
	
	private static String m_szExternalThumbVersionPath = null;
	private static String m_szRemovealbeThumbVersionPath = null;
	private static String m_szUsbThumblVersionPath = null;
	private static String m_szPhoneThumbVersionPath = null;	
	private static String m_szInternalThumbVersionPath = null;
	
	
	/**
	 * Any type other than the five named constants gets the external path.
	 */
	public static final String GetCachThumbnailPath(  CacheStorage.Storage type ) {
		String strCachePath ;		
		if( CacheStorage.EXTERNAL == type) {
			strCachePath = getExternalVersionPath();
		}
		else if( CacheStorage.REMOVABLE == type) {
			strCachePath = getRemovableVersionPath();
		}
		else if( CacheStorage.USB == type) {
			strCachePath = getUSBThumbVersionPath();
		}
		else if( CacheStorage.PHONE == type) {
			strCachePath = getPhoneThumbVersionPath();
		}
		else if( CacheStorage.INTERNAL == type) {
			strCachePath = getInternalThumbVersionPath();
		}
		else { //default return external path
			strCachePath = getExternalVersionPath();
		}
		
		return strCachePath;
	}
	 
	/**
	 * INTERNAL is always reported mounted, since its root comes from the app's cache directory
	 * rather than from removable media.
	 */
	public static boolean isSotrageMounted(Storage whichstorage) {		
		boolean ret = false;
		if (whichstorage == EXTERNAL) {
			ret = DeviceStorageManager.isExternalMediaMounted();
		} else if (whichstorage == REMOVABLE) {
			ret = DeviceStorageManager.isRemovableMediaMounted();
		} else if (whichstorage == USB) {
			ret = DeviceStorageManager.isUsbMediaMounted();
		} else if (whichstorage == PHONE) {
			ret = DeviceStorageManager.isPhoneMediaMounted();
		} else if (whichstorage == INTERNAL) {
			ret = true;
		}
		return ret;
	}
	

	/**
	 * For example, 3 gives USB and 9 gives UNKNOW.
	 */
	public static final CacheStorage.Storage WhichStorage( int storage_id )
	{
		
		return (CacheStorage.EXTERNAL.id == storage_id)? CacheStorage.EXTERNAL
	    			: (CacheStorage.REMOVABLE.id == storage_id) ? CacheStorage.REMOVABLE
	    			: (CacheStorage.USB.id == storage_id)? CacheStorage.USB
	    			: (CacheStorage.PHONE.id == storage_id) ? CacheStorage.PHONE	    			
	    			: (CacheStorage.INTERNAL.id == storage_id) ? CacheStorage.INTERNAL	
	    			: CacheStorage.UNKNOW;
	}
	
	/**
	 * Only the first call that finds a context and a cache directory sets the root. A null context
	 * or directory leaves it null, so a later call can try again.
	 */
	public static final void initInternalStoragePath(Context c)
	{
		if(CacheCountDef.INTERNAL_THUMB_ROOT == null)
		{
			if(c != null)
			{			
				// The timing feeds only the debug log.
				long start = System.currentTimeMillis();
				
				File f = c.getCacheDir();			
							
				if(f != null)
				{								
					String strInternalPath = f.getAbsolutePath();
						
					if(strInternalPath != null)
					{
						// The trailing slash lets getInternalThumbRoot append "thumbnails/"
						// directly. For example, "/x/cache" becomes "/x/cache/thumbnails/" and
						// then "/x/cache/thumbnails/250/".
						if(!strInternalPath.endsWith("/"))
							strInternalPath += "/";
						CacheCountDef.INTERNAL_THUMB_ROOT = strInternalPath;
						
					}					
				}	
								
				if(Constants.DEBUG)
				{
					long cost = System.currentTimeMillis() - start;
					Log.d2("CacheStorage", "[initInternalStoragePath] cost: ", cost, ", root: " + CacheCountDef.INTERNAL_THUMB_ROOT);	
				}
			}
			
			
		}
	}	
	
	/**
	 * Returns the cached value without locking once it is set. Otherwise it rechecks under the
	 * lock, so concurrent first callers build the path only once.
	 */
	private static final String getExternalThumbRoot() {
		if (m_szExternalThumbRoot != null){
			return m_szExternalThumbRoot;
		} else {
			mLocker.lock();
			try {
				if (m_szExternalThumbRoot == null) {
					// The whole string is lower-cased, including the mount path that
					// DeviceStorageManager returned.
					String sPath = DeviceStorageManager.getExternalStoragePath() + "/Android/data/com.htc.album/.thumbnails/";
					m_szExternalThumbRoot = sPath.toLowerCase(Locale.US);
				}
			} finally {
				mLocker.unlock();
			}
			return m_szExternalThumbRoot;
		}
	}
	private static final String getRemovableThumbRoot() {
		if (m_szRemovealbeThumbRoot != null){
			return m_szRemovealbeThumbRoot;
		} else {
			mLocker.lock();
			try {
				if (m_szRemovealbeThumbRoot == null) {
					String sPath = DeviceStorageManager.getRemovableStoragePath() + "/Android/data/com.htc.album/.thumbnails/";
					m_szRemovealbeThumbRoot = sPath.toLowerCase(Locale.US);
				}
			} finally {
				mLocker.unlock();
			}
			return m_szRemovealbeThumbRoot;
		}
	}
	private static final String getUsbThumbRoot() {
		if (m_szUsbThumbRoot != null){
			return m_szUsbThumbRoot;
		} else {
			mLocker.lock();
			try {
				if (m_szUsbThumbRoot == null) {
					String sPath = DeviceStorageManager.getUsbStoragePath() + "/Android/data/com.htc.album/.thumbnails/";
					m_szUsbThumbRoot = sPath.toLowerCase(Locale.US);
				}
			} finally {
				mLocker.unlock();
			}
			return m_szUsbThumbRoot;
		}
	}
	private static final String getPhoneThumbRoot() {
		if (m_szPhoneThumbRoot != null){
			return m_szPhoneThumbRoot;
		} else {
			mLocker.lock();
			try {
				if (m_szPhoneThumbRoot == null) {
					String sPath = DeviceStorageManager.getPhoneStoragePath() + "/Android/data/com.htc.album/.thumbnails/";
					m_szPhoneThumbRoot = sPath.toLowerCase(Locale.US);
				}
			} finally {
				mLocker.unlock();
			}
			return m_szPhoneThumbRoot;
		}
	}
	private static final String getInternalThumbRoot() {
		if (m_szInternalThumbRoot != null){
			return m_szInternalThumbRoot;
		} else {
			mLocker.lock();
			try {
				if (m_szInternalThumbRoot == null) {
					// Not lower-cased, unlike the other roots, so the path keeps the case of the
					// cache directory.
					m_szInternalThumbRoot = CacheCountDef.INTERNAL_THUMB_ROOT + "thumbnails/";
				}
			} finally {
				mLocker.unlock();
			}
			return m_szInternalThumbRoot;
		}
	}
	
	/**
	 * Appends "250" and then a slash. The slash check runs before the field is assigned, so the
	 * stored value is already final.
	 */
	private static final String getExternalVersionPath() {
		if (m_szExternalThumbVersionPath != null){
			return m_szExternalThumbVersionPath;
		} else {
			mLocker.lock();
			try {
				if (m_szExternalThumbVersionPath == null) {
					String sPath = getExternalThumbRoot() + "250"; 
					if(false == sPath.endsWith("/")){				
						sPath = sPath + "/";
					}
					m_szExternalThumbVersionPath = sPath;
				}
			} finally {
				mLocker.unlock();
			}
			return m_szExternalThumbVersionPath;
		}
	}
	private static final String getRemovableVersionPath() {
		if (m_szRemovealbeThumbVersionPath != null){
			return m_szRemovealbeThumbVersionPath;
		} else {
			mLocker.lock();
			try {
				if (m_szRemovealbeThumbVersionPath == null) {
					// Stored first and given its slash in a second step, still under the lock.
					m_szRemovealbeThumbVersionPath = getRemovableThumbRoot() + "250"; 
				}
				if (false == m_szRemovealbeThumbVersionPath.endsWith("/")) {
					m_szRemovealbeThumbVersionPath = m_szRemovealbeThumbVersionPath + "/";
				}
			} finally {
				mLocker.unlock();
			}
			return m_szRemovealbeThumbVersionPath;
		}
	}
	/**
	 * Has no unlocked fast path, so every call takes the lock.
	 */
	private static final String getUSBThumbVersionPath() {
		mLocker.lock();
		try {
			if (m_szUsbThumblVersionPath == null) {
				m_szUsbThumblVersionPath = getUsbThumbRoot() + "250"; 
			}
			if (false == m_szUsbThumblVersionPath.endsWith("/")) {
				m_szUsbThumblVersionPath = m_szUsbThumblVersionPath+ "/";
			}
		} finally {
			mLocker.unlock();
		}
		return m_szUsbThumblVersionPath;
	}
	private static final String getPhoneThumbVersionPath() {
		if (m_szPhoneThumbVersionPath != null){
			return m_szPhoneThumbVersionPath;
		} else {
			mLocker.lock();
			try {
				if (m_szPhoneThumbVersionPath == null) {
					m_szPhoneThumbVersionPath = getPhoneThumbRoot() + "250"; 
				}
				if (false == m_szPhoneThumbVersionPath.endsWith("/")) {
					m_szPhoneThumbVersionPath = m_szPhoneThumbVersionPath+ "/";
				}
			} finally {
				mLocker.unlock();
			}
			return m_szPhoneThumbVersionPath;
		}
	}
	
	/**
	 * Public because CacheInfo uses it to create the internal folder tree.
	 */
	public static final String getInternalThumbVersionPath() {
		if (m_szInternalThumbVersionPath != null){
			return m_szInternalThumbVersionPath;
		} else {
			mLocker.lock();
			try {
				if (m_szInternalThumbVersionPath == null) {
					m_szInternalThumbVersionPath = getInternalThumbRoot() + "250"; 
				}
				if (false == m_szInternalThumbVersionPath.endsWith("/")) {
					m_szInternalThumbVersionPath = m_szInternalThumbVersionPath + "/";
				}
			} finally {
				mLocker.unlock();
			}	
			return m_szInternalThumbVersionPath;
		}
	}	
	
}
