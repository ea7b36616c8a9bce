/*
 * Decides whether a broadcast intent reports that shared storage went away, by matching its action
 * against a fixed set of media actions. It also holds MediaStore content Uris for external and
 * internal images, thumbnails and videos. It keeps paths on primary external storage and the data
 * directory as well. All the fields are static and take their values once, when the class is
 * initialized.
 */
package com.htc.photoenhancer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public class DeviceStorageManager {

        /**
         * The intent must not be null and must carry an action, because the check calls equals on
         * that action.
         */
        public static boolean isStorageDisconnected(Intent i) {
            String action = i.getAction();

            return isActionStorageDisconnect(action);
        }

        /**
         * Seven actions count as disconnects: unmounted, unmountable, bad removal, eject, no
         * filesystem, removed and shared. Any other action, including ACTION_MEDIA_MOUNTED, gives
         * false.
         */
        private static boolean isActionStorageDisconnect(String action) {
            boolean bResult = false;

            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_NOFS)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                bResult = true;
            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                bResult = true;
            }

            return bResult;
        }

        private static String LOG_TAG = DeviceStorageManager.class
                .getSimpleName();
        /**
         * MediaStore Uris for the primary external volume.
         */
        private static final Uri m_uriExternalPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        private static final Uri m_uriExternalPhotosThumbs = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        private static final Uri m_uriExternalVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        /**
         * The phone-storage Uris are all null.
         */
        private static final Uri m_uriPhonePhotos = null;
        private static final Uri m_uriPhonePhotosThumbs = null;
        private static final Uri m_uriPhoneVideos = null;

        /**
         * The same three Uris for the internal volume.
         */
        private static final Uri m_uriInternalPhotos = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        private static final Uri m_uriInternalPhotosThumbs = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
        private static final Uri m_uriInternalVideos = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        // primary external storage
        private static final String m_szExternalStoragePath = Environment
                .getExternalStorageDirectory().getPath();
        /**
         * The default storage path is the primary external storage path.
         */
        private static final String m_szDefaultStoragePath = m_szExternalStoragePath;
        // user data directory
        private static String m_szDataDirectoryPath = Environment
                .getDataDirectory().getPath();

        private static String m_szExternalThumbnailPath = null;
        private static String m_szRemovableThumbnailPath = null;
        private static String m_szPhoneThumbnailPathS40 = null;

        private static String[] m_szAllDownlaodsPaths = null;
        private static String[] m_szExteranlStorageDownlaodPaths = null;
        private static String[] m_szRemovableStorageDownlaodPaths = null;

        private static String m_szExternalDownloadPath = null;
        private static String m_szExternalDownloadsPath = null;
        private static String m_szRemovableDownloadPath = null;
        private static String m_szRemovableDownloadsPath = null;
        private static String m_szPhoneDownloadPathS40 = null;
        private static String m_szPhoneDownloadsPathS40 = null;

        private static String[] m_szCameraShotsPaths = null;
        private static String m_szExternalCameraPath = null;
        private static String m_szRemovableCameraPath = null;
        private static String m_szPhoneCameraPathS40 = null;
        /**
         * Built from the external path, for example a root of /sdcard gives /sdcard/htcscribbles.
         */
        private static String m_szExternalScribblesPath = m_szExternalStoragePath
                + "/htcscribbles";

        /**
         * Read once when the class is initialized, so later mounts or unmounts do not change this
         * value.
         */
        private static String m_szExternalStorageState = Environment
                .getExternalStorageState();

}
