/*
 * Builds SQL fragments as plain strings: WHERE clauses over media columns such as favorite,
 * htc_type, is_drm, media_type, _data, bucket_id and service_type, plus ORDER BY clauses for time
 * sorting. The static initializer builds folder-prefix clauses from DeviceStorageManager paths
 * once, at class load. Each public folder getter returns one of those when isHDKExisted() is true,
 * and otherwise rebuilds the clause on every call from the context's virtual folder paths. Clauses
 * are combined through AND and OR, which drop null or empty parts, so a null from any builder
 * simply disappears from the combined clause. The media-type methods decode integer bitmasks into
 * flags and pass them to getMediaTypeWhereFilter_Internal.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.text.TextUtils;

import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;

/**
 * All members are static, and the clause constants are fixed once the class has loaded, so changes
 * to storage support made after that are not seen by the HDK branches of the getters.
 */
public class MPSQLDescriptions {
    private static final String SQL_IMAGE_DEFAULT_WHERE;
    /**
     * Keeps rows whose favorite is null or has bit 64 clear; for example, favorite=64 or 192 is
     * excluded and favorite=128 is kept.
     */
    private static final String SQL_VIDEO_DEFAULT_WHERE = "(favorite IS NULL OR favorite&64=0)";

    /**
     * IFNULL turns a null favorite into 0, so null rows fail the test; both bit 128 and bit 64
     * must be set, as in favorite=192.
     */
    public static final String SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE = "(" + "IFNULL(favorite,0)&192=192)";
    /**
     * Matches rows whose htc_type has bit 1 set; a null htc_type counts as 0 and does not match.
     */
    public static final String SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE = "(" + "IFNULL(htc_type,0)&1=1)";
    public static final String SQL_VIDEOHIGHLIGHT_DEFAULT_WHERE;
    private static final String SQL_SCREENSHOTS_DEFAULT_WHERE;
    private static final String SQL_CAMERA_DEFAULT_WHERE;
    private static final String SQL_DOWNLOADS_DEFAULT_WHERE;
    private static final String SQL_MAGICTHUMB_DEFAULT_WHERE;
    private static final String SQL_MUSIC_DEFAULT_WHERE;
    private static final String SQL_TMP_CVT_DEFAULT_WHERE;

    /**
     * Passes when bit 64 is clear, or when bits 64 and 128 are both set; favorite=64 fails, while
     * 0 and 192 pass. On a null favorite the result is NULL, which is why
     * SQL_IMAGE_FILTER_FAVORITE tests IFNULL first.
     */
    private static final String SQL_IMAGE_ZOE_V1_COVER = OR("favorite" + "&64=0", "favorite" + "&192=192");
    /**
     * Passes when bit 16 is clear, or when bits 16 and 32 are both set (48); favorite=16 fails and
     * favorite=48 passes.
     */
    private static final String SQL_IMAGE_BURST_COVER = OR("favorite" + "&16=0", "favorite" + "&48=48");
    /**
     * A null or zero favorite passes outright, and any other value must meet both cover rules; for
     * example, favorite=80 (64+16) fails the first rule and the row is hidden.
     */
    private static final String SQL_IMAGE_FILTER_FAVORITE = OR("IFNULL(" + "favorite" + ",0)=0", AND(SQL_IMAGE_ZOE_V1_COVER, SQL_IMAGE_BURST_COVER));
    /**
     * Passes when bit 2048 is clear, or when bits 2048 and 4096 are both set (6144).
     */
    private static final String SQL_IMAGE_SELFIE_COVER = OR("htc_type" + "&2048=0", "htc_type" + "&6144=6144");
    /**
     * A null or zero htc_type passes; otherwise bits 2 and 4 must both be clear and the 2048/6144
     * rule must hold, so htc_type=2 is excluded and htc_type=6144 is kept.
     */
    private static final String SQL_IMAGE_FILTER_HTCTYPE = OR("IFNULL(" + "htc_type" + ",0)=0", AND("htc_type" + "&6=0", SQL_IMAGE_SELFIE_COVER));

    static {
        // Static initialization runs in textual order, so the filter fields declared above are
        // already set when this line runs; moving this assignment above them would combine nulls.
        SQL_IMAGE_DEFAULT_WHERE = AND(SQL_IMAGE_FILTER_FAVORITE, SQL_IMAGE_FILTER_HTCTYPE);

        ArrayList<String> folderPathList;

        folderPathList = new ArrayList<String>();
        // The external-storage path is always added, and phone and removable paths only when that
        // storage is supported. genSQL_dataLike skips empty entries, so a getter that returns an
        // empty path simply adds no condition.
        folderPathList.add(DeviceStorageManager.getExternalStorageScreenshotsPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageScreenshotsPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageScreenshotsPath());
        }
        SQL_SCREENSHOTS_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        folderPathList = new ArrayList<String>();
        folderPathList.add(DeviceStorageManager.getExternalStorageCameraPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageCameraPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageCameraPath());
        }
        SQL_CAMERA_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        folderPathList = new ArrayList<String>();
        // Downloads take two folder paths per storage, and every one of them becomes its own LIKE
        // alternative.
        folderPathList.add(DeviceStorageManager.getExternalStorageDownloadPath());
        folderPathList.add(DeviceStorageManager.getExternalStorageDownloadsPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageDownloadPath());
            folderPathList.add(DeviceStorageManager.getPhoneStorageDownloadsPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageDownloadPath());
            folderPathList.add(DeviceStorageManager.getRemovableStorageDownloadsPath());
        }
        SQL_DOWNLOADS_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        folderPathList = new ArrayList<String>();
        folderPathList.add(DeviceStorageManager.getExternalStorageMagicThumbPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageMagicThumbPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageMagicThumbPath());
        }
        SQL_MAGICTHUMB_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        folderPathList = new ArrayList<String>();
        // Music likewise takes two folder paths per supported storage.
        folderPathList.add(DeviceStorageManager.getExternalStorageMusicPath());
        folderPathList.add(DeviceStorageManager.getExternalStorageMyMusicPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageMusicPath());
            folderPathList.add(DeviceStorageManager.getPhoneStorageMyMusicPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageMusicPath());
            folderPathList.add(DeviceStorageManager.getRemovableStorageMyMusicPath());
        }
        SQL_MUSIC_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        folderPathList = new ArrayList<String>();
        folderPathList.add(DeviceStorageManager.getExternalStorageTmpCvtPath());
        if (DeviceStorageManager.isSupportPhoneStorage()) {
            folderPathList.add(DeviceStorageManager.getPhoneStorageTmpCvtPath());
        }
        if (DeviceStorageManager.isSupportRemovableStorage()) {
            folderPathList.add(DeviceStorageManager.getRemovableStorageTmpCvtPath());
        }
        // Only the tmp-cvt group also checks USB storage.
        if (DeviceStorageManager.isSupportUsbStorage()) {
            folderPathList.add(DeviceStorageManager.getUsbStorageTmpCvtPath());
        }
        SQL_TMP_CVT_DEFAULT_WHERE = genSQL_dataLike(folderPathList);

        // A null array leaves the highlight clause null. An array whose entries are all empty also
        // gives null, because genSQL_dataLike returns null when it has no usable path.
        String[] paths = DeviceStorageManager.getVideoHighlightFullPathArray();
        String videoHighlightWhere = null;
        if (paths != null) {
            folderPathList = new ArrayList<String>();
            for (int i = 0; i < paths.length; i++) {
                if (!TextUtils.isEmpty(paths[i])) {
                    folderPathList.add(paths[i]);
                }
            }
            videoHighlightWhere = genSQL_dataLike(folderPathList);
        }
        SQL_VIDEOHIGHLIGHT_DEFAULT_WHERE = videoHighlightWhere;
    }

    /**
     * Turns each non-empty folder path into a bucket id with IDGenerator.genBucketID and emits a
     * quoted IN list. For ids 11 and 22 the result is "(bucket_id in ('11', '22'))". A null list,
     * an empty list or a list of only empty paths gives null.
     */
    private static String genSQL_bucketId(ArrayList<String> folderPathList) {
        String retSQL = null;
        String folderPath = null;
        String bucketId = null;

        int folderCount = 0;
        if (folderPathList != null) {
            folderCount = folderPathList.size();
        }
        if (folderCount > 0) {
            ArrayList<String> bucketIdList = new ArrayList<String>();
            for (int i = 0; i < folderCount; i++) {
                folderPath = folderPathList.get(i);

                if (!TextUtils.isEmpty(folderPath)) {
                    bucketId = Long.toString(IDGenerator.genBucketID(folderPath));
                    bucketIdList.add(bucketId);
                }
            }

            folderCount = bucketIdList.size();
            if (folderCount > 0) {
                for (int i = 0; i < folderCount; i++) {
                    bucketId = bucketIdList.get(i);

                    if (!TextUtils.isEmpty(bucketId)) {
                        if (retSQL == null) {
                            retSQL = "(" + "bucket_id" + " in ('" + bucketId;
                        } else {
                            retSQL = retSQL + "', '" + bucketId;
                        }
                    }
                }

                if (retSQL != null) {
                    retSQL = retSQL + "')" + ")";
                }
            }
        }

        return retSQL;
    }

    private static String genSQL_dataLike(ArrayList<String> folderPathList) {
        String retSQL = null;
        String folderPath = null;
        int folderCount = 0;

        if (folderPathList != null) {
            folderCount = folderPathList.size();
        }
        if (folderCount > 0) {
            for (int i = 0; i < folderCount; i++) {
                folderPath = folderPathList.get(i);

                if (!TextUtils.isEmpty(folderPath)) {
                    // Quotes in a path would otherwise end the SQL string literal
                    folderPath = folderPath.replace("'", "''");
                    if (retSQL == null) {
                        retSQL = "(" + "_data" + " like '" + folderPath;
                    } else {
                        retSQL = retSQL + "%' OR " + "_data" + " like '" + folderPath;
                    }
                }
            }

            if (retSQL != null) {
                retSQL = retSQL + "%'" + ")";
            }
        }

        return retSQL;
    }

    /**
     * Like the other folder getters below, it returns the precomputed clause when isHDKExisted()
     * is true and otherwise builds a fresh clause from the virtual folder paths for ctx. The
     * result may be null when no paths are available.
     */
    public static String getScreenShotsSQLWhere(Context ctx) {
        String retScreenShotsSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retScreenShotsSQL = SQL_SCREENSHOTS_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.SCREEN_SHOT);
            retScreenShotsSQL = genSQL_dataLike(folderPathList);
        }

        return retScreenShotsSQL;
    }

    public static String getCamerashotSQLWhere(Context ctx) {
        String retCamerashotSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retCamerashotSQL = SQL_CAMERA_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.CAMERA_SHOT);
            retCamerashotSQL = genSQL_dataLike(folderPathList);
        }

        return retCamerashotSQL;
    }

    public static String getAllDownloadSQLWhere(Context ctx) {
        String retAllDownloadSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retAllDownloadSQL = SQL_DOWNLOADS_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.ALL_DOWNLOAD);
            retAllDownloadSQL = genSQL_dataLike(folderPathList);
        }

        return retAllDownloadSQL;
    }

    public static String getMagicThumbSQLWhere(Context ctx) {
        String retMagicThumbSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retMagicThumbSQL = SQL_MAGICTHUMB_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.MAGIC_THUMB);
            retMagicThumbSQL = genSQL_dataLike(folderPathList);
        }

        return retMagicThumbSQL;
    }

    public static String getMusicSQLWhere(Context ctx) {
        String retMusicSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retMusicSQL = SQL_MUSIC_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.MUSIC);
            retMusicSQL = genSQL_dataLike(folderPathList);
        }

        return retMusicSQL;
    }

    /**
     * Unlike the other getters, the non-HDK branch matches by bucket_id instead of by _data
     * prefix. When isNegative is true the clause is wrapped in NOT, but a null or empty clause
     * stays unwrapped, so it still drops out of AND/OR.
     */
    private static String getTmpCvtSQLWhere(Context ctx, boolean isNegative) {
        String retTmpCvtSQL = null;

        if (DeviceStorageManager.isHDKExisted()) {
            retTmpCvtSQL = SQL_TMP_CVT_DEFAULT_WHERE;
        } else {
            ArrayList<String> folderPathList = DeviceStorageManager.getVirtualFolderPaths(ctx, DeviceStorageManager.FOLDER_TYPE.TEMP_CVT);
            retTmpCvtSQL = genSQL_bucketId(folderPathList);
        }

        if (!TextUtils.isEmpty(retTmpCvtSQL) && isNegative) {
            retTmpCvtSQL = "(NOT " + retTmpCvtSQL + ")";
        }

        return retTmpCvtSQL;
    }

    /**
     * Shows rows whose htc_filter is null or 0 and that are not in a tmp-cvt folder; if there is
     * no tmp-cvt clause, only the htc_filter test remains.
     */
    public static String getDefaultShowFilter_Local(Context ctx) {
        return AND("(" + "IFNULL(htc_filter,0)=0" + ")", getTmpCvtSQLWhere(ctx, true));
    }

    /**
     * Each part is the negation of a part of the show filter, joined with OR: a positive
     * htc_filter, or a location inside a tmp-cvt folder.
     */
    public static String getDefaultHideFilter_Local(Context ctx) {
        return OR("(" + "IFNULL(htc_filter,0)>0" + ")", getTmpCvtSQLWhere(ctx, false));
    }

    /**
     * Returning null adds no condition once the result passes through AND/OR; otherwise rows with
     * a nonzero duplicate value are hidden.
     */
    public static String getDefaultShowFilter_Cloud(Context ctx, boolean isDuplicateWhere) {
        if (isDuplicateWhere) {
            return null;
        } else {
            return "(" + "IFNULL(duplicate,0)=0" + ")";
        }
    }

    /**
     * Bit 0x1 selects regular images, and any of bits 0x2, 0x4 or 0x8 sets the is_drm flag. Bit
     * 0x10 without 0x1 selects the zoe clause. For mediaTypes=0x10 the result is
     * SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE, and for 0x1 it is the is_drm=0 test ANDed with the image
     * default.
     */
    public static String getImageFilter_Local(int mediaTypes) {

        boolean mediaType_SHOT = (mediaTypes & 0x1) != 0;
        boolean mediaType_VIDEO = (mediaTypes & 0x10) != 0;
        boolean mediaType_HTC = (mediaTypes & 0xe) != 0;
        boolean mediaType_VIDEOZOE = mediaType_VIDEO && !mediaType_SHOT;
        String filterString = getMediaTypeWhereFilter_Internal(true, mediaType_SHOT, mediaType_HTC, mediaType_VIDEOZOE, true);
        return filterString;
    }

    /**
     * Mirrors the image decoding with the roles swapped: 0x10 selects regular videos, 0xe0 sets
     * the is_drm flag, and 0x1 without 0x10 selects the video zoe clause.
     */
    public static String getVideoFilter_Local(int mediaTypes) {
        boolean mediaType_SHOT = (mediaTypes & 0x1) != 0;
        boolean mediaType_VIDEO = (mediaTypes & 0x10) != 0;
        boolean mediaType_HTC = (mediaTypes & 0xe0) != 0;
        boolean mediaType_ZOE = mediaType_SHOT && !mediaType_VIDEO;
        return getMediaTypeWhereFilter_Internal(false, mediaType_VIDEO, mediaType_HTC, mediaType_ZOE, true);
    }

    /**
     * Chooses between the image and video constants. With regular items, local queries without the
     * drm flag also exclude rows where is_drm is set; otherwise the default clause stands alone.
     * Without regular items, local queries with the drm flag select drm rows, ORed with the zoe
     * clause when asked. Otherwise only the zoe clause is used, or null when no zoe clause is
     * asked for.
     */
    private static String getMediaTypeWhereFilter_Internal(boolean isImageNotVideo, boolean mediaType_RegularItem, boolean mediaType_DrmItem, boolean mediaType_ZoeItem, boolean isLocalNotCloud) {

        String retFilter = null;
        String SQL_DEFAULT_WHERE = (isImageNotVideo ? SQL_IMAGE_DEFAULT_WHERE : SQL_VIDEO_DEFAULT_WHERE);
        String SQL_ZOE_WHERE = (isImageNotVideo ? SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE : SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE);

        if (mediaType_RegularItem) {
            if (isLocalNotCloud && !mediaType_DrmItem) {
                retFilter = AND("(IFNULL(is_drm,0)=0)", SQL_DEFAULT_WHERE);
            } else {
                retFilter = SQL_DEFAULT_WHERE;
            }
        } else {
            if (isLocalNotCloud && mediaType_DrmItem) {
                if (mediaType_ZoeItem) {
                    retFilter = OR("(IFNULL(is_drm,0)>0)", SQL_ZOE_WHERE);
                } else {
                    retFilter = "(IFNULL(is_drm,0)>0)";
                }
            } else {
                if (mediaType_ZoeItem) {
                    retFilter = SQL_ZOE_WHERE;
                }
            }
        }
        return retFilter;
    }

    /**
     * Skips null and empty parts, joins the rest with the given operator and always wraps the
     * result in parentheses. {"(a)", null, "(b)"} with AND gives "((a) AND (b))", and {"(a)",
     * null} gives "((a))". Wrapping every result keeps precedence correct when AND and OR results
     * are nested. No usable part gives null.
     */
    private static String mergeWhereString(String[] whereStringArray, String mergeMethod) {
        String returnString = null;

        if (whereStringArray != null && whereStringArray.length > 0) {
            String oneString = null;
            for (int i = 0; i < whereStringArray.length; i++) {
                oneString = whereStringArray[i];

                if (oneString != null && oneString.length() > 0) {
                    if (returnString == null) {
                        returnString = oneString;
                    } else {
                        returnString = returnString + " " + mergeMethod + " " + oneString;
                    }
                }
            }
        }

        if (returnString != null && returnString.length() > 0) {
            returnString = "(" + returnString + ")";
        }

        return returnString;
    }

    public static String AND(String[] whereStringArray) {
        return mergeWhereString(whereStringArray, "AND");
    }

    public static String AND(String first, String second) {
        return mergeWhereString(new String[]{first, second}, "AND");
    }

    public static String OR(String[] whereStringArray) {
        return mergeWhereString(whereStringArray, "OR");
    }

    public static String OR(String first, String second) {
        return mergeWhereString(new String[]{first, second}, "OR");
    }

    /**
     * Checks in Java the same bits the zoe clauses test in SQL, bit 128 of favorite or bit 1 of
     * htc_type; for example, favorite=192 gives true.
     */
    public static boolean isZoe(int favoritesValue, int htcTypeValue) {
        return (favoritesValue & 128) != 0 || (htcTypeValue & 1) != 0;
    }

    public static String getServiceTypeFilter(Context context, int cloudFilterType, boolean isFilterOffUserDisabledCloud) {
        String retFilter = null;

        // When asked, it keeps only the bits also present in the enabled-services mask from
        // CloudPrefUtils, so services absent from that mask are left out of the list.
        if (isFilterOffUserDisabledCloud) {
            int enabledServices = CloudPrefUtils.retreiveEnabledServices(context);
            cloudFilterType = cloudFilterType & enabledServices;
        }

        // Only bits 2, 4, 8 and 16 are read; they map to service_type values 2, 3, 4 and 6. A mask
        // of 6 gives "(service_type in (2, 3))", and a mask with none of these bits gives null.
        boolean mediaType_DBX = (cloudFilterType & 2) > 0;
        boolean mediaType_FB = (cloudFilterType & 4) > 0;
        boolean mediaType_FLK = (cloudFilterType & 8) > 0;
        boolean mediaType_GD = (cloudFilterType & 16) > 0;

        if (mediaType_DBX || mediaType_FB || mediaType_FLK || mediaType_GD) {

            boolean isFirstOne = true;
            retFilter = "(service_type in (";

            if (mediaType_DBX) {
                retFilter = retFilter + "2";
                isFirstOne = false;
            }

            if (mediaType_FB) {
                // The conditional mixes an int and a String, so its value is an Object; string
                // concatenation turns it into "3" or ", 3" either way.
                retFilter = retFilter + (isFirstOne ? 3 : ", 3");
                isFirstOne = false;
            }

            if (mediaType_FLK) {
                retFilter = retFilter + (isFirstOne ? 4 : ", 4");
                isFirstOne = false;
            }

            if (mediaType_GD) {
                retFilter = retFilter + (isFirstOne ? 6 : ", 6");
            }
            retFilter = retFilter + "))";
        }

        return retFilter;
    }

    /**
     * Each media kind gets its own branch: media_type=1 with the image filter and the caller's
     * image clause, and media_type=3 with the video filter and the video clause. The two branches
     * are ORed, and SQL_fileWhere is ANDed on only if some branch exists, so a mask that selects
     * nothing returns null even when SQL_fileWhere is set.
     */
    public static String getMediaFileFilter_local(int medaiFilters, String SQL_imageWhere, String SQL_videoWhere, String SQL_fileWhere) {
        String retWhere = null;

        boolean imageRegularMediaFilter = (medaiFilters & 0x1) != 0;
        boolean videoRegularMediaFilter = (medaiFilters & 0x10) != 0;
        boolean imageHtcMediaFilter = (medaiFilters & 0xe) != 0;
        boolean videoHtcMediaFilter = (medaiFilters & 0xe0) != 0;

        // The zoe flags cross over: selecting only regular videos still brings in images that
        // match the image zoe clause, and the reverse holds for images.
        boolean imageZoeOnlyMediaFilter = (videoRegularMediaFilter && !imageRegularMediaFilter);
        boolean videoZoeOnlyMediaFilter = (imageRegularMediaFilter && !videoRegularMediaFilter);

        String imageFilter = getMediaTypeWhereFilter_Internal(true, imageRegularMediaFilter, imageHtcMediaFilter, imageZoeOnlyMediaFilter, true);
        if (!TextUtils.isEmpty(imageFilter)) {
            imageFilter = AND(new String[]{"(media_type=1)", imageFilter,
                    SQL_imageWhere});
        }

        String videoFilter = getMediaTypeWhereFilter_Internal(false, videoRegularMediaFilter, videoHtcMediaFilter, videoZoeOnlyMediaFilter, true);
        if (!TextUtils.isEmpty(videoFilter)) {
            videoFilter = AND(new String[]{"(media_type=3)", videoFilter, SQL_videoWhere});
        }

        retWhere = OR(imageFilter, videoFilter);

        if (!TextUtils.isEmpty(retWhere)) {
            retWhere = AND(retWhere, SQL_fileWhere);
        }

        return retWhere;
    }

    /**
     * Reads bits 0x100 and 0x200, always passes false for the drm flag and for local mode, so
     * is_drm never appears. For 0x100 the result is the image default with media_type=1, ORed with
     * media_type=3 and the video zoe clause.
     */
    public static String getMediaFilter_online(int medaiFilters) {
        String retWhere = null;

        boolean imageMediaFilter = (medaiFilters & 0x100) != 0;
        boolean videoMediaFilter = (medaiFilters & 0x200) != 0;
        boolean imageZoeOnlyMediaFilter = (videoMediaFilter && !imageMediaFilter);
        boolean videoZoeOnlyMediaFilter = (imageMediaFilter && !videoMediaFilter);

        String imageFilter = getMediaTypeWhereFilter_Internal(true, imageMediaFilter, false, imageZoeOnlyMediaFilter, false);
        if (imageFilter != null) {
            imageFilter = AND("(media_type=1)", imageFilter);
        }

        String videoFilter = getMediaTypeWhereFilter_Internal(false, videoMediaFilter, false, videoZoeOnlyMediaFilter, false);
        if (videoFilter != null) {
            videoFilter = AND("(media_type=3)", videoFilter);
        }

        retWhere = OR(imageFilter, videoFilter);

        return retWhere;
    }

    /**
     * The sort key is date_user when it is positive. Otherwise, if careAboutAlldownload is set and
     * the row is in a download folder, it is date_modified*1000, falling back to date_added*1000.
     * For other rows it is datetaken when positive, else date_modified*1000. Multiplying by 1000
     * puts these values on the same scale as datetaken.
     */
    public static String getSortOrder_ByTime(Context context, int order, boolean careAboutAlldownload) {

        String proper = "(CASE WHEN (IFNULL(datetaken,0)>0) THEN datetaken ELSE (date_modified*1000) END)";
        String modify = "(CASE WHEN (IFNULL(date_modified,0)>0) THEN (date_modified*1000)"
                + " ELSE (date_added*1000) END)";

        String properOrderBy = null;
        if (careAboutAlldownload) {
            String inAlldownload = getAllDownloadSQLWhere(context);
            properOrderBy = "(CASE WHEN " + inAlldownload + " THEN " + modify + " ELSE " + proper + " END)";
        } else {
            properOrderBy = proper;
        }

        properOrderBy = "(CASE WHEN (IFNULL(date_user,0)>0) THEN date_user ELSE " + properOrderBy + " END)";

        String orderSuffix;
        // Only order==1 gives ascending; every other value sorts descending. Ties are broken by
        // _data, case-insensitively, in the same direction.
        if (order == 1) {
            orderSuffix = " ASC";
        } else {
            orderSuffix = " DESC";
        }
        return properOrderBy + orderSuffix + ", " + "_data COLLATE NOCASE" + orderSuffix;
    }

    /**
     * Uses date_user when it is positive and datetime otherwise, with _docid as the
     * case-insensitive tiebreak; order behaves as in getSortOrder_ByTime.
     */
    public static String getSortOrder_ByTime_cloud(Context context, int order) {
        String proper = "(CASE WHEN (IFNULL(date_user,0)>0) THEN date_user ELSE " + "datetime" + " END)";
        String orderSuffix = "";
        if (order == 1) {
            orderSuffix = " ASC";
        } else {
            orderSuffix = " DESC";
        }
        return proper + orderSuffix + ", " + "_docid COLLATE NOCASE" + orderSuffix;
    }
}
