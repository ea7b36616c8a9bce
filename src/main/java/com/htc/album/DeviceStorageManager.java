/*
 * Static helper that describes the device storages (an external card, an optional phone storage
 * and internal storage). It reports which of them are supported, their content URIs and folder
 * paths, their mount states, and which message and icon resource to show when nothing can be
 * listed. Support flags and base paths are read once when the class loads, and folder paths are
 * built on first request and cached. Mount states live in static fields: forceUpdate re-reads them
 * from the platform, the ContentResolver overloads can replace them with MEDIA_CHECKING while the
 * media scanner runs, and setters store a state directly. getErrorMessage picks a two-storage or a
 * card-only decision table, and getErrorIcon maps the chosen message to an icon.
 */
package com.htc.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib3.android.os.HtcEnvironment;

public class DeviceStorageManager
{
    /**
     * Internal storage is always reported as supported.
     */
    private static final boolean m_bSupportInternalStorage = true;

    /**
     * Bitmask read once when the class loads; the two flags below are decoded from it.
     */
    private static final int m_nSupportedStorages = HtcEnvironment.getSupportedStorages();


    private static final Uri m_uriExternalPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri m_uriExternalPhotosThumbs = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final Uri m_uriExternalVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri m_uriPhonePhotos = MediaProviderHelper.PHONE_IMAGE_CONTENT_URI;
    private static final Uri m_uriPhonePhotosThumbs = MediaProviderHelper.PHONE_THUMBNAILS_CONTENT_URI;
    private static final Uri m_uriPhoneVideos = MediaProviderHelper.PHONE_VIDEO_CONTENT_URI;
    private static final Uri m_uriInternalPhotos = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
    private static final Uri m_uriInternalPhotosThumbs = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
    private static final Uri m_uriInternalVideos = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

    // bit 2: phone storage, bit 1: external storage
    private static final boolean m_bSupportPhoneStorage = (m_nSupportedStorages & 2) != 0? true : false;
    /**
     * E.g. a mask of 3 sets both flags, while a mask of 1 gives external support only.
     */
    private static final boolean m_bSupportExternalStorage = (m_nSupportedStorages & 1) != 0? true : false;

    private static final String m_szDefaultStoragePath = HtcEnvironment.getDefaultStorageDirectory().getPath();
    private static final String m_szExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Falls back when HtcEnvironment returns no phone storage directory, which avoids a call on
     * null.
     */
    private static final String m_szPhoneStoragePath = (HtcEnvironment.getPhoneStorageDirectory()!=null)?HtcEnvironment.getPhoneStorageDirectory().getPath():"";
    /* lazily built DCIM, download and thumbnail folder paths */
    private static String m_szExternalCameraPath = null;
    private static String m_szExternalDownloadPath = null;
    private static String m_szExternalThumbnailPath = null;
    private static String m_szPhoneCameraPath = null;
    private static String m_szPhoneDownloadPath= null;
    private static String m_szPhoneThumbnailPath = null;
    
    /* cached storage states, refreshed on demand */
    private static String m_szExternalStorageState = Environment.getExternalStorageState();
    private static String m_szPhoneStorageState = HtcEnvironment.getPhoneStorageState();

    private static String TAG = DeviceStorageManager.class.getSimpleName();

    public static final String FOLDER_CAMERA = "/dcim";/* folder for photo/Video */
    public static final String FOLDER_DOWNLOAD = "/download";/* folder for download */
    /**
     * Appended to the camera folder, not to the storage root; see the thumbnail path getters.
     */
    public static final String FOLDER_THUMBNAIL = "/.thumbnails";

    public static boolean isSupportInternalStorage()
    {
        return m_bSupportInternalStorage;
    }

    public static boolean isSupportPhoneStorage()
    {
        return m_bSupportPhoneStorage;
    }
    public static boolean isSupportExternalStorage()
    {
        return m_bSupportExternalStorage;
    }

    public static Uri getExternalPhotosUri()
    {
        return m_uriExternalPhotos;
    }
    public static Uri getExternalPhotosThumbsUri()
    {
        return m_uriExternalPhotosThumbs;
    }
    public static Uri getExternalVideosUri()
    {
        return m_uriExternalVideos;
    }
    public static Uri getPhonePhotosUri()
    {
        return m_uriPhonePhotos;
    }
    public static Uri getPhonePhotosThumbsUri()
    {
        return m_uriPhonePhotosThumbs;
    }
    public static Uri getPhoneVideosUri()
    {
        return m_uriPhoneVideos;
    }
    public static Uri getInternalPhotosUri()
    {
        return m_uriInternalPhotos;
    }
    public static Uri getInternalPhotosThumbsUri()
    {
        return m_uriInternalPhotosThumbs;
    }
    public static Uri getInternalVideosUri()
    {
        return m_uriInternalVideos;
    }

    public static String getDefaultStoragePath()
    {
        return m_szDefaultStoragePath;
    }

    public static String getExternalStoragePath()
    {
        return m_szExternalStoragePath;
    }

    public static String getPhoneStoragePath()
    {
        return m_szPhoneStoragePath;
    }

    /**
     * Built once from the camera path and cached; e.g. a root of /sdcard gives
     * /sdcard/dcim/.thumbnails.
     */
    public static String getExternalStorageThumbnailPath(){ // for external storage
        if(m_szExternalThumbnailPath == null)
            m_szExternalThumbnailPath = getExternalStorageCameraPath() + FOLDER_THUMBNAIL;
        return m_szExternalThumbnailPath;
    }
    public static String getPhoneStorageThumbnailPath(){// for phone storage
        if(m_szPhoneThumbnailPath == null)
            m_szPhoneThumbnailPath = getPhoneStorageCameraPath() + FOLDER_THUMBNAIL;
        return m_szPhoneThumbnailPath;
    }
    /**
     * Stores the state without asking the platform; later non-forced reads return it until a
     * forced refresh replaces it.
     */
    static public void setPhoneStorageState(String state)
    {
        m_szPhoneStorageState = state;
    }

    /**
     * Only when the phone storage is mounted (refreshed first if forceUpdate) does it query the
     * media scanner; a first column of "phoneStorage" turns the cached state into MEDIA_CHECKING.
     */
    static public String getPhoneStorageState(boolean forceUpdate, ContentResolver cr) {
        if (isPhoneMediaMounted(forceUpdate)) {
            Uri scannerUri = MediaStore.getMediaScannerUri();
            Cursor cursor = cr.query(scannerUri, null,null,null,null);
            if(cursor != null)
            {
                if (cursor != null && cursor.moveToFirst()) {
                    String scanner_state = cursor.getString(0);
                    Log.i("mediaTag", "scanner state " + scanner_state);
                    // the scanner is still working on the phone storage
                    if (scanner_state.equals("phoneStorage"))
                        setPhoneStorageState(Environment.MEDIA_CHECKING);
                }
                cursor.close();
            }
        }
        // Passes false so that a MEDIA_CHECKING state set above is not overwritten by a fresh
        // platform read.
        return getPhoneStorageState(false);
    }
    /**
     * Goes to the platform only when nothing is cached or a refresh is forced.
     */
    static public String getPhoneStorageState(boolean forceUpdate) {
        if (m_szPhoneStorageState == null || forceUpdate == true)
        {
            m_szPhoneStorageState = HtcEnvironment.getPhoneStorageState();
        }
        return m_szPhoneStorageState;
    }
    static public void setExternalStorageState(String state)
    {
        m_szExternalStorageState = state;
    }
    /**
     * Same as the phone version, but it reacts to the scanner reporting "external".
     */
    static public String getExternalStorageState(boolean forceUpdate, ContentResolver cr) {
        if (isExternalMediaMounted(forceUpdate)) {
            Uri scannerUri = MediaStore.getMediaScannerUri();
            Cursor cursor = cr.query(scannerUri, null,null,null,null);
            if(cursor != null)
            {
                if (cursor != null && cursor.moveToFirst()) {
                    String scanner_state = cursor.getString(0);
                    Log.i("mediaTag", "scanner state " + scanner_state);
                    // the scanner is still working on the external storage
                    if (scanner_state.equals("external"))
                        setExternalStorageState(Environment.MEDIA_CHECKING);
                }
                cursor.close();
            }
        }

        // Passes false so that a MEDIA_CHECKING state set above survives.
        return getExternalStorageState(false);
    }
    static public String getExternalStorageState(boolean forceUpdate) {
        if (m_szExternalStorageState == null || forceUpdate == true)
             m_szExternalStorageState = Environment.getExternalStorageState();
        return m_szExternalStorageState;
    }

    /**
     * Only MEDIA_MOUNTED counts here; a read-only mount is tested separately.
     */
    private static boolean isStorageMediaMounted(String State)
    {
        return  Environment.MEDIA_MOUNTED.equals(State);
    }
    private static boolean isStorageMediaReadOnly(String State)
    {
        return  Environment.MEDIA_MOUNTED_READ_ONLY.equals(State);
    }

    private static boolean isStorageMediaShared(String State)
    {
        return Environment.MEDIA_SHARED.equals(State);
    }
    public static boolean isExternalMediaMounted(boolean forceUpdate)
    {
        return isStorageMediaMounted(getExternalStorageState(forceUpdate));
    }

    /**
     * The overload without an argument always refreshes the cached state.
     */
    public static boolean isExternalMediaMounted()
    {
        return isStorageMediaMounted(getExternalStorageState(true));
    }

    public static boolean isPhoneMediaMounted(boolean forceUpdate)
    {
        return isStorageMediaMounted(getPhoneStorageState(forceUpdate));
    }

    public static boolean isPhoneMediaMounted()
    {
        return isStorageMediaMounted(getPhoneStorageState(true));
    }
    /**
     * The || stops after the external check, so when the external storage is checking, the phone
     * cache is not refreshed even with forceUpdate.
     */
    public static boolean isStorageChecking(boolean forceUpdate)
    {
        return (isExternalStorageChecking(forceUpdate) || isPhoneStorageChecking(forceUpdate));
    }

    public static boolean isPhoneStorageChecking(boolean forceUpdate)
    {
        return Environment.MEDIA_CHECKING.equals(getPhoneStorageState(forceUpdate));
    }

    public static boolean isExternalStorageChecking(boolean forceUpdate)
    {
        return Environment.MEDIA_CHECKING.equals(getExternalStorageState(forceUpdate));
    }

    /**
     * Null, MEDIA_CHECKING, MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY give false, so a storage
     * that is being scanned or is read-only does not count as an error.
     */
    public static boolean isStorageStateError(String State){
        return (isStorageMediaShared(State) ||
                Environment.MEDIA_BAD_REMOVAL.equals(State) ||
                Environment.MEDIA_NOFS.equals(State) ||
                Environment.MEDIA_REMOVED.equals(State) ||
                Environment.MEDIA_UNMOUNTABLE.equals(State) ||
                Environment.MEDIA_UNMOUNTED.equals(State) || "HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(State));

    }
    public static boolean isPhoneStorageStateError(boolean forceUpdate)
    {
        return isStorageStateError(getPhoneStorageState(forceUpdate));
    }
    public static boolean isExternalStorageStateError(boolean forceUpdate)
    {
        return isStorageStateError(getExternalStorageState(forceUpdate));
    }
    /**
     * True when the external storage is in error and, on devices with phone storage, the phone
     * storage is in error too; without phone support the external state alone decides.
     */
    public static boolean noActiveStorage(boolean forceUpdate) {
        boolean bRes = isExternalStorageStateError(forceUpdate);
        if (m_bSupportPhoneStorage)
            bRes = (bRes && isPhoneStorageStateError(forceUpdate))?true:false;
        return bRes;
    }
    /**
     * A mounted storage is always ready, and a read-only one only when write access is not needed;
     * e.g. MEDIA_MOUNTED_READ_ONLY with requireWriteAccess true gives false.
     */
    private static boolean isStorageReady(String storageState, boolean requireWriteAccess)
    {
        return isStorageMediaMounted(storageState)
                || !requireWriteAccess && isStorageMediaReadOnly(storageState);
    }

    public static boolean isAllStorageReady(){
        return isAllStorageReady(true);
    }

    /**
     * Returns true when the external storage or, if supported, the phone storage is ready; |=
     * still evaluates the phone side, refreshing its cache, even when the external side is already
     * ready.
     */
    public static boolean isAllStorageReady(boolean requireWriteAccess)
    {
        boolean bRes = isExternalStorageReady(requireWriteAccess);
        if (m_bSupportPhoneStorage)
            bRes |= isPhoneStorageReady(requireWriteAccess);
        return bRes;
    }

    /**
     * Always forces a fresh platform read before testing readiness.
     */
    public static boolean isExternalStorageReady(boolean requireWriteAccess)
    {
        return isStorageReady(getExternalStorageState(true), requireWriteAccess);
    }
    public static boolean isPhoneStorageReady(boolean requireWriteAccess)
    {
        return isStorageReady(getPhoneStorageState(true), requireWriteAccess);
    }

    /**
     * Only non-null paths that start with the phone root and not with the external root count, so
     * a path matching both prefixes is treated as external.
     */
    public static boolean isFileOnPhoneStorage(String path)
    {
        return m_bSupportPhoneStorage && (path != null)
        && (!(path.startsWith(getExternalStoragePath())) && (path.startsWith(getPhoneStoragePath())));
    }

    /**
     * This and the next three getters build the path from the base path once and then return the
     * cached string.
     */
    public static String getExternalStorageCameraPath(){
        if(m_szExternalCameraPath == null)
            m_szExternalCameraPath = getExternalStoragePath() + FOLDER_CAMERA;
        return m_szExternalCameraPath;
    }
    public static String getExternalStorageDownloadPath(){
        if(m_szExternalDownloadPath == null)
            m_szExternalDownloadPath = getExternalStoragePath() + FOLDER_DOWNLOAD;
        return m_szExternalDownloadPath;
    }
    public static String getPhoneStorageCameraPath(){
        if(m_szPhoneCameraPath == null)
            m_szPhoneCameraPath = getPhoneStoragePath() + FOLDER_CAMERA;
        return m_szPhoneCameraPath;
    }
    public static String getPhoneStorageDownloadPath(){
        if(m_szPhoneDownloadPath == null)
            m_szPhoneDownloadPath = getPhoneStoragePath() + FOLDER_DOWNLOAD;
        return m_szPhoneDownloadPath;
    }

    /**
     * Starts from a fresh external state. On devices with phone storage, the all-content folder
     * types (matched as substrings) report the phone state when no storage is active or the phone
     * storage is at least readable, and the phone-storage type always reports a fresh phone state;
     * every other type keeps the external state.
     */
    public static String getStorageStateByType(String folderType)
    {
        String status = getExternalStorageState(true);
        if (m_bSupportPhoneStorage && (
                folderType.contains("com.htc.HTCAlbum.CAMERA_SHOTS") ||
                folderType.contains("com.htc.HTCAlbum.ALL_DOWNLOADS") ||
                folderType.contains("com.htc.HTCAlbum.ALL_PHOTOS") ||
                folderType.contains("com.htc.HTCAlbum.ALL_VIDEOS") ||
                folderType.contains("com.htc.HTCAlbum.MY_FAVORITES")))
        {
            // noActiveStorage(true) has just refreshed both caches, so the non-forced read below
            // returns the current phone state.
            if (noActiveStorage(true) || isPhoneStorageReady(false))
                status = getPhoneStorageState(false);
        }
        else if (m_bSupportPhoneStorage && (
                folderType.contains("com.htc.HTCAlbum.PHONE_STORAGE")))
            status = getPhoneStorageState(true);
        return status;
    }

    /**
     * Returns a string resource id; both branches assign it, so the initial -1 is never returned.
     */
    public static int getErrorMessage(Context context, int nMediaFilter,
            boolean forceUpdate){
        int nMessageResId = -1;
        String external_status = getExternalStorageState(forceUpdate);
        if (m_bSupportPhoneStorage) {
            String phone_status = getPhoneStorageState(forceUpdate);
            nMessageResId = getStoragesErrorMessage(external_status, phone_status, context, nMediaFilter);
        } else {
            nMessageResId = getSDErrorMsg(external_status, nMediaFilter);
        }
        return nMessageResId;
    }

    /**
     * Decides first on the external state, then on the phone state; some branches also show a
     * toast when a context is given. An external state matching no branch, such as MEDIA_CHECKING
     * or read-only, keeps storage_error_message.
     */
    private static int getStoragesErrorMessage(String external_status, String phone_status, Context context, int filter) {
        Log.i(TAG, "getStoragesErrorMessage, sd card status = " + external_status + ", phone storage status = " + phone_status);
        int message = R.string.storage_error_message;
        // A shared external card yields sdcard_busy whatever the phone state; only a phone state
        // of MEDIA_NOFS adds a toast.
        if (isStorageMediaShared(external_status)) {
            if (m_bSupportPhoneStorage && phone_status != null) {
                if (isStorageMediaShared(phone_status)) {
                    message = R.string.sdcard_busy;
                } else if (isStorageMediaMounted(phone_status)) {
                    message = R.string.sdcard_busy;
                } else if (Environment.MEDIA_NOFS.equals(phone_status)) {
                    message = R.string.sdcard_busy;
                    if (context != null)
                        Toast.makeText(context, R.string.ps_error_message, Toast.LENGTH_SHORT).show();
                } else {
                    message = R.string.sdcard_busy;
                }
            } else {
                message = R.string.sdcard_busy;
            }
        } else if (Environment.MEDIA_REMOVED.equals(external_status) ||
                Environment.MEDIA_BAD_REMOVAL.equals(external_status) ||
                Environment.MEDIA_UNMOUNTABLE.equals(external_status)) {
            // For a removed, badly removed or unmountable card, a mounted phone storage gives the
            // no-content message chosen from the filter.
            if (m_bSupportPhoneStorage && phone_status != null) {
                if (isStorageMediaShared(phone_status)) {
                    message = R.string.sdcard_busy;
                } else if (isStorageMediaMounted(phone_status)) {
                    message = getMountedMediaError(filter);
                } else if (Environment.MEDIA_NOFS.equals(phone_status)) {
                    message = R.string.storage_error_message;
                } else {
                    // framework string resource
                    message = 34078881;
                }
            } else {
                message = 34078881;
            }
        } else if (Environment.MEDIA_UNMOUNTED.equals(external_status)) {
            if (m_bSupportPhoneStorage && phone_status != null) {
                if (isStorageMediaShared(phone_status)) {
                    message = R.string.sdcard_busy;
                } else if (isStorageMediaMounted(phone_status)) {
                    message = R.string.sdcard_ejected;
                } else if (Environment.MEDIA_NOFS.equals(phone_status)) {
                    message = R.string.sdcard_ejected;
                    if (context != null)
                        Toast.makeText(context, R.string.ps_error_message, Toast.LENGTH_SHORT).show();
                } else {
                    message = R.string.sdcard_ejected;
                }
            } else {
                message = R.string.sdcard_ejected;
            }
        } else if (isStorageMediaMounted(external_status)) {
            if (m_bSupportPhoneStorage && phone_status != null) {
                if (isStorageMediaMounted(phone_status)) {
                    message = getMountedMediaError(filter);
                } else if (isStorageMediaShared(phone_status)) {
                    message = R.string.sdcard_busy;
                } else if (Environment.MEDIA_NOFS.equals(phone_status)) {
                    message = getMountedMediaError(filter);
                    if (context != null)
                        Toast.makeText(context, R.string.ps_error_message, Toast.LENGTH_SHORT).show();
                } else {
                    message = getMountedMediaError(filter);
                }
            } else {
                message = getMountedMediaError(filter);
            }
        } else if("HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(external_status)){
                message = R.string.internal_memory_low;
        } else if (Environment.MEDIA_NOFS.equals(external_status)) {
            if (m_bSupportPhoneStorage && phone_status != null) {
                if (isStorageMediaShared(phone_status)) {
                    message = R.string.sdcard_busy;
                    if (context != null)
                        Toast.makeText(context, R.string.sdcard_error_message, Toast.LENGTH_SHORT).show();
                } else if (isStorageMediaMounted(phone_status)) {
                    message = getMountedMediaError(filter);
                    if (context != null)
                        Toast.makeText(context, R.string.sdcard_error_message, Toast.LENGTH_SHORT).show();
                } else if (Environment.MEDIA_NOFS.equals(phone_status)) {
                    message = R.string.storage_error_message;
                } else {
                    message = R.string.storage_error_message;
                }
            } else {
                message = R.string.storage_error_message;
            }
        }

        return message;
    }

    /**
     * Groups message ids into four icon ids: busy; missing, ejected and the framework message used
     * above; low internal memory; and a default for everything else.
     */
    public static int getErrorIcon(int msgRes) {
        int ret =  33685965;
        switch (msgRes) {
            case R.string.sdcard_busy:
                ret = 33685961;
                break;
            case 34078881:
            case R.string.sdcard_missing:
            case R.string.sdcard_ejected:
                ret = 33685963;
                break;
            case R.string.internal_memory_low:
                ret = 33685964;
                break;
            default:
                ret = 33685965;
        }
        return ret;
    }

    /**
     * E.g. filter 1 gives the image message, 16 the video message, and 17 or 0 the mixed message.
     */
    private static int getMountedMediaError(int filter) {
        int msgRes;
        // 15: all image types, 240: all video types
        boolean bShowPic = ((filter & 15) != 0);
        boolean bShowMovie= ((filter & 240) != 0);
        if (bShowPic && !bShowMovie)
            msgRes = R.string.sdcard_no_content_image;
        else if (!bShowPic && bShowMovie)
            msgRes = R.string.sdcard_no_content_video;
        else
            msgRes = R.string.sdcard_no_content_mixed;
        return msgRes;
    }

    /**
     * Card-only table for devices without phone storage; a state matching no branch keeps
     * sdcard_error_message.
     */
    private static int getSDErrorMsg(String status, int nMediaFilter) {
        int message = R.string.sdcard_error_message;
        if (isStorageMediaShared(status)) {
            message = R.string.sdcard_busy;
        } else if (Environment.MEDIA_REMOVED.equals(status)
                || Environment.MEDIA_BAD_REMOVAL.equals(status)) {
            message = 34078881;
        } else if (Environment.MEDIA_UNMOUNTED.equals(status)) {
            message = R.string.sdcard_ejected;
        } else if (Environment.MEDIA_UNMOUNTABLE.equals(status)) {
            message = 34078881;
        } else if (isStorageMediaMounted(status)) {
            // Unlike getMountedMediaError the checks run in a different order, but the results
            // agree: both bits set or none set give the mixed message.
            boolean bShowPic = ((nMediaFilter & 15) != 0);
            boolean bShowMovie= ((nMediaFilter & 240) != 0);
            if(bShowPic&&bShowMovie)
                message = R.string.sdcard_no_content_mixed;
            else if(bShowPic)
                message = R.string.sdcard_no_content_image;
            else if(bShowMovie)
                message = R.string.sdcard_no_content_video;
            else
                message = R.string.sdcard_no_content_mixed;

        }else if("HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(status))
            message = R.string.internal_memory_low;
        else {
            // Unmatched states such as MEDIA_CHECKING or a read-only mount are only logged.
            Log.d("Albums", "sd card: " + status);
        }
        return message;
    }

}
