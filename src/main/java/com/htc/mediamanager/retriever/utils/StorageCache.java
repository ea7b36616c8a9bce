/*
 * Collects lowercased storage root paths, phone storage first and then the removable roots from
 * HtcStorageHelper, and derives for each FOLDER_TYPE the candidate folder paths under every root.
 * An instance computes roots and per-type lists once in its constructor and serves them from a
 * map, while getVirtualFolderPathsDisposable recomputes them on every call. Storage helper
 * failures are logged and become null results instead of exceptions.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.htc.lib1.htcstoragehelper.HtcStorageHelper;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class StorageCache{
	/**
	 * Resolves to "/pictures/screenshots", lowercased with Locale.US like the roots.
	 */
	private static final String FOLDER_SCREENSHOTS = "/" + Environment.DIRECTORY_PICTURES.toLowerCase(Locale.US) + "/screenshots";
	
	/**
	 * Built at class initialisation from getPackageName: a path under /android/data/ ending in
	 * /_tmp_cvt.
	 */
	private static final String FOLDER_TMP_CVT = "/android/data/" + getPackageName() + "/_tmp_cvt";
	
    private ArrayList<String> mStorageRootPaths = null;
    /**
     * Keys only the types that produced at least one path; stays null when no root was found.
     */
    private HashMap<DeviceStorageManagerEx.FOLDER_TYPE, ArrayList<String>> mVirtualFolderMap = null;

    public StorageCache(Context context) {
    	mStorageRootPaths = getAllRoot(context);
    	// With no roots the map is never created, so getVirtualFolderPaths returns null for every
    	// type.
    	if (mStorageRootPaths == null
				|| mStorageRootPaths.size() == 0) {
			return;
		}
    	
    	mVirtualFolderMap = new HashMap<DeviceStorageManagerEx.FOLDER_TYPE, ArrayList<String>>();
		for(DeviceStorageManagerEx.FOLDER_TYPE ft : DeviceStorageManagerEx.FOLDER_TYPE.values()){
    		ArrayList<String> temp = appendFolderNameToRoots(mStorageRootPaths,ft);
    		if(temp != null && temp.size() > 0){
    			mVirtualFolderMap.put(ft, temp);
    		}
    	}
    }
    
    public ArrayList<String> getVirtualFolderPaths(DeviceStorageManagerEx.FOLDER_TYPE ft){
    	// Returns the list instance held in the map, so a caller's changes alter the cache; null
    	// for a type with no paths.
    	return mVirtualFolderMap != null ? mVirtualFolderMap.get(ft) : null;
    }
    
    public static ArrayList<String> getVirtualFolderPathsDisposable(Context context, DeviceStorageManagerEx.FOLDER_TYPE ft){
    	ArrayList<String> roots = getAllRoot(context);
    	return appendFolderNameToRoots(roots,ft);
    }
    
    /**
     * Phone root comes first, then removable roots; returns null rather than an empty list when
     * neither yields a path.
     */
    public static ArrayList<String> getAllRoot(Context context) {
    	final ArrayList<String> result = new ArrayList<String>();
    	final String pPath = getPhoneStorageRoot(context);
    	if (!TextUtils.isEmpty(pPath)) {
    		result.add(pPath);
		}

    	final ArrayList<String> rPaths = getRemovableStorageRoot(context);
    	if (rPaths != null) {
			result.addAll(rPaths);
		}

    	if (result.size() <= 0) {
			return null;
		}

    	return result;
    }
    
    /**
     * Example: roots ["/sdcard"] with MUSIC give ["/sdcard/music", "/sdcard/my music"]. Empty
     * roots are skipped, a type with no case adds nothing, and a null rootPath or an empty result
     * gives null.
     */
    private static ArrayList<String> appendFolderNameToRoots(ArrayList<String> rootPath, DeviceStorageManagerEx.FOLDER_TYPE ft) {
    	ArrayList<String> result = null;
    	if(rootPath != null){
    		result = new ArrayList<String>();
    		for(String root : rootPath){
    			if (TextUtils.isEmpty(root)) continue;
    			
    			switch (ft) {
                case MAGIC_THUMB:
                	result.add(root + "/one gallery");
                    break;
    			case MUSIC:
    				result.add(root + "/music");
    				result.add(root + "/my music");
    				break;
    			case SCREEN_SHOT:
    				result.add(root + FOLDER_SCREENSHOTS);
    				break;
    			case ALL_DOWNLOAD:
    				result.add(root + "/download");
    				result.add(root + "/downloads");
    				break;
    			case CAMERA_SHOT:
    				result.add(root + "/dcim");
    				break;
    			case TEMP_CVT:
    				result.add(root + FOLDER_TMP_CVT);
    				break;
    			default:
    				continue;
    			}
    		}
    		if(result.size() <= 0)
    			result = null;
    	}
    	
    	return result;
    }
    
    private static String getPackageName(){
		return "com.htc.album";
    }

    /**
     * @param context
     * @return the root path of phone storage, or {@code null} when cannot get a valid path.
     */
    private static String getPhoneStorageRoot(Context context) {
        try {
            final File phoneRoot = HtcStorageHelper.getPhoneStorageDir(context);
            if (phoneRoot != null) {
            	// Lowercased with Locale.US so roots and the lowercase folder suffixes share one
            	// case.
            	final String remoteRoot = phoneRoot.getPath().toLowerCase(Locale.US);
				LOG.V("DeviceStorageManagerEx",
						"[getPhoneStorageRoot] phone root:" + remoteRoot);
            	return remoteRoot;
            }
			LOG.W("DeviceStorageManagerEx",
					"[getPhoneStorageRoot] can't get phone root");
        } catch (Exception ex) {
        	LOG.W("DeviceStorageManagerEx","[getPhoneStorageRoot] got exception");
            ex.printStackTrace();
        }
        return null;
    }

    private static ArrayList<String> getRemovableStorageRoot(Context context) {
    	File[] removableRoot = null;
    	ArrayList<String> rPaths = null;
        try {
            removableRoot = HtcStorageHelper.getRemovableStorageDirs(context);
			if (removableRoot != null) {
				rPaths = null;
				int length = removableRoot.length;
                File f = null;
                for (int i = 0; i < length; i++){
					// Null entries are skipped and the list is created on the first non-null root,
					// so it stays null when the array is empty or all null.
					if ((f = removableRoot[i]) != null) {
						final String rRoot = f.getPath()
								.toLowerCase(Locale.US);
						LOG.V("DeviceStorageManagerEx",
								"[getRemovableStorageRoot] removable root:"
										+ rRoot);
						if (rPaths == null) {
							rPaths = new ArrayList<String>();
						}
						rPaths.add(rRoot);
					}
				}
            } else {
				LOG.W("DeviceStorageManagerEx",
						"[getRemovableStorageRoot] can't get removable roots");
            }
        } catch (Exception ex) {
			// An exception partway through is logged and the roots collected so far are still
			// returned.
			LOG.W("DeviceStorageManagerEx",
					"[getRemovableStorageRoot] got exception");
            ex.printStackTrace();
        }
        return rPaths;
    }	
}
