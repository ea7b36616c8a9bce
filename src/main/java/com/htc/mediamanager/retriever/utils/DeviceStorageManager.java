/*
 * Decides which storage volume and which well-known media folder a file path falls under, using
 * only string prefix checks on paths. Volume roots and support flags are read once in static
 * initializers. A flag recording whether the environment helper call succeeds picks between two
 * strategies. When it succeeds, each isFileIn... method tests fixed per-volume folders that are
 * built lazily from those roots and cached in static fields. Otherwise it derives roots at run
 * time from Context.getExternalFilesDirs and appends folder suffixes chosen by FOLDER_TYPE. Every
 * check ends in isFileInRoot, and callers running many checks can bracket them with
 * setCacheExternalRoots and releaseCacheExternalRoots so the roots are not queried again for each
 * path.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.os.Environment;

import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;
import com.htc.lib3.android.os.HtcEnvironment;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every member is static, so the class holds process-wide state and is used without instances.
 */
public class DeviceStorageManager {
    /**
     * Support flags and volume roots are final and fixed when the class loads; a flag stays false
     * and a root stays null when its lookup throws.
     */
    private final static boolean m_bSupportPhoneStorage;
    private final static boolean m_bSupportRemovableStorage;
    private final static boolean m_bSupportUsbStorage;
    private final static String m_szExternalStoragePath;
    private final static String m_szRemovableStoragePath;
    private final static String m_szPhoneStoragePath;
    private final static String m_szUsbStoragePath;
    private final static String m_szDefaultStoragePath;
    private final static String TAG = "DeviceStorageManager";

    /**
     * True when the environment helper's hasPhoneStorage call completed without throwing; it
     * selects fixed-root checks over context-derived roots throughout the class.
     */
    private final static boolean mIsHDKLib3Existed;

    /**
     * Lazily built folder paths: each starts null, is filled by its getter on first use, is
     * lowercased with Locale.US, and is then reused for the life of the process.
     */
    private static String m_szExternalDownloadPath = null;
    private static String m_szExternalDownloadsPath = null;
    private static String m_szRemovableDownloadPath = null;
    private static String m_szRemovableDownloadsPath = null;
    private static String m_szPhoneDownloadPath = null;
    private static String m_szPhoneDownloadsPath = null;

    private static String m_szExternalScreenshotsPath = null;
    private static String m_szRemovableScreenshotsPath = null;
    private static String m_szPhoneScreenshotsPath = null;

    private static String m_szExternalCameraPath = null;
    private static String m_szRemovableCameraPath = null;
    private static String m_szPhoneCameraPath = null;

    private static String m_szExternalMusicPath = null;
    private static String m_szExternalMyMusicPath = null;
    private static String m_szRemovableMusicPath = null;
    private static String m_szRemovableMyMusicPath = null;
    private static String m_szPhoneMusicPath = null;
    private static String m_szPhoneMyMusicPath = null;

    private static String m_szExternalTmpCvtPath = null;
    private static String m_szRemovableTmpCvtPath = null;
    private static String m_szPhoneTmpCvtPath = null;
    private static String m_szUsbTmpCvtPath = null;

    private static String m_szExternalMagicThumbPath = null;
    private static String m_szRemovableMagicThumbPath = null;
    private static String m_szPhoneMagicThumbPath = null;

    /**
     * Folder names arrive lowercased from a static initializer; the full path array is built from
     * them on first demand and then cached.
     */
    private static String[] mVideoHighlightFolderNames = null;
    private static String[] mVideoHighlightFullPathArray = null;

    /**
     * Roots captured by setCacheExternalRoots; while this is null, every virtual folder lookup
     * queries the context again.
     */
    private static ArrayList<String> mCacheExternalRoots = null; 

    public static boolean isHDKExisted() {
        return mIsHDKLib3Existed;
    }

    /**
     * Caches only in the context-derived mode, because in HDK mode getExternalRoots just logs and
     * returns null. The cached roots stay in use until releaseCacheExternalRoots, so a volume
     * mounted or removed in between is not seen.
     */
    public static void setCacheExternalRoots(Context context) {
        if(!isHDKExisted()) {
            mCacheExternalRoots = getExternalRoots(context);
        }
    }

    /**
     * After this, later lookups call getExternalRoots again on every check.
     */
    public static void releaseCacheExternalRoots() {
        mCacheExternalRoots = null;
    }

    /**
     * Each constant selects the suffixes that appendFolderNameToRoots adds to every root;
     * ALL_DOWNLOAD and MUSIC each yield two folders per root.
     */
    public enum FOLDER_TYPE {
        CAMERA_SHOT,
        ALL_DOWNLOAD,
        SCREEN_SHOT,
        MUSIC,
        TEMP_CVT,
        MAGIC_THUMB
    };

    /**
     * Returns true at the first candidate folder that contains the path. Passing true to
     * isFileInRoot lowercases the caller's path, so it can meet the lowercase roots and suffixes.
     * With no roots there are no folders, and the result is false.
     */
    private static boolean isFileInVirtualFolder(Context context, String filepath, FOLDER_TYPE folderType) {
        boolean bExist = false;
        // Prefers the cached roots, so a batch of checks does not query the context once per file.
        ArrayList<String> rootList = mCacheExternalRoots != null ? mCacheExternalRoots : getExternalRoots(context);
        ArrayList<String> folders = appendFolderNameToRoots(rootList, folderType);
        if(folders != null) {
            for(String folder : folders) {
                if(folder != null) {
                    bExist = isFileInRoot(folder,filepath, true);
                    if(bExist) {
                        break;
                    }
                }
            }
        }

        return bExist;
    }

    /**
     * Builds candidate folder paths in root order. For example, roots /storage/emulated/0 and
     * /storage/sd with ALL_DOWNLOAD give four paths: download and then downloads for each root.
     */
    private static ArrayList<String> appendFolderNameToRoots(ArrayList<String> roots, FOLDER_TYPE folderType) {
        ArrayList<String> paths = new ArrayList<String>();
        if(roots != null) {
            for(String root : roots) {
                if(root != null) {
                    switch (folderType) {
                        case CAMERA_SHOT:
                            paths.add(root + "/dcim");
                            break;
                        case ALL_DOWNLOAD:
                            paths.add(root + "/download");
                            paths.add(root + "/downloads");
                            break;
                        case SCREEN_SHOT:
                            // Only this case lowercases, because the platform Pictures directory
                            // name has capitals; the other suffixes are already written in
                            // lowercase.
                            paths.add((root + "/" + Environment.DIRECTORY_PICTURES + "/screenshots").toLowerCase(Locale.US));
                            break;
                        case MUSIC:
                            paths.add(root + "/music");
                            paths.add(root + "/my music");
                            break;
                        case TEMP_CVT:
                            paths.add(root + "/android/data/com.htc.album/_tmp_cvt");
                            break;
                        case MAGIC_THUMB:
                            paths.add(root + "/one gallery");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // An empty list becomes null, so callers test for null rather than for size.
        if(paths.size() <= 0) paths = null;
        return paths;
    }

    /**
     * Derives volume roots from the app-specific external directories the context reports, one per
     * volume, by cutting each path before /android/data/. For example,
     * /storage/emulated/0/Android/data/pkg/files lowercases to a string where the marker starts at
     * index 19, which gives the root /storage/emulated/0.
     */
    private static ArrayList<String> getExternalRoots(Context context) {
        String path = null;
        int index = -1;
        ArrayList<String> storageRoots = new ArrayList<String>();
        if(isHDKExisted()) {
            // In HDK mode the list stays empty, so the method returns null after this warning.
            LOG.W(TAG, "[getExternalRoots] HDK is existed, should not be here"); 
        } else {
            File[] files = null;
            if(context != null) {
                files = context.getExternalFilesDirs(null);
            }
            if(files != null) {
                for(File f : files) {
                    // Null entries, which the platform reports for volumes that are not available,
                    // are skipped.
                    if(f != null) {
                        try {
                            if(f.getAbsolutePath() != null) {
                                path = f.getAbsolutePath().toLowerCase(Locale.US);
                                index = path.indexOf("/android/data/");
                                // Requiring an index above zero leaves out a path that starts with
                                // the marker, since it would give an empty root.
                                if(index > 0) {
                                    String root = new String(path.substring(0, index));
                                    if(root != null && root.length() > 0) {
                                        storageRoots.add(root);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing entry is logged and skipped, and the remaining volumes are
                            // still scanned.
                            LOG.W(TAG, "[getExternalRoots] exception in analysis external storage root path");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if(LOG.isDebug()) {
            for(String root : storageRoots) {
                LOG.D(TAG, "[getExternalRoots]: find root: " + root);
            }
        }
        // No roots gives null, which appendFolderNameToRoots turns into null folders and every
        // virtual check into false.
        if(storageRoots.size() <= 0) storageRoots = null;

        return storageRoots;
    }

    /**
     * Lists the same candidate folders that the context-derived checks test; returns null rather
     * than an empty list when no root is found.
     */
    public static ArrayList<String> getVirtualFolderPaths(Context context,FOLDER_TYPE folderType) {
        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> rootList = mCacheExternalRoots != null ? mCacheExternalRoots : getExternalRoots(context);
        folderList = appendFolderNameToRoots(rootList, folderType);
        if(LOG.isDebug()) {
            if(folderList != null) {
                for(String path : folderList) {
                    LOG.D(TAG, "[getVirtualFolderPaths] path: " + path);
                }
            } else {
                LOG.D(TAG, "[getVirtualFolderPaths] can't find any path"); 
            }
        }
        if(folderList == null || folderList.size() <= 0) folderList = null;

        return folderList;
    }

    static {
        // Probe only: any Exception from the call marks the helper as absent, and the returned
        // value is ignored here and read again in the next block.
        boolean bRet = true;
        try {
            HtcEnvironment.hasPhoneStorage();
        } catch (Exception e) {
            bRet = false;
        }
        mIsHDKLib3Existed = bRet;
        LOG.I(TAG, "[mIsHDKLib3Existed] HDK lib3 is " + (mIsHDKLib3Existed ? "" : "not ") + "existed");
    }

    static {
        // This flag and each one below falls back to false on an exception, and each root falls
        // back to null, so code reads the matching flag before relying on a root.
        boolean bRet = false;
        try {
            bRet = HtcEnvironment.hasPhoneStorage();
        } catch (Exception e) {
            LOG.E(TAG, "[m_bSupportPhoneStorage] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_bSupportPhoneStorage = bRet;
    }

    static {
        boolean bRet = false;
        try {
            bRet = HtcEnvironment.hasRemovableStorageSlot();
        } catch (Exception e) {
            LOG.E(TAG, "[m_bSupportRemovableStorage] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_bSupportRemovableStorage = bRet;
    }

    static {
        boolean bRet = false;
        try {
            bRet = HtcEnvironment.hasUsbDeviceSlot();
        } catch (Exception e) {
            LOG.E(TAG, "[m_bSupportUsbStorage] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_bSupportUsbStorage = bRet;
    }

    static {
        // This root comes straight from the platform API and, unlike the other roots, is not
        // wrapped in a try block.
        m_szExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
    }

    static {
        String szPath = null;
        try {
            szPath = HtcEnvironment.getRemovableStorageDirectory().getPath();
        } catch (Exception e) {
            LOG.E(TAG, "[m_szRemovableStoragePath] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_szRemovableStoragePath = szPath;
    }
    
    static {
        String szPath = null;
        try {
            szPath = HtcEnvironment.getPhoneStorageDirectory().getPath();
        } catch (Exception e) {
            LOG.E(TAG, "[m_szPhoneStoragePath] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_szPhoneStoragePath = szPath;
    }
    
    static {
        String szPath = null;
        try {
            szPath = HtcEnvironment.getUsbDeviceDirectory().getPath();
        } catch (Exception e) {
            LOG.E(TAG, "[m_szUsbStoragePath] exception : " + e.getMessage());
            e.printStackTrace();
        }
        m_szUsbStoragePath = szPath;
    }
    
    static {
        // Static blocks run in textual order, so this block must stay after the one that assigns
        // the external root in order to read it.
        m_szDefaultStoragePath = m_szExternalStoragePath;
    }
    
    static {
        // Names are lowercased once, so the full paths built from them can match lowercased file
        // paths. A null result leaves the highlight path array null and every highlight check
        // false.
        String[] temp = VideoHighlightsPlayerLoader.getVideoExportFolders();
        if(temp != null) {
            mVideoHighlightFolderNames = new String[temp.length];
            String sLog = "";
            for(int i = 0; i < temp.length;i++) {
                mVideoHighlightFolderNames[i] = temp[i].toLowerCase(Locale.US);
                sLog += " '" + mVideoHighlightFolderNames[i] + "' ";
            }
            LOG.I(TAG, "[VideoHighlightsPlayerLoader.getVideoExportFolders()] : " + sLog);
        } else {
            mVideoHighlightFolderNames = null;
            LOG.W(TAG, "[VideoHighlightsPlayerLoader.getVideoExportFolders()] : null");
        }
    }

    static {
        // The full path array stays null until the first getVideoHighlightFullPathArray call fills
        // it.
        mVideoHighlightFullPathArray = null;
    }

    public static boolean isSupportPhoneStorage() {
        return m_bSupportPhoneStorage;
    }

    public static boolean isSupportRemovableStorage() {
        return m_bSupportRemovableStorage;
    }

    public static boolean isSupportUsbStorage() {
        return m_bSupportUsbStorage;
    }

    public static String getExternalStoragePath() {
        return m_szExternalStoragePath;
    }

    public static String getRemovableStoragePath() {
        return m_szRemovableStoragePath;
    }

    public static String getPhoneStoragePath() {
        return m_szPhoneStoragePath;
    }

    public static String getUsbStoragePath() {
        return m_szUsbStoragePath;
    }

    /**
     * Compares case-sensitively, so the path must use the same letter case as the root; without
     * phone storage support the result is false.
     */
    public static boolean isFileOnPhoneStorage(String path) {
        boolean result = false;
        
        if((path != null) && (path.length() > 0)) {
            if(m_bSupportPhoneStorage) {
                result = isFileInRoot(getPhoneStoragePath(), path,false);
            }
        }
        
        return result;
    }

    public static boolean isFileOnRemovableStorage(String path) {
        boolean result = false;
        
        if((path != null) && (path.length() > 0)) {
            if(m_bSupportRemovableStorage) {
                result = isFileInRoot(getRemovableStoragePath(), path,false);
            }
        }
        
        return result;
    }

    /**
     * A path on removable storage is reported false here even when it also begins with the
     * external root; otherwise the external root prefix decides.
     */
    public static boolean isFileOnExternalStorage(String path) {
        boolean result = false;
        
        if((path != null) && (path.length() > 0)) {
            result = !isFileOnRemovableStorage(path);
            if(result) {
                result = isFileInRoot(getExternalStoragePath(), path,false);
            }
        }
        return result;
    }

    public static boolean isFileOnUsbStorage(String path) {
        boolean result = false;
        
        if((path != null) && (path.length() > 0)) {
            if(m_bSupportUsbStorage) {
                result = isFileInRoot(getUsbStoragePath(), path,false);
            }
        }
        
        return result;
    }

    
    /**
     * The platform DCIM directory is lowercased so that checks using lowercase comparison can
     * match it against lowercased file paths.
     */
    public static String getExternalStorageCameraPath() {
        if(m_szExternalCameraPath == null) {
            String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            m_szExternalCameraPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szExternalCameraPath;
    }

    public static String getExternalStorageDownloadPath() {
        if(m_szExternalDownloadPath == null) {
            String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            m_szExternalDownloadPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szExternalDownloadPath;
    }

    /**
     * Appends s to the cached download path, for example turning /storage/emulated/0/download into
     * /storage/emulated/0/downloads.
     */
    public static String getExternalStorageDownloadsPath() {
        if(m_szExternalDownloadsPath == null) {
            m_szExternalDownloadsPath = getExternalStorageDownloadPath() + "s";
        }
        
        return m_szExternalDownloadsPath;
    }
    
    /**
     * Built from the removable root fixed at class load; the fixed-root checks consult the
     * removable support flag before calling this, since that root may be null.
     */
    public static String getRemovableStorageCameraPath() {
        if(m_szRemovableCameraPath == null) {
            m_szRemovableCameraPath = (getRemovableStoragePath() + "/dcim").toLowerCase(Locale.US);
        }
        return m_szRemovableCameraPath;
    }

    public static String getRemovableStorageDownloadPath() {
        if(m_szRemovableDownloadPath == null) {
            m_szRemovableDownloadPath = (getRemovableStoragePath() + "/download").toLowerCase(Locale.US);
        }
        return m_szRemovableDownloadPath;
    }

    public static String getRemovableStorageDownloadsPath() {
        if(m_szRemovableDownloadsPath == null) {
            m_szRemovableDownloadsPath = (getRemovableStoragePath() + "/downloads").toLowerCase(Locale.US);
        }
        return m_szRemovableDownloadsPath;
    }

    public static String getPhoneStorageCameraPath() {
        if(m_szPhoneCameraPath == null) {
            m_szPhoneCameraPath = (getPhoneStoragePath() + "/dcim").toLowerCase(Locale.US);
        }
        return m_szPhoneCameraPath;
    }

    public static String getPhoneStorageDownloadPath() {
        if(m_szPhoneDownloadPath == null) {
            m_szPhoneDownloadPath = (getPhoneStoragePath() + "/download").toLowerCase(Locale.US);
        }
        return m_szPhoneDownloadPath;
    }

    public static String getPhoneStorageDownloadsPath() {
        if(m_szPhoneDownloadsPath == null) {
            m_szPhoneDownloadsPath = (getPhoneStoragePath() + "/downloads").toLowerCase(Locale.US);
        }
        return m_szPhoneDownloadsPath;
    }

    /**
     * Screenshots sits inside the platform Pictures directory, and the whole path is lowercased
     * after the suffix is added.
     */
    public static String getExternalStorageScreenshotsPath() {
        if(m_szExternalScreenshotsPath == null) {
            String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            szPath = szPath + "/screenshots";
            m_szExternalScreenshotsPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szExternalScreenshotsPath;
    }

    public static String getRemovableStorageScreenshotsPath() {
        if(m_szRemovableScreenshotsPath == null) {
            String szPath = getRemovableStoragePath() + "/" + Environment.DIRECTORY_PICTURES + "/screenshots";
            m_szRemovableScreenshotsPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szRemovableScreenshotsPath;
    }

    public static String getPhoneStorageScreenshotsPath() {
        if(m_szPhoneScreenshotsPath == null) {
            String szPath = getPhoneStoragePath() + "/" + Environment.DIRECTORY_PICTURES + "/screenshots";
            m_szPhoneScreenshotsPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szPhoneScreenshotsPath;
    }

    public static String getExternalStorageMusicPath() {
        if(m_szExternalMusicPath == null) {
            String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
            m_szExternalMusicPath = szPath.toLowerCase(Locale.US);
        }
        
        return m_szExternalMusicPath;
    }

    public static String getRemovableStorageMusicPath() {
        if(m_szRemovableMusicPath == null) {
            m_szRemovableMusicPath = (getRemovableStoragePath() + "/music").toLowerCase(Locale.US);
        }
        
        return m_szRemovableMusicPath;
    }
    
    public static String getPhoneStorageMusicPath() {
        if(m_szPhoneMusicPath == null) {
            m_szPhoneMusicPath = (getPhoneStoragePath() + "/music").toLowerCase(Locale.US);
        }
        
        return m_szPhoneMusicPath;
    }

    /*
     * The "my music" folder is checked in addition to the default music folder.
     */
    public static String getExternalStorageMyMusicPath() {
        // The external root itself is used here rather than a platform public directory, and the
        // result is lowercased like the music path.
        if(m_szExternalMyMusicPath == null) {
            m_szExternalMyMusicPath = (getExternalStoragePath() + "/my music").toLowerCase(Locale.US);
        }
        
        return m_szExternalMyMusicPath;
    }

    public static String getRemovableStorageMyMusicPath() {
        if(m_szRemovableMyMusicPath == null) {
            m_szRemovableMyMusicPath = (getRemovableStoragePath() + "/my music").toLowerCase(Locale.US);
        }
        
        return m_szRemovableMyMusicPath;
    }
    
    public static String getPhoneStorageMyMusicPath() {
        if(m_szPhoneMyMusicPath == null) {
            m_szPhoneMyMusicPath = (getPhoneStoragePath() + "/my music").toLowerCase(Locale.US);
        }
        
        return m_szPhoneMyMusicPath;
    }

    /**
     * Each volume has one temporary conversion folder at the same relative path, which matches the
     * TEMP_CVT suffix used in the context-derived mode.
     */
    public static String getExternalStorageTmpCvtPath() {
        if(m_szExternalTmpCvtPath == null) {
            m_szExternalTmpCvtPath = (getExternalStoragePath() + "/android/data/com.htc.album/_tmp_cvt").toLowerCase(Locale.US);
        }
        
        return m_szExternalTmpCvtPath;
    }

    public static String getRemovableStorageTmpCvtPath() {
        if(m_szRemovableTmpCvtPath == null) {
            m_szRemovableTmpCvtPath = (getRemovableStoragePath() + "/android/data/com.htc.album/_tmp_cvt").toLowerCase(Locale.US);
        }
        
        return m_szRemovableTmpCvtPath;
    }

    public static String getPhoneStorageTmpCvtPath() {
        if(m_szPhoneTmpCvtPath == null) {
            m_szPhoneTmpCvtPath = (getPhoneStoragePath() + "/android/data/com.htc.album/_tmp_cvt").toLowerCase(Locale.US);
        }
        
        return m_szPhoneTmpCvtPath;
    }

    public static String getUsbStorageTmpCvtPath() {
        if(m_szUsbTmpCvtPath == null) {
            m_szUsbTmpCvtPath = (getUsbStoragePath() + "/android/data/com.htc.album/_tmp_cvt").toLowerCase(Locale.US);
        }
        
        return m_szUsbTmpCvtPath;
    }
    
    /**
     * Matches the MAGIC_THUMB suffix in appendFolderNameToRoots, so both modes test the same
     * relative folder.
     */
    public static String getExternalStorageMagicThumbPath() {
        if(m_szExternalMagicThumbPath == null) {
            m_szExternalMagicThumbPath = (getExternalStoragePath() + "/one gallery").toLowerCase(Locale.US);
        }
        
        return m_szExternalMagicThumbPath;
    }

    public static String getRemovableStorageMagicThumbPath() {
        if(m_szRemovableMagicThumbPath == null) {
            m_szRemovableMagicThumbPath = (getRemovableStoragePath() + "/one gallery").toLowerCase(Locale.US);
        }
        
        return m_szRemovableMagicThumbPath;
    }

    public static String getPhoneStorageMagicThumbPath() {
        if(m_szPhoneMagicThumbPath == null) {
            m_szPhoneMagicThumbPath = (getPhoneStoragePath() + "/one gallery").toLowerCase(Locale.US);
        }
        
        return m_szPhoneMagicThumbPath;
    }

    /**
     * True only when filepath lies strictly below root: the character right after the root,
     * ignoring one trailing slash, must be a separator, and filepath must start with root. For
     * example, root /sdcard/dcim (12 chars) and /sdcard/dcim/a.jpg have / at index 12, giving
     * true; /sdcard/dcimx/a.jpg has x there, giving false; /sdcard/dcim itself is not longer than
     * the root, giving false. Only filepath is lowercased, so the root must already be lowercase.
     */
    public static boolean isFileInRoot(String root, String filepath,boolean compareLowerCase) {
        boolean result = false;
        
        if((root != null) && (root.length() > 0) && (filepath != null) && (filepath.length() > 0)) {
            int rootLength = root.length();
            int fileLength = filepath.length();
            
            if(rootLength < fileLength) {
                int encloureIndex = rootLength;
                char rootEncloure = root.charAt(rootLength - 1);
                
                // A root that ends in / would put the check one character past that slash, so the
                // index steps back onto it.
                if(rootEncloure == '/') {
                    encloureIndex--;
                }
                
                if(encloureIndex < fileLength) {
                    char pathEncolure = filepath.charAt(encloureIndex);
                    
                    // Checking the boundary character first keeps a sibling such as dcim2 from
                    // matching the root dcim.
                    if(pathEncolure == '/') {
                        String path = filepath;
                        // Locale.US keeps the lowercasing independent of the device locale's case
                        // rules.
                        if(compareLowerCase) path = filepath.toLowerCase(Locale.US);
                        result = path.startsWith(root);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * In HDK mode, tests the external camera folder, then the removable and phone ones where their
     * flags are set, and stops at the first match; otherwise it uses the context-derived roots.
     */
    public static boolean isFileInCameraShots(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageCameraPath(), filepath, true);
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageCameraPath(), filepath, true);
                    }                        
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageCameraPath(), filepath, true);
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.CAMERA_SHOT);
            }
        }

        return bExist;
    }

    /**
     * Tests download and then downloads on each volume, in the order external, removable, phone,
     * and ends at the first match.
     */
    public static boolean isFileInAllDownloads(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageDownloadPath(), filepath, true);
                if(!bExist) {
                    bExist = isFileInRoot(getExternalStorageDownloadsPath(), filepath, true);
                }
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageDownloadPath(), filepath, true);
                        if(!bExist) {
                            bExist = isFileInRoot(getRemovableStorageDownloadsPath(), filepath, true);
                        }
                    }
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageDownloadPath(), filepath, true);
                        if(!bExist) {
                            bExist = isFileInRoot(getPhoneStorageDownloadsPath(), filepath, true);
                        }
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.ALL_DOWNLOAD);
            }
        }

        return bExist;
    }

    /**
     * Follows the same volume order as the camera check, against each volume's
     * Pictures/screenshots folder.
     */
    public static boolean isFileInScreenshots(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageScreenshotsPath(), filepath, true);
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageScreenshotsPath(), filepath, true);
                    }                        
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageScreenshotsPath(), filepath, true);
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.SCREEN_SHOT);
            }
        }

        return bExist;
    }

    /**
     * Checks music and then my music on each volume; the context-derived branch covers the same
     * pair through FOLDER_TYPE.MUSIC.
     */
    public static boolean isFileInMusics(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageMusicPath(), filepath, true);
                if(!bExist) {
                    bExist = isFileInRoot(getExternalStorageMyMusicPath(), filepath, true);
                }
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageMusicPath(), filepath, true);
                        if(!bExist) {
                            bExist = isFileInRoot(getRemovableStorageMyMusicPath(), filepath, true);
                        }
                    }
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageMusicPath(), filepath, true);
                        if(!bExist) {
                            bExist = isFileInRoot(getPhoneStorageMyMusicPath(), filepath, true);
                        }
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.MUSIC);
            }
        }

        return bExist;
    }

    /**
     * Takes no Context and does not read the HDK flag: it tests the highlight folders built from
     * the roots read at class load.
     */
    public static boolean isFileInVideoHighlight(String filepath) {
        boolean result = false;
        
        if((filepath != null) && (filepath.length() > 0)) {
            String[] pathArray = getVideoHighlightFullPathArray();
            if(pathArray != null) {
                for(int i = 0; i < pathArray.length;i++) {
                    String path = pathArray[i];
                    if(path != null) {
                        result = isFileInRoot(path, filepath, true);
                        if(result) break;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the cached array when one exists; otherwise it builds one path per folder name and
     * volume, in the order external, removable, phone. For example, two names with both optional
     * volumes supported give six paths. An empty list leaves the result and the cache null, so the
     * list is rebuilt on the next call.
     */
    public static String[] getVideoHighlightFullPathArray() {
        String[] result = null;
        if(mVideoHighlightFullPathArray != null) {
            result = mVideoHighlightFullPathArray;
        } else {
            ArrayList<String> pathList = new ArrayList<String>();
            if(mVideoHighlightFolderNames != null) {
                for(int i = 0; i < mVideoHighlightFolderNames.length; i++) {
                    // Each full path is lowercased, because isFileInVideoHighlight compares it
                    // against the lowercased file path.
                    pathList.add((getExternalStoragePath() + "/" + mVideoHighlightFolderNames[i]).toLowerCase(Locale.US));
                    // Optional volumes are added only when supported, since their roots may be
                    // null.
                    if(isSupportRemovableStorage()) {
                        pathList.add((getRemovableStoragePath() + "/" + mVideoHighlightFolderNames[i]).toLowerCase(Locale.US));
                    }
                    if(isSupportPhoneStorage()) {
                        pathList.add((getPhoneStoragePath() + "/" + mVideoHighlightFolderNames[i]).toLowerCase(Locale.US));
                    }
                }
            }
            if(LOG.isDebug()) {
                String sLog = "";
                for(String s : pathList) {
                    sLog += "[" + s + "] ";
                }
                LOG.I(TAG, "[getVideoHighlightFullPathArray] pathList :" + sLog);
            }
            if(pathList.size() > 0) {
                result = pathList.toArray(new String[pathList.size()]);
            }
            mVideoHighlightFullPathArray = result;
        }
        return result;
    }
    
    /**
     * Uses the same three-volume order as the other fixed-root checks, against each volume's
     * temporary conversion folder.
     */
    public static boolean isFileInTmpCvt(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageTmpCvtPath(), filepath, true);
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageTmpCvtPath(), filepath, true);
                    }                        
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageTmpCvtPath(), filepath, true);
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.TEMP_CVT);
            }
        }

        return bExist;
    }

    /**
     * Uses the same structure for the thumbnail folder; the context-derived branch uses
     * FOLDER_TYPE.MAGIC_THUMB.
     */
    public static boolean isFileInMagicThumb(Context context, String filepath) {
        boolean bExist = false;
        if((filepath != null) && (filepath.length() > 0)) {
            if(isHDKExisted()) {
                bExist = isFileInRoot(getExternalStorageMagicThumbPath(), filepath, true);
                if(!bExist) {
                    if(m_bSupportRemovableStorage) {
                        bExist = isFileInRoot(getRemovableStorageMagicThumbPath(), filepath, true);
                    }                        
                }
                if(!bExist) {
                    if(m_bSupportPhoneStorage) {
                        bExist = isFileInRoot(getPhoneStorageMagicThumbPath(), filepath, true);
                    }
                }
            } else {
                bExist = isFileInVirtualFolder(context,filepath, FOLDER_TYPE.MAGIC_THUMB);
            }
        }

        return bExist;
    }
}
