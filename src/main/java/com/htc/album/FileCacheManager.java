/*
 * Stores and reloads Java-serialized objects as app-private files, one file per service, user ID
 * and list type. All three methods build the file name the same way, as service + "_" + uid +
 * extension, so a later read or existence check finds a cached object only if it uses the same
 * three values as the write. A null context or null uid makes every method do nothing, returning
 * false or null. Failures are logged and swallowed rather than thrown.
 */
package com.htc.album;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileCacheManager {

    private static final String LOG_TAG = FileCacheManager.class.getName();
    
    public static String CACHE_LOCAL = "local";
    public static String CACHE_ACTIVEUSER = "active.user";
    
    public static String EXTENSION_CACHEFOLDERLIST = ".flist";
    public static String EXTENSION_CACHEFRIENDLIST = ".clist";
    public static String EXTENSION_CACHEALBUMLIST  = ".alist";
    public static String EXTENSION_CACHEPHOTOLIST  = ".plist";
    public static String EXTENSION_CACHERECENTLIST = ".ruplist";
    
    /**
     * Tests for the cache file by opening it, so any failure to open, not only absence, reports
     * false.
     */
    public static boolean isFileCacheExist(final Context context, final String szService, final String szUID, final String szExtension){
        boolean bResult = false;
        FileInputStream fis = null;
        
        if (context != null && null != szUID) {
            // For example, service "local", uid "42" and ".alist" give "local_42.alist"; a null
            // service becomes the text "null".
            String szFileName = szService + "_" + szUID + szExtension;
            try {
            	fis = context.openFileInput(szFileName);
            	bResult = true;
            } catch (Exception e){
            	bResult = false;
                Log.e(LOG_TAG, "[HTCAlbum][FileCacheManager][isFileCacheExist]: Exception: " + e.getMessage());
                e.printStackTrace();
            }
            
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "[HTCAlbum][FileCacheManager][isFileCacheExist]: " + bResult);
        }
        
        return bResult;
    }
	
    /**
     * The object must be Serializable, and the caller owns the choice of extension that later
     * selects it for reading.
     */
    public static void putToFileCacheList(final Context context, final String szService, 
    		final String szUID, Object objList, final String szExtension){
    	        
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        Log.d(LOG_TAG, "[HTCAlbum][FileCacheManager][putToFileCacheList]: Begin");
        if(context != null && null != szUID){
            String szFileName = szService + "_" + szUID + szExtension;
            try {
            	// MODE_PRIVATE replaces any earlier file of the same name rather than appending to
            	// it.
            	fos = context.openFileOutput(szFileName, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                // A write failure is only logged, and the file may already have been emptied when
                // it was opened.
                oos.writeObject(objList);
                oos.close();
    
                Log.d(LOG_TAG, "[HTCAlbum][FileCacheManager][putToFileCacheList]: " + szFileName);  
            } catch(Exception e){
                Log.e(LOG_TAG, "[HTCAlbum][FileCacheManager][putToFileCacheList]: Exception: " + e.getMessage());  
                e.printStackTrace();
            }
            
            // These closes cover the path where an exception skipped the close inside the try
            // block.
            if(oos != null){
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            Log.d(LOG_TAG, "[HTCAlbum][FileCacheManager][putToFileCacheFriendList]: End");
        }
    }
    
    /**
     * Returns the deserialized object, which the caller must cast, or null when the file is
     * missing, unreadable or holds a class that cannot be loaded.
     */
    public static Object getFromFileCache(final Context context, final String szService, 
    		final String szUID, final String szExtension){
        
        Object objList = null;
        FileInputStream fis = null;
        
        if (context != null && null != szUID) {
            String szFileName = szService + "_" + szUID + szExtension;
            try {
            	fis = context.openFileInput(szFileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                objList = ois.readObject();
    
                Log.d(LOG_TAG, "[HTCAlbum][FileCacheManager][getFromFileCache]: " + szFileName);
            } catch (Exception e){
                Log.e(LOG_TAG, "[HTCAlbum][FileCacheManager][getFromFileCache]: Exception: " + e.getMessage());
            }
            
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return objList;
    }

}
