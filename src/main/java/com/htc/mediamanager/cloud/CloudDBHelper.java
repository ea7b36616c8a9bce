/*
 * Static helpers that connect photo-platform document records to the media manager's cloud Files
 * table. Queries run through the content resolver at the cloud Files URI and close their cursors
 * in finally; query failures are logged and a default is returned. The helpers count rows, find
 * the newest row, delete all rows, turn platform ContentValues into cloud-table rows and load
 * MediaObjects by document id. ThumbnailHandle parses thumbnail size lists and picks the entry
 * whose pixel count is closest to a target, caching the display's pixel count in a static field
 * shared by all its callers.
 */
package com.htc.mediamanager.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.Thumbnail;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.providers.media.MMPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CloudDBHelper {
    private final static String TAG = CloudDBHelper.class.getSimpleName();

    /**
     * Get the number of cloud data
     */
    public static int getCountFromCloudDB(Context context) {
        // Stays 0 when the query returns null, an empty cursor or throws; the count(*) projection
        // makes the first column of the first row hold the total.
        int defaultCount = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), new String[]{
                    "count(*) AS count"
            }, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        defaultCount = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
            LOG.D(TAG, "getCountFromCloudDB : " + e.toString());
        } finally {
            // Closing in finally releases the cursor even when reading it throws.
            MMPUtils.close(cursor);
        }

        return defaultCount;
    }

    /**
     * Get the latest id from cloudDB
     */
    public static int getLastIDFromCloudDB(Context context) {
        // -1 is returned when the table has no rows or the query fails.
        int defaultID = -1;
        Cursor cursor = null;
        // The LIMIT rides on the sort order so only the row with the largest _id is requested.
        String orderBy = "_id DESC LIMIT 1";

        try {
            cursor = context.getContentResolver().query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), new String[]{
                    "_id"
            }, null, null, orderBy);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        defaultID = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
            LOG.D(TAG, "getLastIDFromCloudDB : " + e.toString());
        } finally {
            MMPUtils.close(cursor);
        }

        return defaultID;
    }

    public static int deleteAllCloudDBContents(Context context) {
        int count = 0;
        try {
            // Null selection and arguments target every row; the result is the number removed, or
            // 0 if the delete throws.
            count = context.getContentResolver().delete(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static class OriginalFileHandle {
        public static String createOriginalFileUriStrFromDocId(String docId) {
            // A null docId yields null instead of a URI.
            return (null != docId ? PhotoPlatformContract.Documents.mediaUri(docId).toString() : null);
        }
    }

    public static int mappingServiceTypeFromPPToMM(int ppServiceType) {
        // containsKey is checked first because get would give null for an absent key, and unboxing
        // that to int would throw; unknown platform types map to -1.
        if (PPClientWrapper.sPPServiceMMServiceMap.containsKey(ppServiceType))
            return PPClientWrapper.sPPServiceMMServiceMap.get(ppServiceType);
        else {
            return -1;
        }
    }

    private static int getMediaTypeFromMimeType(String mime_type) {
        // Returns 1 for image MIME types, 3 for video, and 0 for null, empty or anything else;
        // "video/mp4" gives 3.
        if(!TextUtils.isEmpty(mime_type)){
            // Must use .contains(), not just equals
            if(mime_type.contains("image/")){
                return 1;
            }
            else if(mime_type.contains("video/")){
                return 3;
            }
        }
        return 0;

    }

    /**
     * Renames platform keys to cloud-table keys (dockey to _docid, source_type to service_type,
     * dedup_hashN to deduplicate_hashN, edit_time to date_user) and derives media_type and
     * _display_name; other values are copied unchanged, so absent ones are stored as null.
     */
    public static final ContentValues getCloudDBCVFromPPCV(ContentValues ppCV) {
        ContentValues values = new ContentValues();

        // ppCV must carry _id: getAsLong gives a Long, and unboxing a null into long throws
        // NullPointerException.
        long id = ppCV.getAsLong("_id");

        String dockey = ppCV.getAsString("dockey");

        String title = ppCV.getAsString("title");

        String doc_name = ppCV.getAsString("doc_name");

        Integer sourcetype = ppCV.getAsInteger("source_type");

        String mime_type = ppCV.getAsString("mime_type");

        Integer width = ppCV.getAsInteger("width");

        Integer height = ppCV.getAsInteger("height");

        String thumbnailJson = ppCV.getAsString("thumbnails");

        Long time = ppCV.getAsLong("datetime");

        Integer isFromLocalTime = ppCV.getAsInteger("is_localtime");

        Double longitude = ppCV.getAsDouble("longitude");

        Double latitude = ppCV.getAsDouble("latitude");

        Long filesize = ppCV.getAsLong("file_size");

        Long duration = ppCV.getAsLong("duration");

        Long dedup_hash1 = ppCV.getAsLong("dedup_hash1");

        Long dedup_hash2 = ppCV.getAsLong("dedup_hash2");

        Long dedup_hash3 = ppCV.getAsLong("dedup_hash3");

        ppCV.getAsInteger("is_whiteboard");

        Long edit_time = ppCV.getAsLong("edit_time");

        String poi = ppCV.getAsString("poi");

        values.put("_id", id);
        values.put("_docid", dockey);
        values.put("title", title);
        values.put("service_type", sourcetype);
        values.put("doc_name", doc_name);
        values.put("datetime", time);
        values.put("is_localtime", isFromLocalTime);
        // Derived from mime_type, e.g. "image/jpeg" stores media_type 1.
        values.put("media_type", getMediaTypeFromMimeType(mime_type));
        values.put("mime_type", mime_type);
        values.put("width", width);
        values.put("height", height);
        values.put("thumbnails", thumbnailJson);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("file_size", filesize);
        values.put("duration", duration);
        values.put("deduplicate_hash1", dedup_hash1);
        values.put("deduplicate_hash2", dedup_hash2);
        values.put("deduplicate_hash3", dedup_hash3);

        // Title wins when it has text; with title "" and doc_name "IMG_1.jpg" the display name
        // becomes "IMG_1.jpg".
        if (TextUtils.isEmpty(title)) {
            values.put("_display_name", doc_name);
        } else {
            values.put("_display_name", title);
        }

        values.put("poi", poi);


        values.put("date_user", edit_time);

        return values;
    }

    /**
     * Runs one loader query per id and appends every MediaObject it returns, so ids that are
     * repeated or match several rows add several entries; a null context or array gives an empty
     * list.
     */
    public static List<MediaObject> getMediaObjectListsByDocIds(Context context, String[] docIds){
        List<MediaObject> mediaObjectList = new ArrayList<>();

        if(context == null || docIds == null){
            return mediaObjectList;
        }

        for(int i = 0; i != docIds.length; i++) {
            // A fresh loader per id lets each be closed in finally before the next id is queried,
            // even if loading throws.
            MediaLoader mediaLoader = new MediaLoader(context);

            try {
                String docId = docIds[i];
                // sqlEscapeString quotes and escapes the id so it cannot alter the selection;
                // String.valueOf turns a null element into the text "null".
                String selection = "_docid = " + DatabaseUtils.sqlEscapeString(String.valueOf(docId));
                mediaLoader.initOnlineLoader(new Object[]{MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), selection});
                while (true) {
                    MediaObject mediaObject = mediaLoader.next();
                    // The loader reports the end of its rows by returning null.
                    if (mediaObject == null) {  // Reach the end of list
                        break;
                    } else {
                        mediaObjectList.add(mediaObject);
                    }
                }
            }
            finally{
                if(mediaLoader != null) {
                    mediaLoader.close();
                }
            }
        }
        return mediaObjectList;
    }

    public static class ThumbnailHandle {
        /**
         * Display pixel count cached across calls; null until first computed with a non-null
         * context.
         */
        private static Integer sDeviceResolution = null;
        /**
         * Each thumbnail entry is a two-element JSON array holding width then height.
         */
        private static int JASONARRAY_WIDTH_INDEX = 0;
        private static int JASONARRAY_HEIGHT_INDEX = 1;

        public static ArrayList<Thumbnail> createThumbnailsFromJsonResponse(String docID, String jsonString) {
            return createThumbnailsFromJsonResponse(docID, jsonString, true);
        }

        /**
         * "[[320,240],[1024,768]]" gives two thumbnails, the first with the external thumbnail URI
         * for index 0 and the second for index 1, or null paths when loadPath is false. Any parse
         * error ends the loop, and the thumbnails built so far are returned, possibly none.
         */
        public static ArrayList<Thumbnail> createThumbnailsFromJsonResponse(String docID, String jsonString, boolean loadPath) {
            ArrayList<Thumbnail> thumbnailList = new ArrayList<Thumbnail>();
            //parse string to json array
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String s = loadPath ? PhotoPlatformContract.ExternalThumbnails.uri(docID, i).toString() : null;
                    JSONArray curr = jsonArray.getJSONArray(i);
                    int width = curr.getInt(JASONARRAY_WIDTH_INDEX);
                    int height = curr.getInt(JASONARRAY_HEIGHT_INDEX);
                    Thumbnail thumbnail = new Thumbnail(s, width, height);
                    thumbnailList.add(thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return thumbnailList;

        }

        public static String getAlbumRequiredThumbPath(Context context, ArrayList<Thumbnail> thumbnailList) {
            String path = null;
            // Picks the thumbnail whose width times height is closest to the display pixel count;
            // ties keep the earlier entry because only a strictly smaller difference replaces the
            // choice. With a target of 1866240, sizes 320x240 (diff 1789440) and 1920x1080 (diff
            // 207360) select index 1. Null context or an empty list returns null.
            if (context != null && thumbnailList != null && thumbnailList.size() > 0) {
                int deviceResolution = getDisplayResolution(context);
                int mimDiffResolution = 0;
                int mimDiffIndex = 0;
                for (int i = 0; i != thumbnailList.size(); i++) {
                    int resolution = thumbnailList.get(i).getWidth() * thumbnailList.get(i).getHeight();
                    int resolutionDiff = Math.abs(deviceResolution - resolution);
                    if (i == 0) {
                        mimDiffResolution = resolutionDiff;

                    } else {
                        if (resolutionDiff < mimDiffResolution) {
                            mimDiffResolution = resolutionDiff;
                            mimDiffIndex = i;
                        }
                    }
                }
                path = thumbnailList.get(mimDiffIndex).getPath();

            }
            return path;
        }

        /**
         * Computes the pixel count once and caches it; with a null context it returns the cached
         * value, or 0 if none.
         */
        private static int getDisplayResolution(Context context) {
            int nResolution = 0;

            if (context != null) {
                // A cached value of zero or less is recomputed, so a display that reported no size
                // is queried again next time.
                if (null == sDeviceResolution || sDeviceResolution <= 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    LOG.V(TAG, "[getDisplayResolution] sdk version = " + Build.VERSION.SDK_INT);
                    // This branch measures the full display with getRealSize; the other uses the
                    // display's width and height getters and skips the scaling below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point realSize = new Point();
                        wm.getDefaultDisplay().getRealSize(realSize);
                        LOG.D(TAG, "[getDisplayResolution] screen Width:" + realSize.x);
                        LOG.D(TAG, "[getDisplayResolution] screen Height:" + realSize.y);
                        nResolution = realSize.x * realSize.y;
                        // Scale down the resolution of large screens
                        final int valueLimit = 1920 * 1080;
                        if (nResolution >= valueLimit) {
                            // The compound assignment casts back to int: 1920x1080 = 2073600
                            // reaches the limit and becomes 1866240, while 1280x720 = 921600 is
                            // left as is.
                            nResolution *= 0.9;
                        }
                        sDeviceResolution = nResolution;
                    } else {
                        Display d = wm.getDefaultDisplay();
                        sDeviceResolution = d.getWidth() * d.getHeight();
                    }
                    LOG.I(TAG, "[getDisplayResolution] sDeviceResolution : " + sDeviceResolution);
                }
                nResolution = sDeviceResolution;
            } else {
                if (null != sDeviceResolution) {
                    nResolution = sDeviceResolution;
                }
                LOG.W(TAG, "[getDisplayResolution] input context is null, return sDeviceResolution = " + nResolution);
            }

            return nResolution;
        }

        /**
         * Generate the appropriate thumbnail path, if it fails, this function returns null;
         *
         * @param indexOfList is the index in the thumbnail list
         */
        public static Uri generateThumbnailUri(String docId, int indexOfList) {
            // Stays null if building the URI throws; the exception is logged with the docId and
            // index.
            Uri thumbUrl = null;

            try {
                thumbUrl = PhotoPlatformContract.ExternalThumbnails.uri(docId, indexOfList);
            } catch (Exception e) {
                LOG.W(TAG, "[genThumbnailUri] ( " + docId + ", " + indexOfList + ") exception = " + e.getMessage());
                e.printStackTrace();
            }

            return thumbUrl;
        }

        public static Uri getThumbnailPathByDeviceResolution(Context context, List<Thumbnail> thumbnailList, String docId) {
            // The target is the cached display pixel count from getDisplayResolution.
            int resolution = getDisplayResolution(context);
            return ThumbnailHandle.getThumbnailPathBySpecificResolution(thumbnailList, resolution, docId);
        }

        /**
         * Uses the same closest-pixel-count choice as getAlbumRequiredThumbPath, against a
         * caller-given target, and builds the URI from docId and the chosen index rather than from
         * the stored path. An empty docId or a null or empty list returns null.
         */
        public static Uri getThumbnailPathBySpecificResolution(List<Thumbnail> thumbnailList, int inputResolution, String docId) {
            Uri uri = null;

            if (TextUtils.isEmpty(docId)) {
                LOG.W(TAG, "[getThumbnailPathBySpecialResolution] input docId is invalid, docId = " + docId);
            } else if (thumbnailList != null && thumbnailList.size() > 0) {
                int mimDiffResolution = 0;
                int mimDiffIndex = 0;
                for (int i = 0; i != thumbnailList.size(); i++) {
                    int tempResolution = thumbnailList.get(i).getWidth() * thumbnailList.get(i).getHeight();
                    int resolutionDiff = Math.abs(inputResolution - tempResolution);
                    if (0 == i) {
                        mimDiffResolution = resolutionDiff;
                    } else {
                        if (resolutionDiff < mimDiffResolution) {
                            mimDiffResolution = resolutionDiff;
                            mimDiffIndex = i;
                        }
                    }
                }
                uri = ThumbnailHandle.generateThumbnailUri(docId, mimDiffIndex);
            } else {
                LOG.W(TAG, "[getThumbnailPathBySpecialResolution] input thumbnailList is invalid, thumbnailList.size = " + ((null != thumbnailList) ? thumbnailList.size() : "null"));
            }

            return uri;
        }

    }

    public static int queryNotNullHash1InCloudDB(Context context) {
        // Counts without restricting service_type.
        return queryNotNullHash1InCloudDB(context, false);
    }

    /**
     * Counts cloud rows that have a first dedup hash, optionally only from enabled services. With
     * enabled sources ["2","4"] the where clause becomes "deduplicate_hash1 IS NOT NULL AND
     * service_type IN (?,?)". If no service is enabled, no IN clause is added and every service is
     * counted.
     */
    public static int queryNotNullHash1InCloudDB(Context context, boolean filterHiddenService) {

        final String[] CLOUD_DB_PROJECTION = new String[]{
                "deduplicate_hash1",
                "service_type"};

        String whereClause = "deduplicate_hash1" + " IS NOT NULL";
        String[] selectionArgs = null;

        if (filterHiddenService) {
            ArrayList<String> enabledService = getPPSourceType(context);

            if (enabledService.size() > 0) {
                // One placeholder per enabled source; the values are bound through selectionArgs,
                // so their order must match the placeholders.
                for (int i = 0; i < enabledService.size(); i++) {
                    if (i == 0) {
                        whereClause += " AND " + "service_type" + " IN (";
                    } else {
                        whereClause += ",";
                    }

                    whereClause += "?";
                }
                whereClause += ")";

                selectionArgs = enabledService.toArray(new String[0]);
            }
        }

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                    CLOUD_DB_PROJECTION, whereClause,
                    selectionArgs, null);
            if (cursor != null) {
                // Only the number of matching rows is used; it stays 0 on a null cursor or
                // exception.
                count = cursor.getCount();
            }
        } catch (Exception e) {
            LOG.D(TAG, "[queryNotNullHash1InCloudDB] " + e.toString());
        } finally {
            MMPUtils.close(cursor);
        }
        LOG.D(TAG, "[queryNotNullHash1InCloudDB] cursor.getCount():" + count);
        return count;
    }

    public static ArrayList<String> getPPSourceType(Context context) {
        // Bit flags 2, 4, 8 and 16 become platform source types 2, 3, 4 and 6; flags 10 (2 and 8)
        // give ["2","4"]. The results are strings so they can serve directly as selection
        // arguments.
        int MMSourceType = CloudPrefUtils.retreiveEnabledServices(context);
        ArrayList<String> sourceType = new ArrayList<String>();
        // Map enabled media manager service flags to platform source types
        if ((MMSourceType & 2) == 2) {
            sourceType.add(Integer.toString(2));
        }
        if ((MMSourceType & 4) == 4) {
            sourceType.add(Integer.toString(3));
        }
        if ((MMSourceType & 8) == 8) {
            sourceType.add(Integer.toString(4));
        }
        if ((MMSourceType & 16) == 16) {
            sourceType.add(Integer.toString(6));
        }
        return sourceType;
    }

}
