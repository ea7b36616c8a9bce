/*
 * Builds SQL selection and sort strings for media queries over the album's images and videos, and
 * sets or clears one bit in a row's favorite column. The static initializer composes every clause
 * once, at class load, from storage paths reported by DeviceStorageManager. Small fragments
 * (camera and download path matches, file name and folder exclusions, bit tests on favorite and
 * htc_type) nest into larger image, video, event and file clauses. The where-clause methods take a
 * mode bit mask and a mime filter, turn the filter into a mime_type condition through
 * getSQLFilterMimeTypes, and join it with AND in front of a prebuilt fragment.
 * getIncludeFolderWhere turns folder paths into a bucket_id IN list and is already called during
 * static initialization.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.FileOperationHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;

public class AlbumObjectManager {
    public static final String SQL_CAMERA_STANDARD_WHERE;
    public static final String SQL_CAMERA_DEFAULT_WHERE;
    public static final String SQL_PANOR_DEFAULT_WHERE;
    public static final String SQL_SNAPBOOTH_DEFAULT_WHERE;
    public static final String SQL_DOWNLOADS_DEFAULT_WHERE;
    public static final String SQL_FAMILY_DEFAULT_WHERE;
    private static final String SQL_VIDEO_WHERE_EXCLUDE_ZOE_EXTRACTION;
    public static final String SQL_VIDEO_DEFAULT_WHERE;
    private static final String SQL_IMAGE_WHERE_DEFAULT_FILTER;
    public static final String SQL_IMAGE_WHERE_EXCLUDE_ZOE;
    public static final String SQL_IMAGE_WHERE_NO_ZOE;
    public static final String SQL_IMAGE_DEFAULT_WHERE;
    private static final String SQL_BURST_PHOTO_DEFAULT_WHERE;
    private static final String SQL_SELFIE_DEFAULT_WHERE;
    private static final String SQL_ZOE_SET_DEFAULT_WHERE;
    public static final String SQL_ZOE_SHOTS_DEFAULT_WHERE;
    public static final String SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE;
    public static final String SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE;
    public static final String SQL_VIDEO_WHERE_NO_ZOE_V2;
    public static final String SQL_EVENTS_WHERE_EXCLUSION;
    public static final String SQL_EVENTS_DEFAULT_WHERE;
    public static final String SQL_FILES_DEFAULT_WHERE;
    /**
     * Column order matters: tagPhotoFavorite reads the favorite value by cursor index 1.
     */
    private static String[] PROJECTION_FAVORITE;


    static {

        // Each supported storage adds one prefix match on _data. Every later path first closes the
        // previous pattern with %' before opening its own, and the final append closes the last
        // one. With only external storage this yields "( _data like '<camera path>%' ) ".
        String wherePanorface = "( _data like '"
                + DeviceStorageManager.getExternalStorageCameraPath();
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            wherePanorface += "%' OR _data like '" + DeviceStorageManager.getRemovableStorageCameraPath();
        }
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            wherePanorface += "%' OR _data like '" + DeviceStorageManager.getPhoneStorageCameraPath();
        }
        wherePanorface = wherePanorface + "%' ) ";
        SQL_CAMERA_STANDARD_WHERE = wherePanorface;
        SQL_CAMERA_DEFAULT_WHERE = SQL_CAMERA_STANDARD_WHERE;
        // Panorama and booth clauses narrow the camera clause by a substring anywhere in the file
        // path.
        SQL_PANOR_DEFAULT_WHERE = SQL_CAMERA_STANDARD_WHERE + " AND ( _data LIKE '%PANOR%' )";
        SQL_SNAPBOOTH_DEFAULT_WHERE = SQL_CAMERA_STANDARD_WHERE + " AND ( _data LIKE '%BOOTH%' )";

        // The Download and Downloads paths are matched with "/%", so only files inside those
        // folders match, not sibling folders that merely share the prefix.
        String whereDownload = "( _data like '"
                + DeviceStorageManager.getExternalStorageDownloadPath();
        whereDownload += "/%' OR _data like '" + DeviceStorageManager.getExternalStorageDownloadsPath();
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            whereDownload += "/%' OR _data like '" + DeviceStorageManager.getRemovableStorageDownloadPath();
            whereDownload += "/%' OR _data like '" + DeviceStorageManager.getRemovableStorageDownloadsPath();
        }
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            whereDownload += "/%' OR _data like '" + DeviceStorageManager.getPhoneStorageDownloadPath();
            whereDownload += "/%' OR _data like '" + DeviceStorageManager.getPhoneStorageDownloadsPath();
        }
        whereDownload = whereDownload + "/%' ) ";
        SQL_DOWNLOADS_DEFAULT_WHERE = whereDownload;

        String whereFamily = "( _data like '"
                + DeviceStorageManager.getExternalStorageFamilyPath() + "%' ) ";
        SQL_FAMILY_DEFAULT_WHERE = whereFamily;
        // SQLite LIKE ignores ASCII case by default, so these name exclusions also catch names
        // such as cd.jpg or Folder.jpg.
        String where = "( NOT _display_name LIKE 'cover%' ) AND " +
                "( NOT _display_name LIKE 'front.jpg') AND " +
                "( NOT _display_name LIKE 'back.jpg') AND " +
                "( NOT _display_name LIKE 'CD.jpg') AND " +
                "( NOT _display_name LIKE '~htc%') AND " +
                "( NOT _display_name LIKE 'folder%') AND " +
                "( NOT _display_name LIKE 'AlbumArt%')";
        String _tmp_cvt = "/Android/data/com.htc.album/_tmp_cvt";
        // The _tmp_cvt folder is resolved on every storage and excluded by bucket. If no path
        // comes back, the helper returns TRUE, so this term becomes NOT TRUE and rejects every
        // row.
        ArrayList<String> exclude_folder = new ArrayList<>();
        exclude_folder.addAll(DeviceStorageManager.getAllStoragePathByFolderPath(_tmp_cvt));
        String where_exclude_cvt = "( NOT " +
                AlbumObjectManager.getIncludeFolderWhere(exclude_folder) +
                " ) ";
        SQL_IMAGE_WHERE_DEFAULT_FILTER = " ( " + where + " AND " + where_exclude_cvt + " ) ";


        // SQLite gives & and >> equal precedence, left to right, so favorite&64>>6 is
        // (favorite&64)>>6, which is 1 when the 64 bit is set. A row passes when favorite is NULL,
        // the 64 bit is clear, or both the 64 and 128 bits are set, and htc_type is NULL or has
        // the 2 bit clear. For example, 192 passes and 64 fails.
        SQL_IMAGE_WHERE_EXCLUDE_ZOE = " ((( favorite IS NULL ) " +
                "OR( favorite&64>>6=0 )" +
                " OR( favorite&64>>6=1 AND favorite&128>>7=1 ))" +
                " AND ( htc_type IS NULL OR htc_type&2>>1=0 )) ";
        // Same test without the 64-and-128 exception, so favorite=192 is rejected here.
        SQL_IMAGE_WHERE_NO_ZOE = " ((( favorite IS NULL ) " +
                "OR( favorite&64>>6=0 )) " +
                "AND ( htc_type IS NULL OR htc_type&2>>1=0 )) ";
        // Applies the same pattern to the 16 and 32 bits, then adds the name and folder filter.
        // For example, favorite=16 is rejected and favorite=48 is accepted.
        SQL_IMAGE_DEFAULT_WHERE = SQL_IMAGE_WHERE_EXCLUDE_ZOE
                + " AND ( ( favorite IS NULL ) OR( favorite&16>>4=0 ) OR( favorite&16>>4=1 AND favorite&32>>5=1 ) ) AND "
                + SQL_IMAGE_WHERE_DEFAULT_FILTER;

        //Only Show ZOEv1 image shot only
        SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE = " (( favorite IS NOT NULL ) AND ( favorite&64>>6=1 AND favorite&128>>7=1 )) ";

        // Requires the 16 bit of favorite to be set. A NULL favorite makes the test NULL, so such
        // rows never match.
        SQL_BURST_PHOTO_DEFAULT_WHERE = SQL_IMAGE_WHERE_DEFAULT_FILTER +
                " AND ( favorite&16>>4=1 )";

        SQL_SELFIE_DEFAULT_WHERE = SQL_IMAGE_WHERE_DEFAULT_FILTER
                + " AND ( htc_type IS NOT NULL AND htc_type&2048>>11=1 )";

        // A row matches when any one bit test is true. A NULL column makes only its own terms
        // NULL, so the remaining terms decide.
        SQL_ZOE_SET_DEFAULT_WHERE = " (( favorite&64>>6=1 ) OR ( htc_type&2>>1=1 ) OR ( htc_type&1=1)) ";

        String cvt_folder = "/Android/data/com.htc.album/_tmp_cvt";
        ArrayList<String> exclude_cvt_folder = new ArrayList<>();
        exclude_cvt_folder.addAll(DeviceStorageManager.getAllStoragePathByFolderPath(cvt_folder));
        // The _tmp_cvt exclusion is rebuilt here for videos. The favorite test rejects any video
        // whose 64 bit is set.
        SQL_VIDEO_WHERE_EXCLUDE_ZOE_EXTRACTION = "( NOT " + AlbumObjectManager.getIncludeFolderWhere(exclude_cvt_folder) + " ) ";
        SQL_VIDEO_DEFAULT_WHERE = "( ( favorite IS NULL ) " +
                "OR( favorite&64>>6<>1 ) ) AND " + SQL_VIDEO_WHERE_EXCLUDE_ZOE_EXTRACTION;

        // This clause and the next both require a non-NULL htc_type, so rows with NULL htc_type
        // match neither.
        SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE = "( htc_type IS NOT NULL AND htc_type&1=1 )";

        SQL_VIDEO_WHERE_NO_ZOE_V2 = "( htc_type IS NOT NULL AND htc_type&1=0 )";

        SQL_ZOE_SHOTS_DEFAULT_WHERE = " ( " + SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE + " OR " + SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE + " ) ";

        // The bucket id is inserted unquoted, as a single number.
        String wherePhoneScreenShots = "bucket_id NOT IN ("
                + FileOperationHelper.genBucketID(
                DeviceStorageManager.getExternalStorageScreenshotsPath()) + ")";
        // Events drop the download folders and the screenshots bucket. They then keep images
        // (media_type 1) that pass the image default and videos (media_type 3) that pass the video
        // default.
        SQL_EVENTS_WHERE_EXCLUSION = " ((NOT " + SQL_DOWNLOADS_DEFAULT_WHERE + " )"
                + " AND (" + wherePhoneScreenShots + " )) ";
        SQL_EVENTS_DEFAULT_WHERE = SQL_EVENTS_WHERE_EXCLUSION
                + " AND (( " + SQL_IMAGE_DEFAULT_WHERE + " AND media_type=1 )"
                + " OR (" + SQL_VIDEO_DEFAULT_WHERE + " AND media_type=3 )) ";
        SQL_FILES_DEFAULT_WHERE = " (( " + SQL_IMAGE_DEFAULT_WHERE + " AND media_type=1 )"
                + " OR (" + SQL_VIDEO_DEFAULT_WHERE + " AND media_type=3 )) ";

        PROJECTION_FAVORITE = new String[] {
                "_id",
                "favorite"
        };
    }

    /**
     * An order of 1 sorts ascending and any other value sorts descending. When datetaken is NULL
     * or 0, date_modified multiplied by 1000 is used in its place, and _id in the same direction
     * breaks ties. order=1 gives "case ... end ASC, _id ASC".
     */
    public static String getSortOrder(int order) {
        String extraSqly = " DESC";
        if (order == 1) {
            extraSqly = " ASC";
        }
        String sortBy = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end"
                + extraSqly;
        sortBy += ", " + "_id" + extraSqly;
        return sortBy;
    }

    public static String getSQLFilterMimeTypes(String type) {
        if (Constants.DEBUG) {
            Log.d2(TAG, "[getSQLFilterMimeTypes] filter = ", type);
        }
        String mime_type_sql = null;
        // The four named pseudo-filters map to fixed conditions instead of a mime_type list.
        if ("media/geo_only".equals(type)) {
            mime_type_sql = "(latitude NOT NULL)" +
                    " AND (longitude NOT NULL)" +
                    " AND (latitude <> 0 OR longitude <> 0 )";
        } else if ("media/dual_lens_with_depthmap_and_face".equals(type)) {
            mime_type_sql = " ( " +
                    " ( " + "htc_type" + " & 256 <> 0 ) " +
                    " AND " +
                    " ( " + "htc_type" + " & 512 <> 0 ) " +
                    " ) ";
        } else if ("media/dual_lens_with_depthmap_only".equals(type)) {
            mime_type_sql = " ( " + "htc_type" + " & 256 <> 0 ) ";
        } else if ("media/request_media_with_face_only".equals(type)) {
            mime_type_sql = " ( " + "htc_type" + " & 512 <> 0 ) ";
        } else if (type == null || type.isEmpty()) {
            return null;
        } else {
            // JPEG requests also match MP4 content
            if (type.contains("image/jpeg") && !type.contains("video/mp4")) {
                type += ";video/mp4";
            }
            StringBuilder sb = new StringBuilder();
            // Single quotes are doubled and each ';' becomes a "','" separator.
            // "image/jpeg;image/png" becomes mime_type IN ('image/jpeg','image/png','video/mp4').
            sb.append("mime_type").append(" IN ('").append(type.replace("'", "''").replace(";", "','")).
                    append("') ");
            mime_type_sql = sb.toString();
        }
        return mime_type_sql;
    }

    /**
     * Returns null whenever any bit of 0xe or 0xe0 is set in mode, so those modes drop the mime
     * filter.
     */
    private static String getSupportedMimeTypes(int mode, String filter) {
        String mimeTypes = null;
        if ((mode & 0xe) == 0
                && (mode & 0xe0) == 0) {
            mimeTypes = getSQLFilterMimeTypes(filter);
        }
        return mimeTypes;
    }

    /**
     * Modes with any bit of 0xe or 0xe0 set return only the is_drm = 1 condition. Otherwise
     * non-DRM rows (is_drm not 1, or NULL) are combined with the mime condition and the image or
     * video default.
     */
    public static String getSupportedMediaFormatWhereClause(int mode, String filter) {
        String mediaSQL = "";
        if ((mode & 0xe) == 0
                && (mode & 0xe0) == 0) {
            String mimeTypes = null;
            boolean show_Geo_Only = false;
            if (filter != null) {

                // geo_only skips the mime list and instead appends the latitude and longitude test
                // after the default clause.
                if ("media/geo_only".equals(filter)) {
                    show_Geo_Only = true;
                } else {
                    mimeTypes = getSupportedMimeTypes(mode, filter);

                }
            } else {
                mimeTypes = getSupportedMimeTypes(mode, filter);
            }

            // A non-empty mime condition gets a trailing AND so it can be prefixed to the rest.
            if (mimeTypes == null) {
                mimeTypes = "";
            } else if (mimeTypes.length() > 0) {
                mimeTypes += " AND ";
            }

            // Checked in order: any 0x101 bit picks images, before 0x210 is tried. So a mode of
            // 0x011 gives the image clause, and 0x010 gives the video clause.
            if ((mode & 0x101) != 0) {
                mediaSQL = mimeTypes + " (" + "is_drm" + " != 1 OR " + "is_drm" + " IS NULL" + ") AND " +
                        SQL_IMAGE_DEFAULT_WHERE +
                        (show_Geo_Only ? ( "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )") : "") ;
            } else if ((mode & 0x210) != 0) {
                mediaSQL = mimeTypes + " (" + "is_drm" + " != 1 OR " + "is_drm" + " IS NULL" + ") AND " +
                        SQL_VIDEO_DEFAULT_WHERE +
                        (show_Geo_Only ? ( "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )") : "");
            } else {
                mediaSQL = mimeTypes + " (" + "is_drm" + " != 1 OR " + "is_drm" + " IS NULL" + ") AND " +
                        SQL_IMAGE_DEFAULT_WHERE +
                        (show_Geo_Only ? ( "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )") : "");
            }
        } else {
            mediaSQL = "is_drm" + " = 1 ";
        }

        return mediaSQL;
    }

    /**
     * The burst, selfie and Zoe builders share one pattern: a mime condition from mode and filter,
     * joined with AND when non-empty, then their fixed fragment.
     */
    public static String getBurstPhotoWhereClause(int mode, String filter) {
        String mediaSQL = "";

        String mimeTypes = getSupportedMimeTypes(mode, filter);
        if (mimeTypes != null && mimeTypes.length() > 0) {
            mimeTypes += " AND ";
        } else {
            mimeTypes = "";
        }

        mediaSQL = mimeTypes + SQL_BURST_PHOTO_DEFAULT_WHERE;

        return mediaSQL;
    }

    public static String getSelfieWhereClause(int mode, String filter) {
        String mediaSQL = "";

        String mimeTypes = getSupportedMimeTypes(mode, filter);
        if (mimeTypes != null && mimeTypes.length() > 0) {
            mimeTypes += " AND ";
        } else {
            mimeTypes = "";
        }

        mediaSQL = mimeTypes + SQL_SELFIE_DEFAULT_WHERE;

        return mediaSQL;
    }

    public static String getZoeWhereClause(int mode, String filter) {
        String mediaSQL = "";

        String mimeTypes = getSupportedMimeTypes(mode, filter);
        if (mimeTypes != null && mimeTypes.length() > 0) {
            mimeTypes += " AND ";
        } else {
            mimeTypes = "";
        }

        mediaSQL = mimeTypes + SQL_ZOE_SET_DEFAULT_WHERE;

        return mediaSQL;
    }

    private final static String TAG = "AlbumObjectManager";
    /**
     * Reads the current favorite value, sets bit 0 when bEnable is true or clears it otherwise,
     * and writes the result back. Other bits are kept. For example, enabling on 80 writes 81 and
     * disabling on 81 writes 80. It returns false only for a null argument or a failed update.
     */
    public static boolean tagPhotoFavorite(Activity context, Uri uri, boolean bEnable) {
        boolean bRet = true;
        if (context != null && uri != null) {
            int nCurrentStatus = 0;
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, PROJECTION_FAVORITE, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // If the query throws or finds no row, nCurrentStatus stays 0, so the written
                    // value becomes just 1 or 0.
                    nCurrentStatus = cursor.getInt(1);
                    Log.d(TAG, "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: Orig: " + nCurrentStatus);
                }
            }
            catch (Exception e1) {
            }
            finally {
                 if (cursor != null) {
                     cursor.close();
                 }
            }
            if (true == bEnable) {
                nCurrentStatus = nCurrentStatus | 1;
            } else {
                nCurrentStatus = nCurrentStatus & (~1);
            }
            Log.d(TAG, "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: New: " + nCurrentStatus);
            ContentValues values = new ContentValues();
            values.put("favorite", nCurrentStatus);
            try {
                cr.update(uri, values, null, null);
            }
            catch (Exception e2){
                Log.e(TAG, "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: " + e2);
                bRet = false;
            }
        }
        else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Maps each folder path to its bucket id and builds a quoted IN list. A null or empty list
     * yields " TRUE ".
     */
    public static String  getIncludeFolderWhere(ArrayList<String> folderPaths) {
        String where;
        if (folderPaths == null || folderPaths.isEmpty()) {
            Log.w(TAG, "[getExcludeFolderWhere]can't get folder path");
            where = " TRUE ";
        } else {
            StringBuilder sb = new StringBuilder(1024);

            sb.append(" ").append("bucket_id").append(" IN ('");

            final int size = folderPaths.size();
            for (int i = 0; i < size; ++i) {
                String path = folderPaths.get(i);
                int bucketId = FileOperationHelper.genBucketID(path);
                sb.append(bucketId).append("', '");
            }
            // drop the trailing separator
            int dummyPos = sb.lastIndexOf(", '");
            // Trace for ids 12 and 34: " bucket_id IN ('12', '34', '" loses its final ", '" and
            // then gets ") ", giving " bucket_id IN ('12', '34') ".
            sb.delete(dummyPos, sb.length());
            sb.append(") ");

            where = sb.toString();
        }
        return where;
    }


}
