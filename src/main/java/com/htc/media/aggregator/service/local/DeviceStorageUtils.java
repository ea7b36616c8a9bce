/*
 * Finds the root paths of the device's storage volumes (external, phone, removable and USB) and of
 * common media folders on them, and tests whether a given file path lies under one of those roots.
 * A static initializer runs once per class load to probe which volumes exist and to read their
 * root paths. The folder getters then build their paths from those roots on first use and keep
 * them in static fields. The isFileOn* and isFileIn* checks pass these paths to isFileInRoot, a
 * prefix match that only accepts a boundary at a '/' character. External storage is always treated
 * as present; the other volumes are consulted only when their support flag is set.
 */
package com.htc.media.aggregator.service.local;

import android.os.Environment;

import com.htc.lib1.mediamanager.LOG;
import com.htc.lib3.android.os.HtcEnvironment;

import java.util.Locale;

public class DeviceStorageUtils {
    private static final String TAG = "DeviceStorageManager";

    //------------------------------- Sub folder -----------------------------//
    public static final String FOLDER_CAMERA = "/dcim";
    /**
     * Each folder constant starts with a slash so it can be appended directly to a storage root.
     * They are all lower case, which lets them match the lower-cased file paths that the isFileIn*
     * checks compare against.
     */
    public static final String FOLDER_DOWNLOAD = "/download";
    public static final String FOLDER_DOWNLOADS = "/downloads";
    public static final String FOLDER_SCREENSHOTS = "/screenshots";
    public static final String FOLDER_MUSIC = "/music";
    public static final String FOLDER_MYMUSIC = "/my music";

    //------------------------- Temporary convert folder -------------------------//
    private static final String FOLDER_TMP_CVT = "/Android/data/com.htc.album/_tmp_cvt";

    //-------------------------- Supported storage --------------------------//
    private static final boolean m_bSupportPhoneStorage;
    /**
     * External storage is fixed as present; only the other three flags are probed in the static
     * initializer.
     */
    private static final boolean m_bSupportExternalStorage = true;
    private static final boolean m_bSupportRemovableStorage;
    private static final boolean m_bSupportUsbStorage;

    //-------------------------- Default storage path --------------------------//
    private static final String m_szDefaultStoragePath;

    //------------------------------ Storage path ----------------------------//
    private static final String m_szPhoneStoragePath;
    /**
     * Each root is fixed once in the static initializer. The removable, phone and USB roots stay
     * null when their platform lookup throws.
     */
    private static final String m_szExternalStoragePath;
    private static final String m_szRemovableStoragePath;
    private static final String m_szUsbStoragePath;

    //--------------------------- Download location --------------------------//
    private static String m_szExternalDownloadPath;
    /**
     * These derived folder paths start as null, which each getter treats as not yet computed. The
     * first call builds and stores the path, and later calls return the stored string.
     */
    private static String m_szExternalDownloadsPath;
    private static String m_szRemovableDownloadPath;
    private static String m_szRemovableDownloadsPath;
    private static String m_szPhoneDownloadPath;
    private static String m_szPhoneDownloadsPath;

    //-------------------------- Screen shot location ------------------------//
    private static String m_szExternalScreenshotsPath;
    private static String m_szRemovableScreenshotsPath;
    private static String m_szPhoneScreenshotsPath;

    //-------------------------- Camera shot location ------------------------//
    private static String m_szExternalCameraPath;
    private static String m_szRemovableCameraPath;
    private static String m_szPhoneCameraPath;

    //-------------------------- Music location ------------------------//
    private static String m_szExternalMusicPath;
    private static String m_szRemovableMusicPath;
    private static String m_szPhoneMusicPath;
    private static String m_szExternalMyMusicPath;
    private static String m_szRemovableMyMusicPath;
    private static String m_szPhoneMyMusicPath;

    //------------------------- Temporary convert folder -------------------------//
    private static String m_szExternalTmpCvtPath;
    private static String m_szRemovableTmpCvtPath;
    private static String m_szPhoneTmpCvtPath;
    private static String m_szUsbTmpCvtPath;

    static{
        boolean bRet;

        // Each probe runs in its own try block, so a failure in one leaves the others unaffected.
        // A failing probe is logged and leaves its flag false.
        bRet = false;
        try {
             bRet = HtcEnvironment.hasPhoneStorage();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_bSupportPhoneStorage] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_bSupportPhoneStorage = bRet;

        bRet = false;
        try{
            bRet = HtcEnvironment.hasRemovableStorageSlot();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_bSupportRemovableStorage] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_bSupportRemovableStorage = bRet;

        bRet = false;
        try{
            bRet = HtcEnvironment.hasUsbDeviceSlot();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_bSupportUsbStorage] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_bSupportUsbStorage = bRet;

        String szPath;

        szPath = Environment.getExternalStorageDirectory().getPath();
        m_szExternalStoragePath = szPath;

        // szPath is reset before each lookup so that a failed lookup stores null rather than the
        // previous volume's path.
        szPath = null;
        try{
            szPath = HtcEnvironment.getRemovableStorageDirectory().getPath();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_szRemovableStoragePath] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_szRemovableStoragePath = szPath;

        szPath = null;
        try{
            szPath = HtcEnvironment.getPhoneStorageDirectory().getPath();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_szPhoneStoragePath] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_szPhoneStoragePath = szPath;

        szPath = null;
        try{
            szPath = HtcEnvironment.getUsbDeviceDirectory().getPath();
        }catch (Exception ex) {
            LOG.E(TAG, "[m_szUsbStoragePath] exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        m_szUsbStoragePath = szPath;

        // The default storage is the external volume.
        m_szDefaultStoragePath = m_szExternalStoragePath;

        m_szExternalDownloadPath = null;
        m_szExternalDownloadsPath = null;
        m_szRemovableDownloadPath = null;
        m_szRemovableDownloadsPath = null;
        m_szPhoneDownloadPath = null;
        m_szPhoneDownloadsPath = null;

        m_szExternalScreenshotsPath = null;
        m_szRemovableScreenshotsPath = null;
        m_szPhoneScreenshotsPath = null;

        m_szExternalCameraPath = null;
        m_szRemovableCameraPath = null;
        m_szPhoneCameraPath = null;

        m_szExternalMusicPath = null;
        m_szRemovableMusicPath = null;
        m_szPhoneMusicPath = null;

        m_szExternalMyMusicPath = null;
        m_szRemovableMyMusicPath = null;
        m_szPhoneMyMusicPath = null;

        //------------- Temporary convert folder -------------//
        m_szExternalTmpCvtPath = null;
        m_szRemovableTmpCvtPath = null;
        m_szPhoneTmpCvtPath = null;
        m_szUsbTmpCvtPath = null;
    }

    //--------------------------------------------------------------------------//
    //-------------------------- Supported storage -----------------------------//
    //--------------------------------------------------------------------------//
    public static boolean isSupportPhoneStorage(){
        // These flags are final and set at class load, so they do not follow volumes that are
        // mounted or removed later.
        return m_bSupportPhoneStorage;
    }

    public static boolean isSupportExternalStorage(){
        return m_bSupportExternalStorage;
    }

    public static boolean isSupportRemovableStorage(){
        return m_bSupportRemovableStorage;
    }

    public static boolean isSupportUsbStorage(){
        return m_bSupportUsbStorage;
    }

    //--------------------------------------------------------------------------//
    //------------------------------ Storage path ------------------------------//
    //--------------------------------------------------------------------------//
    public static String getDefaultStoragePath(){
        // Returns the same string as getExternalStoragePath, set once in the static initializer.
        return m_szDefaultStoragePath;
    }

    public static String getExternalStoragePath(){
        return m_szExternalStoragePath;
    }

    public static String getRemovableStoragePath(){
        // Returns null when the platform lookup failed at class load; the phone and USB getters
        // below behave the same way.
        return m_szRemovableStoragePath;
    }

    public static String getPhoneStoragePath(){
        return m_szPhoneStoragePath;
    }

    public static String getUsbStoragePath(){
        return m_szUsbStoragePath;
    }

    //--------------------------------------------------------------------------//
    //--------------------------- Storage check --------------------------------//
    //--------------------------------------------------------------------------//
    public static boolean isFileOnPhoneStorage(String szFilePath){
        boolean bExist = false;
        if(null!=szFilePath && szFilePath.length()>0){
            // Returns false for a null or empty path and when the device reports no phone storage.
            // Otherwise it does a case-sensitive prefix check against the phone root.
            if(m_bSupportPhoneStorage)
                bExist = isFileInRoot(getPhoneStoragePath(), szFilePath, false/*compare case sensitive path*/);
        }
        return bExist;
    }

    public static boolean isFileOnRemovableStorage(String szFilePath){
        boolean bExist = false;
        if(null!=szFilePath && szFilePath.length()>0){
            if(m_bSupportRemovableStorage)
                bExist = isFileInRoot(getRemovableStoragePath(), szFilePath, false/*compare case sensitive path*/);
        }
        return bExist;
    }

    public static boolean isFileOnExternalStorage(String szFilePath){
        boolean bExist = false;
        if(null!=szFilePath && szFilePath.length()>0){
            // A path already counted as removable storage is never reported as external, even if
            // it also falls under the external root. Only when it is not removable is the external
            // root checked.
            bExist = !isFileOnRemovableStorage(szFilePath);
            if(bExist)
                bExist = isFileInRoot(getExternalStoragePath(), szFilePath, false/*compare case sensitive path*/);
        }
        return bExist;
    }

    public static boolean isFileOnUsbStorage(String szFilePath){
        boolean bExist = false;
        if(null!=szFilePath && szFilePath.length()>0){
            // As with the phone check, a device without a USB slot always gives false.
            if(m_bSupportUsbStorage)
                bExist = isFileInRoot(getUsbStoragePath(), szFilePath, false/*compare case sensitive path*/);
        }
        return bExist;
    }

    //-----------------------------------------------------------------------------//
    //---------------------- Camera and download location -------------------------//
    //-----------------------------------------------------------------------------//
    @SuppressWarnings("deprecation")
    public static String getExternalStorageCameraPath(){
        // The external camera path comes from the platform's public DCIM directory and is
        // lower-cased with Locale.US. isFileInCameraShots lower-cases the file path but not the
        // root, so a root with upper-case letters could never match.
        if(null == m_szExternalCameraPath){
            String sz = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            m_szExternalCameraPath = sz.toLowerCase(Locale.US);

        }
        return m_szExternalCameraPath;
    }

    @SuppressWarnings("deprecation")
    public static String getExternalStorageDownloadPath(){
        if(null == m_szExternalDownloadPath){
            String sz = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            m_szExternalDownloadPath = sz.toLowerCase(Locale.US);

        }
        return m_szExternalDownloadPath;
    }

    public static String getExternalStorageDownloadsPath(){
        if(null == m_szExternalDownloadsPath){
            // Appends a single 's' to the lower-cased download path, so a download path of
            // /x/download gives /x/downloads. The result is already lower case because its base
            // is.
            m_szExternalDownloadsPath = getExternalStorageDownloadPath() + "s";
        }
        return m_szExternalDownloadsPath;
    }

    public static String getRemovableStorageCameraPath(){
        if(null == m_szRemovableCameraPath){
            // Removable and phone folder paths are plain concatenations of the volume root and a
            // folder constant, with no lower-casing. The isFileIn* checks call them only when the
            // matching support flag is set.
            m_szRemovableCameraPath = getRemovableStoragePath() + FOLDER_CAMERA;
        }
        return m_szRemovableCameraPath;
    }

    public static String getRemovableStorageDownloadPath(){
        if(null == m_szRemovableDownloadPath){
            m_szRemovableDownloadPath = getRemovableStoragePath() + FOLDER_DOWNLOAD;
        }
        return m_szRemovableDownloadPath;
    }

    public static String getRemovableStorageDownloadsPath(){
        if(null == m_szRemovableDownloadsPath){
            m_szRemovableDownloadsPath = getRemovableStoragePath() + FOLDER_DOWNLOADS;
        }
        return m_szRemovableDownloadsPath;
    }

    public static String getPhoneStorageCameraPath(){
        if(null == m_szPhoneCameraPath){
            m_szPhoneCameraPath = getPhoneStoragePath() + FOLDER_CAMERA;
        }
        return m_szPhoneCameraPath;
    }

    public static String getPhoneStorageDownloadPath(){
        if(null == m_szPhoneDownloadPath){
            m_szPhoneDownloadPath = getPhoneStoragePath() + FOLDER_DOWNLOAD;
        }
        return m_szPhoneDownloadPath;
    }

    public static String getPhoneStorageDownloadsPath(){
        if(null == m_szPhoneDownloadsPath){
            m_szPhoneDownloadsPath = getPhoneStoragePath() + FOLDER_DOWNLOADS;
        }
        return m_szPhoneDownloadsPath;
    }

    @SuppressWarnings("deprecation")
    public static String getExternalStorageScreenshotsPath(){
        if(null == m_szExternalScreenshotsPath){
            String sz = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            // Screenshots sit in a subfolder of the public Pictures directory. The suffix is
            // appended before lower-casing, so the whole stored path ends up lower case.
            sz += FOLDER_SCREENSHOTS;
            m_szExternalScreenshotsPath = sz.toLowerCase(Locale.US);
        }
        return m_szExternalScreenshotsPath;
    }

    public static String getRemovableStorageScreenshotsPath(){
        if(null == m_szRemovableScreenshotsPath){
            // Uses the platform's Pictures folder name as it is, so its case is kept here.
            // isFileInScreenshots lower-cases this path before comparing.
            m_szRemovableScreenshotsPath = getRemovableStoragePath() + "/" + Environment.DIRECTORY_PICTURES + FOLDER_SCREENSHOTS;
        }
        return m_szRemovableScreenshotsPath;
    }

    public static String getPhoneStorageScreenshotsPath(){
        if(null == m_szPhoneScreenshotsPath){
            m_szPhoneScreenshotsPath = getPhoneStoragePath() + "/" + Environment.DIRECTORY_PICTURES + FOLDER_SCREENSHOTS;
        }
        return m_szPhoneScreenshotsPath;
    }

    @SuppressWarnings("deprecation")
    public static String getExternalStorageMusicPath(){
        if(null == m_szExternalMusicPath){
            // Lower-cased for the same reason as the external camera path.
            String sz = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
            m_szExternalMusicPath = sz.toLowerCase(Locale.US);
        }
        return m_szExternalMusicPath;
    }

    public static String getRemovableStorageMusicPath(){
        if(null == m_szRemovableMusicPath){
            m_szRemovableMusicPath = getRemovableStoragePath() + FOLDER_MUSIC;
        }
        return m_szRemovableMusicPath;
    }

    public static String getPhoneStorageMusicPath(){
        if(null == m_szPhoneMusicPath){
            m_szPhoneMusicPath = getPhoneStoragePath() + FOLDER_MUSIC;
        }
        return m_szPhoneMusicPath;
    }

    public static String getExternalStorageMyMusicPath(){
        if(null == m_szExternalMyMusicPath){
            // Built from the external root rather than from a public directory, and not
            // lower-cased.
            m_szExternalMyMusicPath = getExternalStoragePath() + FOLDER_MYMUSIC;
        }
        return m_szExternalMyMusicPath;
    }

    public static String getRemovableStorageMyMusicPath(){
        if(null == m_szRemovableMyMusicPath){
            m_szRemovableMyMusicPath = getRemovableStoragePath() + FOLDER_MYMUSIC;
        }
        return m_szRemovableMyMusicPath;
    }

    public static String getPhoneStorageMyMusicPath(){
        if(null == m_szPhoneMyMusicPath){
            m_szPhoneMyMusicPath = getPhoneStoragePath() + FOLDER_MYMUSIC;
        }
        return m_szPhoneMyMusicPath;
    }

    //---------------- Temporary convert folder ------------------//
    public static String getExternalStorageTmpCvtPath(){
        if(null == m_szExternalTmpCvtPath){
            // Places the temporary convert folder under the given root with no lower-casing. None
            // of the checks in this class use these paths.
            m_szExternalTmpCvtPath = getExternalStoragePath() + FOLDER_TMP_CVT;
        }
        return m_szExternalTmpCvtPath;
    }

    public static String getRemovableStorageTmpCvtPath(){
        if(null == m_szRemovableTmpCvtPath){
            m_szRemovableTmpCvtPath = getRemovableStoragePath() + FOLDER_TMP_CVT;
        }
        return m_szRemovableTmpCvtPath;
    }

    public static String getPhoneStorageTmpCvtPath(){
        if(null == m_szPhoneTmpCvtPath){
            m_szPhoneTmpCvtPath = getPhoneStoragePath() + FOLDER_TMP_CVT;
        }
        return m_szPhoneTmpCvtPath;
    }
    public static String getUsbStorageTmpCvtPath(){
        if(null == m_szUsbTmpCvtPath){
            m_szUsbTmpCvtPath = getUsbStoragePath() + FOLDER_TMP_CVT;
        }
        return m_szUsbTmpCvtPath;
    }

    //---------------------------------------------------------------//
    //----------------------- Basic utils ---------------------------//
    //---------------------------------------------------------------//
    public static boolean isFileInRoot(String root, String filepath, boolean bCompareLowerCase){
        // When bCompareLowerCase is true, the file path is lower-cased with Locale.US before the
        // prefix test; when it is false, the path is compared exactly.
        boolean bExist = false;
        // A null or empty root or file path gives false.
        if(null != root && root.length()>0 && null != filepath && filepath.length()>0){
            int rootLen = root.length();
            int filepathLen = filepath.length();
            // The root must be strictly shorter than the file path, so a path equal to the root
            // itself does not count as inside it.
            if(rootLen < filepathLen){
                //-------- Make sure the filepath path is on the root folder ---------//
                //------------- Location of the enclure character ------------------//
                int pos = rootLen;
                // pos is the index in filepath where the separator after the root must sit. A root
                // ending in '/' already holds that separator, so pos moves back by one. Example:
                // the root /sdcard/dcim has 12 characters, so the check needs charAt(12) == '/'.
                // /sdcard/dcim/a.jpg passes and /sdcard/dcimx/a.jpg fails. For the root /sdcard/
                // (8 characters) the check reads charAt(7).
                char c0 = root.charAt(rootLen-1);
                if(c0 == '/')
                    pos -= 1;
                if(pos < filepathLen){
                    char c1 = filepath.charAt(pos);
                    if(c1 == '/'){
                        String szPath = filepath;
                        // Only filepath is lower-cased; root is compared as given. With
                        // bCompareLowerCase set, a match therefore needs a root with no upper-case
                        // letters.
                        if(bCompareLowerCase)
                            szPath = filepath.toLowerCase(Locale.US);
                        // The separator test alone does not prove the prefix; startsWith compares
                        // every character of the root.
                        bExist = szPath.startsWith(root);
                    }
                }
            }
        }
        return bExist;
    }

    //-------------------------------------------------------------------------------//
    //--------------------------- File path verify utils ----------------------------//
    //-------------------------------------------------------------------------------//
    public static boolean isFileInCameraShots(String szFilePath){
        boolean bExist;
        if(null!=szFilePath && szFilePath.length()>0){
            // Checks the external DCIM folder first. Removable and phone DCIM folders are checked
            // only if there is still no match and that volume is supported, and the first hit ends
            // the search.
            bExist = isFileInRoot(getExternalStorageCameraPath(), szFilePath, true/*compare lower case path*/);
            if(!bExist && m_bSupportRemovableStorage)
                bExist = isFileInRoot(getRemovableStorageCameraPath(), szFilePath, true/*compare lower case path*/);
            if(!bExist && m_bSupportPhoneStorage)
                bExist = isFileInRoot(getPhoneStorageCameraPath(), szFilePath, true/*compare lower case path*/);
        }else{
            bExist = false;
        }
        return bExist;
    }

    public static boolean isFileInAllDownloads(String szFilePath){
        boolean bExist;
        if(null!=szFilePath && szFilePath.length()>0){
            // Each volume is checked for both a download and a downloads folder, external first.
            // Removable and phone folders are checked only when their volume is supported and
            // nothing has matched yet.
            bExist = isFileInRoot(getExternalStorageDownloadPath(), szFilePath, true/*compare lower case path*/);
            if(!bExist)
                bExist = isFileInRoot(getExternalStorageDownloadsPath(), szFilePath, true/*compare lower case path*/);

            if(!bExist && m_bSupportRemovableStorage){
                bExist = isFileInRoot(getRemovableStorageDownloadPath(), szFilePath, true/*compare lower case path*/);
                if(!bExist)
                    bExist = isFileInRoot(getRemovableStorageDownloadsPath(), szFilePath, true/*compare lower case path*/);
            }

            if(!bExist && m_bSupportPhoneStorage){
                bExist = isFileInRoot(getPhoneStorageDownloadPath(), szFilePath, true/*compare lower case path*/);
                if(!bExist)
                    bExist = isFileInRoot(getPhoneStorageDownloadsPath(), szFilePath, true/*compare lower case path*/);
            }
        }else{
            bExist = false;
        }
        return bExist;
    }

    public static boolean isFileInScreenshots(String szFilePath){
        boolean bExist;
        if(null!=szFilePath && szFilePath.length()>0){
            bExist = isFileInRoot(getExternalStorageScreenshotsPath(), szFilePath, true/*compare lower case path*/);
            if(!bExist && m_bSupportRemovableStorage)
                bExist = isFileInRoot(getRemovableStorageScreenshotsPath().toLowerCase(Locale.US), szFilePath, true/*compare lower case path*/);
            if(!bExist && m_bSupportPhoneStorage)
                bExist = isFileInRoot(getPhoneStorageScreenshotsPath().toLowerCase(Locale.US), szFilePath, true/*compare lower case path*/);
        }else{
            bExist = false;
        }
        return bExist;
    }

    public static boolean isFileInMusics(String szFilePath){
        boolean bExist;
        if(null!=szFilePath && szFilePath.length()>0){
            // Music checks cover both the music and the my music folder on each volume, external
            // first, stopping at the first match. Removable and phone folders need their support
            // flag.
            bExist = isFileInRoot(getExternalStorageMusicPath(), szFilePath, true/*compare lower case path*/);
            if(!bExist)
                bExist = isFileInRoot(getExternalStorageMyMusicPath(), szFilePath, true/*compare lower case path*/);

            if(!bExist && m_bSupportRemovableStorage){
                bExist = isFileInRoot(getRemovableStorageMusicPath(), szFilePath, true/*compare lower case path*/);
                if(!bExist)
                    bExist = isFileInRoot(getRemovableStorageMyMusicPath(), szFilePath, true/*compare lower case path*/);
            }

            if(!bExist && m_bSupportPhoneStorage){
                bExist = isFileInRoot(getPhoneStorageMusicPath(), szFilePath, true/*compare lower case path*/);
                if(!bExist)
                    bExist = isFileInRoot(getPhoneStorageMyMusicPath(), szFilePath, true/*compare lower case path*/);
            }
        }else{
            bExist = false;
        }
        return bExist;
    }

}
