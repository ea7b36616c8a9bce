/*
 * Supplies the SQL fragments and arguments that AlbumCollection.getWhereParams combines for local
 * albums: a hidden-album filter, per-type image and video media filters, a per-type collection
 * filter and the matching selection arguments. Every method is static and keeps no state; most
 * fragments come from MPSQLDescriptions, with a few literal clauses written inline.
 */
package com.htc.mediamanager.retriever.album;

import android.content.Context;

import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

public class MVPHelper {
    /**
     * Column list for media queries, covering path, dates, size, bucket, orientation, type, id and
     * flag columns.
     */
    public static final String[] SC_PROJECTION =
        new String[] {
        "_data",
        "date_modified",
        "date_added",
        "mime_type",
        "_size",
        "datetaken",
        "bucket_id",
        "bucket_display_name",
        "orientation",
        "media_type",
        "_id",
        "favorite",
        "htc_type",
        "is_drm"
    };

    /**
     * filterType 2 returns no filter; any other value asks HidedAlbumHelper for one, passing true
     * only when filterType is 0.
     */
    public static String getUserHideAlbumFilter(Context context, int filterType, MCPAlbumHelper albumHelper){
        final String userHidedAlbumWhere = (filterType == 2)?
                null : HidedAlbumHelper.getHidedAlbumFilter(context, filterType == 0);
        return userHidedAlbumWhere;
    }

    public static String getImageQueryWhere(Context context, String type, int filter) {
        String tmpSQL = null;
        // the video album only shows the image shots of Zoe content
        if(type.equals("collection_all_videos")){
            // Filter bits 0x1 or 0x10 enable the extra clause; with neither set this returns null,
            // so getWhereParams builds no clause for this media kind.
            if ((filter & 1) != 0 || (filter & 0x10) != 0) {
                tmpSQL = MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE;
            }
        }else{
            tmpSQL = MPSQLDescriptions.getImageFilter_Local(filter);
        }
        return tmpSQL;
    }

    public static String getVideoQueryWhere(Context context, String type, int filter) {
        String tmpSQL = null;
        // the photo album only shows the video content of Zoe
        if(type.equals("collection_all_photos")){
            if ((filter & 1) != 0 || (filter & 0x10) != 0) {
                tmpSQL = MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE;
            }
        }else{
            tmpSQL = MPSQLDescriptions.getVideoFilter_Local(filter);
        }
        return tmpSQL;
    }

    /**
     * Maps an album type to its collection-level clause. All-photos, all-videos, all-media and
     * online types give null; a type not listed keeps the initial empty string.
     */
    public static String getCollectionWhereFilter(Context context, String album_type)
    {
        String tmpSQL = "";

        if ("collection_camera_shots".equals(album_type)){
            tmpSQL = MPSQLDescriptions.getCamerashotSQLWhere(context);

        }else if ("collection_highlight".equals(album_type)){
            tmpSQL = "(favorite & 1)";

        }else if ("collection_all_photos".equals(album_type)){
            tmpSQL = null;
        }else if ("collection_all_videos".equals(album_type)){
            tmpSQL = null;
        }else if ("collection_all_downloads".equals(album_type)){
            tmpSQL = MPSQLDescriptions.getAllDownloadSQLWhere(context);
        }else if("collection_album_video_highlight".equals(album_type)){
            tmpSQL = MPSQLDescriptions.SQL_VIDEOHIGHLIGHT_DEFAULT_WHERE;

        }else if("collection_album_screenshot".equals(album_type)){
            tmpSQL =  MPSQLDescriptions.getScreenShotsSQLWhere(context);

        }else if("collection_regular_bucket".equals(album_type)){
            // The placeholder is filled by getQueryArgs, which returns the bucket id only for this
            // same type.
            tmpSQL = "(bucket_id = ?)";
        }else if("collection_album_music".equals(album_type)){
            tmpSQL = MPSQLDescriptions.getMusicSQLWhere(context);
        }else if("collection_album_selfie".equals(album_type)){
            tmpSQL = "(htc_type & 8192)";
        }
        else if("collection_all_media".equals(album_type)){

            tmpSQL = null;
        }
        else if("collection_album_white_board".equals(album_type)){
            tmpSQL = "(IFNULL(whiteboard_value,0)>0)";

        }
        else if(AlbumUtils.isOnlineAlbum(album_type)){
            tmpSQL = null;

        }
        else if ("collection_album_download_and_screenshots".equals(album_type)) {
            tmpSQL = MPSQLDescriptions.OR(MPSQLDescriptions.getAllDownloadSQLWhere(context), MPSQLDescriptions.getScreenShotsSQLWhere(context));
        }
        else if("COLLECTION_ALBUM_MAGIC_THUMBS".equals(album_type)){
            tmpSQL = MPSQLDescriptions.getMagicThumbSQLWhere(context);
        }
        // SQL filter for raw photos
        else if("COLLECTION_ALBUM_RAW_PHOTOS".equals(album_type)){
            tmpSQL = "(IFNULL(htc_type,0)&557056=557056)";
        }

        return tmpSQL;
    }

    /**
     * Returns a single-element array holding bucketID for regular bucket albums and null for every
     * other type, matching the only collection filter that contains a placeholder.
     */
    public static String[] getQueryArgs(String type, String bucketID, int filter)
    {
        String[] whereArgs = null;
        if("collection_regular_bucket".equals(type)){
            whereArgs = new String[] {bucketID};
        }

        return whereArgs;
    }

}
