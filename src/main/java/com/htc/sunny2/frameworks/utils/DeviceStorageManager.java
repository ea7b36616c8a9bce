/*
 * Answers storage questions: which volumes the device has (external, phone, removable, USB), where
 * their roots and common folders lie, whether each is mounted or writable, and whether a volume
 * has room for a file. The static initializer fixes the support flags, root paths and bucket ids
 * once and seeds the cached state strings, which the state getters later refresh on request.
 * Folder paths are built lazily from those roots and cached by null checks, without
 * synchronization. Membership tests all go through isFileInRoot, readiness checks combine a state
 * with an optional write probe in isStorageReady, and the two space checks share SAVE_CACHE_FILE
 * and the block threshold. Intent helpers register media and scan broadcast actions on a filter
 * and classify the intents received.
 */
package com.htc.sunny2.frameworks.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib3.android.os.HtcEnvironment;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceStorageManager
{

    /**
     * Holds the outcome of the latest call to either space check: true when the chosen volume had
     * more free blocks than the threshold, false when it did not or the check threw. Both methods
     * return its negation, so it is shared state between them and is overwritten by whichever runs
     * last.
     */
    public static boolean SAVE_CACHE_FILE;
    private static String LOG_TAG;

    /**
     * In the shown code its values serve only as the label printed by computeStorageBucketId's
     * debug warning.
     */
    public enum DEVICE_STORAGE
    {
        UNKNOWN,
        EXTERNAL,
        REMOVABLE,
        PHONE,
        USB
    }

    /**
     * Support flags are fixed once by the static initializer; each helper that sets them yields
     * false when the HtcEnvironment query throws, so a volume whose query fails is treated as
     * absent by every check below.
     */
    private static final boolean m_bSupportPhoneStorage;
    private static final boolean m_bSupportRemovableStorage;
    private static final boolean m_bSupportUsbStorage;
    /**
     * Root paths are final and set once; the removable, phone and USB roots become
     * "/pathnotsupported" when their query fails, and all derived folder paths are built on top of
     * them.
     */
    private static final String m_szDataDirectoryPath;
    private static final String m_szExternalStoragePath;
    private static final String m_szRemovableStoragePath;
    private static final String m_szPhoneStoragePath;
    private static final String m_szUsbStoragePath;
    private static final String m_szDefaultStoragePath;
    private static String m_szExternalThumbnailPath;
    private static String m_szRemovableThumbnailPath;
    private static String m_szPhoneThumbnailPath;
    private static String m_szUsbThumbnailPath;
    /**
     * Lazily built folder paths: each getter fills its field on first call and returns the cached
     * string afterwards. Only the external ones go through toLowerCase(Locale.US); the removable
     * and phone ones keep the root's case and append lowercase names.
     */
    private static String m_szExternalDownloadPath;
    private static String m_szExternalDownloadsPath;
    private static String m_szRemovableDownloadPath;
    private static String m_szRemovableDownloadsPath;
    private static String m_szPhoneDownloadPath;
    private static String m_szPhoneDownloadsPath;
    private static String m_szUsbDownloadPath;
    private static String m_szUsbDownloadsPath;
    private static String m_szExternalScreenshotsPath;
    private static String m_szExternalCameraPath;
    private static String m_szRemovableCameraPath;
    private static String m_szPhoneCameraPath;
    private static String m_szUsbCameraPath;
    private static String m_szExternalFamilyPath;
    private static String m_szRemovableFamilyPath;
    private static String m_szPhoneFamilyPath;
    /**
     * Cached state strings, seeded by the static initializer and replaced only when a getter sees
     * null or is asked to refresh.
     */
    private static String m_szExternalStorageState;
    private static String m_szRemovableStorageState;
    private static String m_szPhoneStorageState;
    private static String m_szUsbStorageState;
    /**
     * Each bucket id is the decimal String.hashCode of a root path; for example "ab" gives 97 * 31
     * + 98 = 3105. Because the removable and USB roots share the same fallback string, both ids
     * are equal when both queries failed; isStorageRootBucketID gates each comparison on its
     * support flag.
     */
    public static final String BUCKET_ID_EXTERNAL_STORAGE;
    public static final String BUCKET_ID_PHONE_STORAGE;
    public static final String BUCKET_ID_REMOVABLE_STORAGE;
    public static final String BUCKET_ID_USB_STORAGE;
    /**
     * Public and mutable: the getters below fill these on first use, and setting one back to null
     * makes its getter rebuild it.
     */
    public static String ANDROID_DIRECTORY_PICTURES_NAME;
    public static String PICTURES_PHONE_STORAGE_PATH;
    public static String PICTURES_EXTERNAL_STORAGE_PATH;
    public static String PICTURES_REMOVABLE_STORAGE_PATH;
    public static String PICTURES_USB_STORAGE_PATH;
    /**
     * Shared by both check methods; each recomputes it on every call, so it is -1 only until the first.
     */
    private static double SD_STORE_THUMB_THRES_IN_BLOCKS;

    /**
     * Returns an empty id instead of failing when the path is null; the storage type is used only
     * in the debug message.
     */
    private static String computeStorageBucketId(DEVICE_STORAGE storageType, String StoragePath)
    {
        String bucketId = "";

        if(StoragePath != null)
            bucketId = String.valueOf(StoragePath.hashCode());
        else
        {
            bucketId = "";
            if(Constants.DEBUG)
                Log.w(LOG_TAG, (new StringBuilder()).append("[HTCAlbum][DeviceStorageManager][computeStorageBucketId]: ").append(storageType).append(" not available...").toString());
        }


        return bucketId;
    }

    /**
     * Depends only on whether MediaProviderHelper exposes a phone image URI, not on
     * m_bSupportPhoneStorage, so the two answers can disagree.
     */
    public static boolean isSupportPhoneStorageUri()
    {
        return MediaProviderHelper.PHONE_IMAGE_CONTENT_URI != null;
    }

    public static boolean isSupportPhoneStorage()
    {
        return m_bSupportPhoneStorage;
    }

    /**
     * External storage is reported as present unconditionally, so isStorageRootBucketID compares
     * the external id on every call.
     */
    public static boolean isSupportExternalStorage()
    {
        return true;
    }

    public static boolean isSupportRemovableStorage()
    {
        return m_bSupportRemovableStorage;
    }

    public static boolean isSupportUsbStorage()
    {
        return m_bSupportUsbStorage;
    }

    public static String getDataDirectoryPath()
    {
        return m_szDataDirectoryPath;
    }

    public static String getExternalStoragePath()
    {
        return m_szExternalStoragePath;
    }

    public static String getRemovableStoragePath()
    {
        return m_szRemovableStoragePath;
    }

    public static String getPhoneStoragePath()
    {
        return m_szPhoneStoragePath;
    }

    public static String getUsbStoragePath()
    {
        return m_szUsbStoragePath;
    }

    /**
     * Queries HtcEnvironment through the private no-argument overload only on first use or when
     * bRefresh is true; otherwise the cached value, possibly stale, is returned.
     */
    public static String getRemovableStorageState(boolean bRefresh)
    {

        if(m_szRemovableStorageState == null || bRefresh)
            m_szRemovableStorageState = getRemovableStorageState();

        return m_szRemovableStorageState;
    }

    /**
     * Same cache rule as the removable getter; a failed query caches "removed".
     */
    public static String getPhoneStorageState(boolean bRefresh)
    {

        if(m_szPhoneStorageState == null || bRefresh)
            m_szPhoneStorageState = getPhoneStorageState();

        return m_szPhoneStorageState;
    }

    /**
     * Any non-null cursor from the scan-state URI counts as scanning; its rows are not read. A
     * thrown query is logged and yields false, and the finally block closes the cursor on both
     * paths.
     */
    public static final boolean isMediaScannerScanning(ContentResolver cr)
    {
        boolean result = false;
        Cursor cursor = null;
        try
        {
            cursor = cr.query(MediaManagerStore.SCAN_STATE_URI, null, null, null, null);
            result = cursor != null;
        }
        catch(Exception e)
        {
            Log.d2(LOG_TAG, (new StringBuilder()).append("[DeviceStorageManager][isMediaScannerScanning] e = ").append(e).toString());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Unlike the other volumes, the external state comes straight from
     * Environment.getExternalStorageState, with the same refresh rule.
     */
    public static String getExternalStorageState(boolean bRefresh)
    {

        if(m_szExternalStorageState == null || bRefresh)
            m_szExternalStorageState = Environment.getExternalStorageState();

        return m_szExternalStorageState;
    }

    public static String getInternalStorageState()
    {
        // 0x500000 is 5242880 bytes, 5 MiB. The two return values are marker strings rather than
        // Environment states; only the low-memory one is listed in isStorageStateError, which is
        // how isInternalStorageStateError detects it.
        long LOW_INTERNAL_MEMORY = 0x500000L;
        String ret = "com.htc.album.action.MEMORY_NOT_FILL";
        if(Environment.getDataDirectory().getUsableSpace() < LOW_INTERNAL_MEMORY)
            ret = "HtcMemoryChecker_LOW_INTERNAL_MEMORY";
        return ret;
    }

    public static String getUsbStorageState(boolean bRefresh)
    {

        if(m_szUsbStorageState == null || bRefresh)
            m_szUsbStorageState = getUsbDeviceState();

        return m_szUsbStorageState;
    }

    /**
     * Exact match with "mounted"; null compares unequal, so a missing state reads as not mounted.
     */
    public static boolean isStorageMediaMounted(String State)
    {
        return "mounted".equals(State);
    }

    public static boolean isStorageMediaShared(String State)
    {
        return "shared".equals(State);
    }

    /**
     * Passing false reuses the cached external state; the no-argument overload below always
     * refreshes.
     */
    public static boolean isExternalMediaMounted(boolean bRefresh)
    {
        return isStorageMediaMounted(getExternalStorageState(bRefresh));
    }

    public static boolean isExternalMediaMounted()
    {
        return isExternalMediaMounted(true);
    }

    /**
     * Always refreshes the phone state; when phone storage is unsupported the state is never
     * queried.
     */
    public static boolean isPhoneMediaMounted()
    {
        if(!m_bSupportPhoneStorage)
            return false;
        else
            return isStorageMediaMounted(getPhoneStorageState(true));
    }

    public static boolean isRemovableMediaMounted()
    {
        return isRemovableMediaMounted(true);
    }

    public static boolean isRemovableMediaMounted(boolean bRefresh)
    {
        if(!m_bSupportRemovableStorage)
            return false;
        else
            return isStorageMediaMounted(getRemovableStorageState(bRefresh));
    }

    /**
     * Like the removable overloads, false reuses the cached USB state and the no-argument form
     * always refreshes.
     */
    public static boolean isUsbMediaMounted(boolean bRefresh)
    {
        if(!m_bSupportUsbStorage)
            return false;
        else
            return isStorageMediaMounted(getUsbStorageState(bRefresh));
    }

    public static boolean isUsbMediaMounted()
    {
        return isUsbMediaMounted(true);
    }

    /**
     * Lists the states counted as errors, plus the internal low-memory marker. Other states such
     * as "checking" or "mounted_ro" are neither errors here nor mounted for isStorageMediaMounted,
     * and null is not an error.
     */
    public static boolean isStorageStateError(String State)
    {
        return "shared".equals(State) || "bad_removal".equals(State) || "nofs".equals(State) || "removed".equals(State) || "unmountable".equals(State) || "unmounted".equals(State) || "HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(State);
    }

    public static boolean isInternalStorageStateError()
    {
        return isStorageStateError(getInternalStorageState());
    }

    /**
     * Mounted is always required; the write probe runs only when requested and a path is given.
     * The probe creates the directory if it is missing, then asks canWrite; a failed mkdirs, or a
     * plain file at that path, gives false. Example: state "mounted" with requireWriteAccess false
     * returns true without touching the file system.
     */
    public static boolean isStorageReady(String state, boolean requireWriteAccess, String path)
    {
        boolean bRet = isStorageMediaMounted(state);
        if(bRet && requireWriteAccess && path != null)
        {
            File directory = new File(path);
            if(!directory.isDirectory() && !directory.mkdirs())
                bRet = false;
            else
                bRet = directory.canWrite();
        }
        return bRet;
    }

    public static boolean isAllStorageReady()
    {
        return isAllStorageReady(false);
    }

    /**
     * Internal low memory fails the whole check at once. An external failure is forgiven if phone
     * storage, then USB storage, is ready; removable storage is never consulted. With
     * requireWriteAccess, each volume checked may get its camera folder created by the probe.
     */
    public static boolean isAllStorageReady(boolean requireWriteAccess)
    {
        boolean bResult = true;

        if(true == isInternalStorageStateError())
        {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][isAllStorageReady]: internal error found...");
            bResult = false;
        } else
        if(!isExternalStorageReady(requireWriteAccess))
        {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][isAllStorageReady]: external error found...");
            bResult = false;
            if(m_bSupportPhoneStorage && isPhoneStorageReady(requireWriteAccess))
                bResult = true;
            if(!bResult && m_bSupportUsbStorage && isUsbStorageReady(requireWriteAccess))
                bResult = true;
        }

        return bResult;
    }

    /**
     * True when external is ready or, failing that, supported phone storage is; removable and USB
     * states play no part.
     */
    public static boolean isQueryExternalDB(boolean requireWriteAccess)
    {

        return isExternalStorageReady(requireWriteAccess) || m_bSupportPhoneStorage && isPhoneStorageReady(requireWriteAccess);
    }

    /**
     * Refreshes the external state and uses the lowercased external DCIM path as the write probe
     * target.
     */
    public static boolean isExternalStorageReady(boolean requireWriteAccess)
    {
        String szStorageState = getExternalStorageState(true);
        return isStorageReady(szStorageState, requireWriteAccess, getExternalStorageCameraPath());
    }

    /**
     * Each volume-specific ready check returns false at once when its volume is unsupported,
     * before any state query or probe.
     */
    public static boolean isPhoneStorageReady(boolean requireWriteAccess)
    {
        if(!m_bSupportPhoneStorage)
            return false;
        String szStorageState = getPhoneStorageState(true);
        return isStorageReady(szStorageState, requireWriteAccess, getPhoneStorageCameraPath());
    }

    public static boolean isRemovableStorageReady(boolean requireWriteAccess)
    {
        if(!m_bSupportRemovableStorage)
            return false;
        String szStorageState = getRemovableStorageState(true);
        return isStorageReady(szStorageState, requireWriteAccess, getRemovableStorageCameraPath());
    }

    public static boolean isUsbStorageReady(boolean requireWriteAccess)
    {
        if(!m_bSupportUsbStorage)
            return false;
        String szStorageState = getUsbStorageState(true);
        return isStorageReady(szStorageState, requireWriteAccess, getUsbStorageCameraPath());
    }

    /**
     * Case-sensitive membership test (compareLowerCase false) against the phone root; null, empty
     * or unsupported all yield false.
     */
    public static boolean isFileOnPhoneStorage(String path)
    {
        return path != null && path.length() > 0 ? m_bSupportPhoneStorage ? isFileInRoot(getPhoneStoragePath(), path, false) : false : false;
    }

    public static boolean isFileOnRemovableStorage(String path)
    {
        return path != null && path.length() > 0 ? m_bSupportRemovableStorage ? isFileInRoot(getRemovableStoragePath(), path, false) : false : false;
    }

    /**
     * A path under the removable root is never counted as external, even when it also lies under
     * the external root; phone and USB paths are not excluded this way.
     */
    public static boolean isFileOnExternalStorage(String path)
    {

        boolean onExternalStorage = path != null && path.length() > 0 ? !isFileOnRemovableStorage(path) ? true : false : false;
        if(onExternalStorage)
            onExternalStorage = isFileInRoot(getExternalStoragePath(), path, false);
        return onExternalStorage;
    }

    public static boolean isFileOnUsbStorage(String path)
    {
        return path != null && path.length() > 0 ? m_bSupportUsbStorage ? isFileInRoot(getUsbStoragePath(), path, false) : false : false;
    }

    /**
     * Starts from "different" and clears it only when both paths fall on the same supported
     * volume, checked external, removable, phone, USB. So a null or empty path, or one outside
     * every known root, always counts as different. Example: two paths both under the external
     * root and not under the removable root give false.
     */
    public static boolean isFileOnDifferenceStorage(String path1, String path2)
    {
        boolean bDiff = true;
        boolean isPath1onExternalStorage = isFileOnExternalStorage(path1);
        boolean isPath2onExternalStorage = isFileOnExternalStorage(path2);
        if(isPath1onExternalStorage && isPath2onExternalStorage)
            bDiff = false;
        if(bDiff && m_bSupportRemovableStorage)
        {
            boolean isPath1onRemovableStorage = isFileOnRemovableStorage(path1);
            boolean isPath2onRemovableStorage = isFileOnRemovableStorage(path2);
            if(isPath1onRemovableStorage && isPath2onRemovableStorage)
                bDiff = false;
        }
        if(bDiff && m_bSupportPhoneStorage)
        {
            boolean isPath1onPhoneStorage = isFileOnPhoneStorage(path1);
            boolean isPath2onPhoneStorage = isFileOnPhoneStorage(path2);
            if(isPath1onPhoneStorage && isPath2onPhoneStorage)
                bDiff = false;
        }
        if(bDiff && m_bSupportUsbStorage)
        {
            boolean isPath1onUsbStorage = isFileOnUsbStorage(path1);
            boolean isPath2onUsbStorage = isFileOnUsbStorage(path2);
            if(isPath1onUsbStorage && isPath2onUsbStorage)
                bDiff = false;
        }
        return bDiff;
    }

    /**
     * Lowercased with Locale.US before caching, so it fits isFileInRoot calls that lowercase the
     * file path.
     */
    public static String getExternalStorageCameraPath()
    {

        if(m_szExternalCameraPath == null)
        {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            m_szExternalCameraPath = path.toLowerCase(Locale.US);
        }

        return m_szExternalCameraPath;
    }

    public static String getExternalStorageDownloadPath()
    {

        if(m_szExternalDownloadPath == null)
        {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            m_szExternalDownloadPath = path.toLowerCase(Locale.US);
        }

        return m_szExternalDownloadPath;
    }

    /**
     * Built from the download path plus "s"; a download path "/x/download" gives "/x/downloads".
     */
    public static String getExternalStorageDownloadsPath()
    {

        if(m_szExternalDownloadsPath == null)
            m_szExternalDownloadsPath = (new StringBuilder()).append(getExternalStorageDownloadPath()).append("s").toString();

        return m_szExternalDownloadsPath;
    }

    /**
     * Built on the external root, then lowercased as a whole, root portion included.
     */
    public static String getExternalStorageFamilyPath()
    {

        if(m_szExternalFamilyPath == null)
        {
            String path = (new StringBuilder()).append(getExternalStoragePath()).append("/Family").toString();
            m_szExternalFamilyPath = path.toLowerCase(Locale.US);
        }

        return m_szExternalFamilyPath;
    }

    /**
     * Derived from a final root, so once cached it never changes; an unsupported volume yields
     * "/pathnotsupported/dcim".
     */
    public static String getRemovableStorageCameraPath()
    {

        if(m_szRemovableCameraPath == null)
            m_szRemovableCameraPath = (new StringBuilder()).append(getRemovableStoragePath()).append("/dcim").toString();

        return m_szRemovableCameraPath;
    }

    public static String getRemovableStorageDownloadPath()
    {

        if(m_szRemovableDownloadPath == null)
            m_szRemovableDownloadPath = (new StringBuilder()).append(getRemovableStoragePath()).append("/download").toString();

        return m_szRemovableDownloadPath;
    }

    public static String getRemovableStorageDownloadsPath()
    {

        if(m_szRemovableDownloadsPath == null)
            m_szRemovableDownloadsPath = (new StringBuilder()).append(getRemovableStoragePath()).append("/downloads").toString();

        return m_szRemovableDownloadsPath;
    }

    public static String getPhoneStorageCameraPath()
    {

        if(m_szPhoneCameraPath == null)
            m_szPhoneCameraPath = (new StringBuilder()).append(getPhoneStoragePath()).append("/dcim").toString();

        return m_szPhoneCameraPath;
    }

    public static String getPhoneStorageDownloadPath()
    {

        if(m_szPhoneDownloadPath == null)
            m_szPhoneDownloadPath = (new StringBuilder()).append(getPhoneStoragePath()).append("/download").toString();

        return m_szPhoneDownloadPath;
    }

    public static String getPhoneStorageDownloadsPath()
    {

        if(m_szPhoneDownloadsPath == null)
            m_szPhoneDownloadsPath = (new StringBuilder()).append(getPhoneStoragePath()).append("/downloads").toString();

        return m_szPhoneDownloadsPath;
    }

    public static String getUsbStorageCameraPath()
    {

        if(m_szUsbCameraPath == null)
            m_szUsbCameraPath = (new StringBuilder()).append(getUsbStoragePath()).append("/dcim").toString();

        return m_szUsbCameraPath;
    }

    /**
     * Public Pictures directory plus "/Screenshots", lowercased whole and cached on first call.
     */
    public static String getExternalStorageScreenshotsPath()
    {
        String folderName = "Screenshots";
        if(m_szExternalScreenshotsPath == null)
        {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            path = (new StringBuilder()).append(path).append("/").append(folderName).toString();
            m_szExternalScreenshotsPath = path.toLowerCase(Locale.US);
        }

        return m_szExternalScreenshotsPath;
    }

    /**
     * Requires the character right after the root to be '/', so a sibling folder sharing a prefix
     * does not match. Example with root "/a/b": "/a/b/c.jpg" has '/' at index 4 and matches,
     * "/a/bc/d" has 'c' there and fails. A root ending in '/' moves the check back one, so root
     * "/a/b/" also tests index 4. A path equal to the root fails, since the root must be strictly
     * shorter.
     */
    public static boolean isFileInRoot(String root, String filepath, boolean compareLowerCase)
    {
        boolean bRet = false;

        if(root == null || root.length() <= 0 || filepath == null || filepath.length() <= 0) {
          return bRet;
        } else {
          int rootLength = root.length();
          int fileLength = filepath.length();
          if(rootLength < fileLength)
          {
              char rootEncloure = root.charAt(rootLength - 1);
              int encloureIndex = rootLength;
              if(rootEncloure == '/')
                  encloureIndex--;
              if(encloureIndex < fileLength)
              {
                  char pathEncolure = filepath.charAt(encloureIndex);
                  if(pathEncolure == '/')
                  {
                      String path = filepath;
                      // Only the file path is lowered; the root is compared as given, so this mode
                      // matches only when the caller's root is already lowercase.
                      if(compareLowerCase)
                          path = filepath.toLowerCase(Locale.US);
                      bRet = path.startsWith(root);
                  }
              }
          }
        }

        return bRet;
    }

    /**
     * Checks the download and downloads folders of external, then supported removable, then
     * supported phone storage, stopping at the first hit; USB folders are not searched. The file
     * path is lowercased for each test.
     */
    public static boolean isFileInAllDownloads(String filepath)
    {
        boolean bExist = false;
        if(filepath != null && filepath.length() > 0)
        {
            bExist = isFileInRoot(getExternalStorageDownloadPath(), filepath, true);
            if(!bExist)
                bExist = isFileInRoot(getExternalStorageDownloadsPath(), filepath, true);
            if(!bExist && m_bSupportRemovableStorage)
            {
                bExist = isFileInRoot(getRemovableStorageDownloadPath(), filepath, true);
                if(!bExist)
                    bExist = isFileInRoot(getRemovableStorageDownloadsPath(), filepath, true);
            }
            if(!bExist && m_bSupportPhoneStorage)
            {
                bExist = isFileInRoot(getPhoneStorageDownloadPath(), filepath, true);
                if(!bExist)
                    bExist = isFileInRoot(getPhoneStorageDownloadsPath(), filepath, true);
            }
        }
        return bExist;
    }

    /**
     * Matches the same seven actions that addToMonitorMediaDisconnect registers. There is no null
     * check here, unlike the scanner helpers, so the action must be non-null.
     */
    private static boolean isActionStorageDisconnect(String action)
    {
        boolean bResult = false;

        if(action.equals("android.intent.action.MEDIA_UNMOUNTED") || action.equals("android.intent.action.MEDIA_UNMOUNTABLE") || action.equals("android.intent.action.MEDIA_BAD_REMOVAL") || action.equals("android.intent.action.MEDIA_EJECT") || action.equals("android.intent.action.MEDIA_NOFS") || action.equals("android.intent.action.MEDIA_REMOVED") || action.equals("android.intent.action.MEDIA_SHARED"))
            bResult = true;

        return bResult;
    }

    private static boolean isActionStorageConnect(String action)
    {

        boolean bResult = false;
        if(action.equals("android.intent.action.MEDIA_MOUNTED"))
            bResult = true;

        return bResult;
    }

    /**
     * Null-safe: an intent without an action reads as no scan event.
     */
    private static boolean isActionScannerStart(String action)
    {
        boolean bResult = false;
        if(action == null)
            bResult = false;
        else
        if(action.equals("com.htc.intent.action.MMP_SCAN_STARTED"))
            bResult = true;
        return bResult;
    }

    private static boolean isActionScannerFinish(String action)
    {
        boolean bResult = false;
        if(action == null)
            bResult = false;
        else
        if(action.equals("com.htc.intent.action.MMP_SCAN_FINISHED"))
            bResult = true;
        return bResult;
    }

    /**
     * The intent must be non-null, and for the connect and disconnect tests its action must be
     * too; classification is done by the private helpers above.
     */
    public static boolean isStorageDisconnected(Intent intent)
    {

        String action = intent.getAction();
        boolean bDisconnect = isActionStorageDisconnect(action);
        return bDisconnect;
    }

    public static boolean isStorageConnected(Intent intent)
    {

        String action = intent.getAction();
        boolean bConnect = isActionStorageConnect(action);
        return bConnect;
    }

    public static boolean isScannerStart(Intent intent)
    {

        String action = intent.getAction();
        boolean bStart = isActionScannerStart(action);
        return bStart;
    }

    public static boolean isScannerFinish(Intent intent)
    {

        String action = intent.getAction();
        boolean bFinish = isActionScannerFinish(action);
        return bFinish;
    }

    /**
     * A null filter is ignored. These actions pair with isStorageDisconnected, which recognizes
     * exactly this set.
     */
    public static void addToMonitorMediaDisconnect(IntentFilter intentFilter)
    {

        if(intentFilter != null)
        {
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_EJECT");
            intentFilter.addAction("android.intent.action.MEDIA_SHARED");
            intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            intentFilter.addAction("android.intent.action.MEDIA_NOFS");
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTABLE");
        }
    }

    /**
     * The single connect action, the one isStorageConnected tests for.
     */
    public static void addToMonitorMediaConnect(IntentFilter intentFilter)
    {

        if(intentFilter != null)
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
    }

    /**
     * These two actions are the ones isScannerStart and isScannerFinish test for.
     */
    public static void addToMonitorMediaScan(IntentFilter intentFilter)
    {

        if(intentFilter != null)
        {
            intentFilter.addAction("com.htc.intent.action.MMP_SCAN_STARTED");
            intentFilter.addAction("com.htc.intent.action.MMP_SCAN_FINISHED");
        }
    }

    /**
     * Each comparison runs only when its volume is supported, which keeps the ids of absent
     * volumes from matching. A null bucketID matches nothing.
     */
    public static boolean isStorageRootBucketID(String bucketID)
    {
        boolean bIsStorageRoot = false;
        boolean bIsSupportExternalStorage = isSupportExternalStorage();
        boolean bIsSupportRemovableStorage = isSupportRemovableStorage();
        boolean bIsSupportPhoneStorage = isSupportPhoneStorage();
        boolean bIsSupportUsbStorage = isSupportUsbStorage();
        if(bIsSupportExternalStorage && BUCKET_ID_EXTERNAL_STORAGE.equals(bucketID) || bIsSupportPhoneStorage && BUCKET_ID_PHONE_STORAGE.equals(bucketID) || bIsSupportRemovableStorage && BUCKET_ID_REMOVABLE_STORAGE.equals(bucketID) || bIsSupportUsbStorage && BUCKET_ID_USB_STORAGE.equals(bucketID))
            bIsStorageRoot = true;

        return bIsStorageRoot;
    }

    /**
     * Caches only the last name segment of the public Pictures directory, not a full path, and
     * keeps its case.
     */
    public static String getAndroidDirectoryPicturesName()
    {
        if(ANDROID_DIRECTORY_PICTURES_NAME == null)
            ANDROID_DIRECTORY_PICTURES_NAME = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getName();
        return ANDROID_DIRECTORY_PICTURES_NAME;
    }

    /**
     * These pictures paths join a root and that folder name without lowercasing, unlike the
     * external camera and screenshots paths.
     */
    public static String getPhoneStoragePicturesPath()
    {
        if(PICTURES_PHONE_STORAGE_PATH == null)
            PICTURES_PHONE_STORAGE_PATH = (new StringBuilder()).append(getPhoneStoragePath()).append("/").append(getAndroidDirectoryPicturesName()).toString();
        return PICTURES_PHONE_STORAGE_PATH;
    }

    public static String getExternalStoragePicturesPath()
    {
        if(PICTURES_EXTERNAL_STORAGE_PATH == null)
            PICTURES_EXTERNAL_STORAGE_PATH = (new StringBuilder()).append(getExternalStoragePath()).append("/").append(getAndroidDirectoryPicturesName()).toString();
        return PICTURES_EXTERNAL_STORAGE_PATH;
    }

    public static String getRemovableStoragePicturesPath()
    {
        if(PICTURES_REMOVABLE_STORAGE_PATH == null)
            PICTURES_REMOVABLE_STORAGE_PATH = (new StringBuilder()).append(getRemovableStoragePath()).append("/").append(getAndroidDirectoryPicturesName()).toString();
        return PICTURES_REMOVABLE_STORAGE_PATH;
    }

    public static String getUsbStoragePicturesPath()
    {
        if(PICTURES_USB_STORAGE_PATH == null)
            PICTURES_USB_STORAGE_PATH = (new StringBuilder()).append(getUsbStoragePath()).append("/").append(getAndroidDirectoryPicturesName()).toString();
        return PICTURES_USB_STORAGE_PATH;
    }

    /**
     * Prefixes the folder path with '/' when missing, then appends it to each root in the order
     * external, phone, removable, USB, skipping unsupported ones. Example: "DCIM" on a device with
     * only external storage gives one entry, the external root plus "/DCIM". Null or empty input
     * returns an empty list after a warning.
     */
    public static ArrayList<String> getAllStoragePathByFolderPath(String folderPath)
    {
        ArrayList<String> storagePath = new ArrayList<String>(4);

        if(folderPath == null || folderPath.isEmpty())
            Log.w(LOG_TAG, "[getAllStoragePathByFolderPath]return empty storage list");
        else
        {
            String finalPath = folderPath;
            if(folderPath.charAt(0) != '/')
                finalPath = (new StringBuilder()).append("/").append(folderPath).toString();
            storagePath.add((new StringBuilder()).append(m_szExternalStoragePath).append(finalPath).toString());
            if(m_bSupportPhoneStorage)
                storagePath.add((new StringBuilder()).append(m_szPhoneStoragePath).append(finalPath).toString());
            if(m_bSupportRemovableStorage)
                storagePath.add((new StringBuilder()).append(m_szRemovableStoragePath).append(finalPath).toString());
            if(m_bSupportUsbStorage)
                storagePath.add((new StringBuilder()).append(m_szUsbStoragePath).append(finalPath).toString());
        }
        return storagePath;
    }

    /**
     * Catching Error as well as Exception lets even linkage errors from HtcEnvironment fall back
     * to false. These helpers run from the static initializer, where an escaping throwable would
     * fail class initialization.
     */
    private static boolean hasPhoneStorage()
    {

        boolean ret = false;
        try
        {
            ret = HtcEnvironment.hasPhoneStorage();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasPhoneStorage]: exception e ", e);
            ret = false;
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasPhoneStorage]: error er ", er);
            ret = false;
        }

        return ret;
    }

    private static boolean hasRemovableStorageSlot()
    {
        boolean ret = false;
        try
        {
            ret = HtcEnvironment.hasRemovableStorageSlot();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasRemovableStorageSlot]: exception e ", e);
            ret = false;
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasRemovableStorageSlot]: error er ", er);
            ret = false;
        }

        return ret;
    }

    private static boolean hasUsbDeviceSlot()
    {
        boolean ret = false;
        try
        {
            ret = HtcEnvironment.hasUsbDeviceSlot();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasUsbDeviceSlot]: exception e ", e);
            ret = false;
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][hasUsbDeviceSlot]: error er ", er);
            ret = false;
        }

        return ret;
    }

    /**
     * Falls back to "/pathnotsupported" on any failure, so the final root field always gets a
     * non-throwing value.
     */
    private static String getRemovableStorageDirectory()
    {
        String path = "/pathnotsupported";
        try
        {
            path = HtcEnvironment.getRemovableStorageDirectory().getPath();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getRemovableStorageDirectory]: exception e ", e);
            path = "/pathnotsupported";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getRemovableStorageDirectory]: error er ", er);
            path = "/pathnotsupported";
        }

        return path;
    }

    private static String getPhoneStorageDirectoryPath()
    {
        String path = "/pathnotsupported";
        try
        {
            path = HtcEnvironment.getPhoneStorageDirectory().getPath();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getPhoneStorageDirectoryPath]: exception e ", e);
            path = "/pathnotsupported";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getPhoneStorageDirectoryPath]: error er ", er);
            path = "/pathnotsupported";
        }

        return path;
    }

    private static String getUSBDeviceDirectoryPath()
    {
        String path = "/pathnotsupported";
        try
        {
            path = HtcEnvironment.getUsbDeviceDirectory().getPath();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getUSBDeviceDirectoryPath]: exception e ", e);
            path = "/pathnotsupported";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getUSBDeviceDirectoryPath]: error er ", er);
            path = "/pathnotsupported";
        }

        return path;
    }

    /**
     * "removed" is the fallback state, which isStorageMediaMounted reads as not mounted and
     * isStorageStateError reads as an error.
     */
    private static String getRemovableStorageState()
    {
        String state = "removed";
        try
        {
            state = HtcEnvironment.getRemovableStorageState();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getRemovableStorageState]: exception e ", e);
            state = "removed";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getRemovableStorageState]: error er ", er);
            state = "removed";
        }

        return state;
    }

    private static String getPhoneStorageState()
    {
        String state = "removed";
        try
        {
            state = HtcEnvironment.getPhoneStorageState();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getPhoneStorageState]: exception e ", e);
            state = "removed";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getPhoneStorageState]: error er ", er);
            state = "removed";
        }

        return state;
    }

    private static String getUsbDeviceState()
    {
        String state = "removed";
        try
        {
            state = HtcEnvironment.getUsbDeviceState();
        } catch(Exception e) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getUsbDeviceState]: exception e ", e);
            state = "removed";
        } catch(Error er) {
            Log.w(LOG_TAG, "[HTCAlbum][DeviceStorageManager][getUsbDeviceState]: error er ", er);
            state = "removed";
        }

        return state;
    }

    /**
     * Returns true when storage counts as full. It checks the external root, with 0x100000 bytes
     * (1 MiB) reserved on top of fileSize. Example: fileSize 0 and 4096-byte blocks need more than
     * 1048576 / 4096 = 256 free blocks. The division is on longs, so fileSize 100 gives 1048676 /
     * 4096, truncated to 256.
     */
    public static boolean checkStorageFullWithSize(long fileSize)
    {
        long SD_STORE_THUMB_THRES_RESERVED = 0x100000L;
        try
        {
            // StatFs and the block queries may throw for an unusable path; any exception lands in
            // the catch, which marks storage as full.
            StatFs sf = new StatFs(getExternalStoragePath());
            int nAvailableBlock = sf.getAvailableBlocks();
            int nBlockSize = sf.getBlockSize();
            // The external threshold is computed on every call, from this call's requested size.
            SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? (SD_STORE_THUMB_THRES_RESERVED + fileSize) / nBlockSize : 2147483647D;
            // When the external volume reports no available blocks or a zero block size and phone
            // storage exists, the check moves to phone storage, and the threshold is recomputed
            // from the phone volume's block size.
            if((nAvailableBlock == 0 || nBlockSize == 0) && isSupportPhoneStorage())
            {
                if(Constants.DEBUG)
                    Log.d(LOG_TAG, "[HTCAlbum][DeviceStorageManager][checkStorageFullWithSize]: check phone storage ");
                sf = new StatFs(getPhoneStoragePath());
                nAvailableBlock = sf.getAvailableBlocks();
                nBlockSize = sf.getBlockSize();
                SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? (SD_STORE_THUMB_THRES_RESERVED + fileSize) / nBlockSize : 2147483647D;
            }
            // Free blocks must strictly exceed the threshold, so an equal count is full. A zero
            // block size sets the threshold to 2147483647, which an int block count can never
            // exceed, so that case always reports full.
            SAVE_CACHE_FILE = (double)nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS;
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, (new StringBuilder()).append("[HTCAlbum][DeviceStorageManager][checkStorageFullWithSize] Exception: ").append(ex).toString());
            SAVE_CACHE_FILE = false;
        }
        return !SAVE_CACHE_FILE;
    }

    /**
     * Chooses the volume holding filePath, testing phone, removable, then USB, and falls back to
     * the external root for anything else, including a null path. It uses the caller's remainSize
     * as the reserve and, unlike checkStorageFullWithSize, does not switch to phone storage when
     * the volume reports zero blocks.
     */
    public static boolean checkStorageFullWithPathAndSize(String filePath, long fileSize, long remainSize)
    {
        try
        {
            StatFs sf = null;
            if(isFileOnPhoneStorage(filePath))
                sf = new StatFs(getPhoneStoragePath());
            else
            if(isFileOnRemovableStorage(filePath))
                sf = new StatFs(getRemovableStoragePath());
            else
            if(isFileOnUsbStorage(filePath))
                sf = new StatFs(getUsbStoragePath());
            else
                sf = new StatFs(getExternalStoragePath());
            int nAvailableBlock = sf.getAvailableBlocks();
            int nBlockSize = sf.getBlockSize();
            // Recomputed on every call, as checkStorageFullWithSize also does, into the same field.
            // Example: remainSize 1048576 plus fileSize 3145728 with
            // 4096-byte blocks needs more than 4194304 / 4096 = 1024 free blocks.
            SD_STORE_THUMB_THRES_IN_BLOCKS = nBlockSize > 0 ? (remainSize + fileSize) / nBlockSize : 2147483647D;
            // Same strict comparison as the other check: available blocks equal to the threshold
            // count as full.
            SAVE_CACHE_FILE = (double)nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS;
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, (new StringBuilder()).append("[HTCAlbum][DeviceStorageManager][checkStorageFullWithPathAndSize] Exception: ").append(ex).toString());
            SAVE_CACHE_FILE = false;
        }
        // True means full, which is also the answer when StatFs or the path tests threw.
        return !SAVE_CACHE_FILE;
    }

    /**
     * LOG_TAG is set first because the helpers below log with it. The root paths must be assigned
     * before the bucket ids are computed, since those getters read the final fields and a
     * still-null root would yield an empty id.
     */
    static
    {
        LOG_TAG = "DeviceStorageManager";
        m_bSupportPhoneStorage = hasPhoneStorage();
        m_bSupportRemovableStorage = hasRemovableStorageSlot();
        m_bSupportUsbStorage = hasUsbDeviceSlot();
        m_szDataDirectoryPath = Environment.getDataDirectory().getPath();
        m_szExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
        m_szRemovableStoragePath = getRemovableStorageDirectory();
        m_szPhoneStoragePath = getPhoneStorageDirectoryPath();
        m_szUsbStoragePath = getUSBDeviceDirectoryPath();
        m_szDefaultStoragePath = m_szExternalStoragePath;
        m_szExternalThumbnailPath = null;
        m_szRemovableThumbnailPath = null;
        m_szPhoneThumbnailPath = null;
        m_szUsbThumbnailPath = null;
        m_szExternalDownloadPath = null;
        m_szExternalDownloadsPath = null;
        m_szRemovableDownloadPath = null;
        m_szRemovableDownloadsPath = null;
        m_szPhoneDownloadPath = null;
        m_szPhoneDownloadsPath = null;
        m_szUsbDownloadPath = null;
        m_szUsbDownloadsPath = null;
        m_szExternalScreenshotsPath = null;
        m_szExternalCameraPath = null;
        m_szRemovableCameraPath = null;
        m_szPhoneCameraPath = null;
        m_szUsbCameraPath = null;
        m_szExternalFamilyPath = null;
        m_szRemovableFamilyPath = null;
        m_szPhoneFamilyPath = null;
        // Seeding the states means getters called with bRefresh false have a value before any
        // explicit refresh.
        m_szExternalStorageState = Environment.getExternalStorageState();
        m_szRemovableStorageState = getRemovableStorageState();
        m_szPhoneStorageState = getPhoneStorageState();
        m_szUsbStorageState = getUsbDeviceState();
        BUCKET_ID_EXTERNAL_STORAGE = computeStorageBucketId(DEVICE_STORAGE.EXTERNAL, getExternalStoragePath());
        BUCKET_ID_PHONE_STORAGE = computeStorageBucketId(DEVICE_STORAGE.PHONE, getPhoneStoragePath());
        BUCKET_ID_REMOVABLE_STORAGE = computeStorageBucketId(DEVICE_STORAGE.REMOVABLE, getRemovableStoragePath());
        BUCKET_ID_USB_STORAGE = computeStorageBucketId(DEVICE_STORAGE.USB, getUsbStoragePath());
        ANDROID_DIRECTORY_PICTURES_NAME = null;
        PICTURES_PHONE_STORAGE_PATH = null;
        PICTURES_EXTERNAL_STORAGE_PATH = null;
        PICTURES_REMOVABLE_STORAGE_PATH = null;
        PICTURES_USB_STORAGE_PATH = null;
        // Negative means "not computed yet"; both checks overwrite it on every call.
        SD_STORE_THUMB_THRES_IN_BLOCKS = -1.0D;
    }
}
