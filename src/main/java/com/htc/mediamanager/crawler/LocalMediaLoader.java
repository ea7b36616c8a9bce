/*
 * Loads local media rows with a fixed 26-column projection and turns each row into a
 * MediaObjectEx. Columns are read by position, so PROJECTION and the indexes in
 * getMediaObjectFromCursor must change together. Each row gets one display time chosen from the
 * user date or fallback dates, and its media type is remapped using the DRM flag. A shoebox rank
 * is attached only when requested and the query returned rows. The service type passed for every
 * object is 1.
 */
package com.htc.mediamanager.crawler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.retriever.utils.DeviceStorageManager;
import com.htc.mediamanager.retriever.utils.ShoeboxRankHelper;

class LocalMediaLoader extends BaseMediaLoader {
    /**
     * The position in this array is the column index used below; for example, "date_user" is 24
     * and "deduplicate_hash1" is 25.
     */
    private static final String[] PROJECTION = new String[]{"_id"
        , "_data"
        , "_size"
        , "datetaken"
        , "date_modified"
        , "date_added"
        , "mime_type"
        , "orientation"
        , "latitude"
        , "longitude"        
        , "media_type"
        , "is_drm"
        , "favorite"
        , "htc_type"
        , "width"
        , "height"
        , "title"
        , "_display_name"
        , "bucket_id"
        , "bucket_display_name"
        , "v_folder"
        , "c_album"
        , "duration"
        , "htc_filter"
        , "date_user"
        , "deduplicate_hash1"
    };


    private boolean mLoadShoeboxRank = false;
    private ShoeboxRankHelper mShoeboxHelper = null;

    public LocalMediaLoader(Context context, Uri uri, String where, String[] args, String orderBy, boolean loadShoebox){
        super(context, uri, where, args, orderBy);
        mLoadShoeboxRank = loadShoebox;
    }

    protected String getTag(){
        return LocalMediaLoader.class.getSimpleName();
    }

    protected String[] getProjection(){
        return PROJECTION;
    }

    protected void query(){
        super.query();
        // getCursorCount reads the cursor the query just opened. The helper is therefore built
        // only for a non-empty result and only when requested; otherwise every rank stays 0.
        if( getCursorCount() > 0 && mLoadShoeboxRank ){
            mShoeboxHelper = new ShoeboxRankHelper(mContext);
        }
    }

    protected MediaObjectEx getMediaObjectFromCursor(Cursor cur){

        MediaObjectEx mediaObj = null;

        if( cur != null ){              

            long id = cur.getLong(0);
            String data = cur.getString(1);
            long fileSize = cur.getLong(2);
            long dateTaken = cur.getLong(3);
            long dateModified = cur.getLong(4);
            long dateAdded = cur.getLong(5);
            // Columns 4 and 5 are multiplied by 1000 below, while columns 3 and 24 are used as
            // read. So date_modified and date_added are treated as seconds, and datetaken and
            // date_user as milliseconds.
            long dateUser = cur.getLong(24);

            // fall back to the other dates when no user date is set
            long time = dateUser;
            // Fallback order for files in a download path is modified, then added, then taken;
            // elsewhere it is taken, then modified, then added. For example, dateUser 0, dateTaken
            // 0 and dateModified 1500 outside downloads gives time 1,500,000.
            if (time <= 0) {
                boolean isInAllDownloadPath = DeviceStorageManager.isFileInAllDownloads(mContext, data);
                if (isInAllDownloadPath) {
                    if (dateModified > 0) {
                        time = dateModified * 1000;
                    } else if (dateAdded > 0) {
                        time = dateAdded * 1000;
                    } else {
                        // dateTaken is used here even if it is zero or negative.
                        time = dateTaken;
                    }
                } else {
                    if (dateTaken > 0)
                        time = dateTaken;
                    else if (dateModified > 0) {
                        time = dateModified * 1000;
                    } else {
                        time = dateAdded * 1000;
                    }
                }
            }

            String mimeType = cur.getString(6);

            float lat = cur.getFloat(8);
            float lng = cur.getFloat(9);

            int mediaType = cur.getInt(10);
            int isDrm = cur.getInt(11);

            // Rows with media_type 3 get rotation 0; all other rows use the orientation column.
            int rotate = ( mediaType == 3) ? 0 :
                cur.getInt(7);

            // Remaps the type from two flags. media_type 3 becomes 224 with DRM or 16 without. Any
            // other media_type becomes 14 with DRM or 1 without.
            mediaType = (mediaType == 3) ? ((isDrm == 1)? 224 : 16)
                : ((isDrm == 1)? 14 : 1); 

            int favorite = cur.getInt(12);
            int htcType = cur.getInt(13);
            int width = cur.getInt(14);
            int height = cur.getInt(15);
            String title = cur.getString(16);
            String displayName = cur.getString(17);

            String bucketId = cur.getString(18);
            String bucketDisplayName = cur.getString(19);
            String vfoler = cur.getString(20);
            String cAlbum = cur.getString(21);

            long duration = cur.getLong(22);
            // The document id is always empty for rows built here.
            String HtcDocId = "";
            int htcFilter = cur.getInt(23);
            long hash1 = cur.getLong(25);
            
            float rank = 0.0f;
            if( mShoeboxHelper != null ){
                rank = mShoeboxHelper.getRankValue(data);
            }

            // Every object built here gets service type 1 and a null thumbnail path.
            mediaObj = new MediaObjectEx(id, favorite, htcType, mediaType, rotate, time, fileSize, data, mimeType,
            		1, null, width, height, lat, lng, title, displayName,
                    duration, HtcDocId, bucketId, bucketDisplayName, vfoler, cAlbum, htcFilter,
                    dateTaken, dateModified, dateAdded, dateUser
                    );
            mediaObj.setDupHash1(hash1);
            mediaObj.setShoeboxRank(rank);            
        }

        return mediaObj;
    }
}
