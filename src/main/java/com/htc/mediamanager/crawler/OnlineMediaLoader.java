/*
 * Turns rows from the cloud files table into MediaObjectEx items for the shared loader base class,
 * which queries with getProjection and hands each cursor row to getMediaObjectFromCursor. Each
 * row's date is normalized with the device's time zone offset captured at construction. Its doc id
 * becomes an original-file URI and a thumbnail list, and the entry that best fits the device
 * resolution becomes the item's thumbnail URI. Title fields are read only after
 * enableRetrieveTitle(true).
 */
package com.htc.mediamanager.crawler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.Thumbnail;
import com.htc.mediamanager.cloud.CloudDBHelper;

import java.util.ArrayList;
import java.util.Calendar;

class OnlineMediaLoader extends BaseMediaLoader {

    /**
     * Column positions are fixed because getMediaObjectFromCursor reads by index, so inserting,
     * removing or reordering an entry here shifts every later read.
     */
    private static final String[] PROJECTION = new String[] { //
    /*  0 */"_id", //
            /*  1 */"file_size", //
            /*  2 */"datetime", //
            /*  3 */"mime_type", //
            /*  4 */"latitude", //
            /*  5 */"longitude", //
            /*  6 */"media_type", //
            /*  7 */"favorite", //
            /*  8 */"htc_type", //
            /*  9 */"width", //
            /* 10 */"height", //
            /* 11 */"title", //
            /* 12 */"_display_name", //
            /* 13 */"v_folder", //
            /* 14 */"c_album", //
            /* 15 */"duration", //
            /* 16 */"date_user", //
            /* 17 */"_docid", //
            /* 18 */"service_type", //
            /* 19 */"is_localtime", //
            /* 20 */"thumbnails", //
            /* 21 */"htc_filter", //
            /* 22 */"duplicate", //
            /* 23 */"deduplicate_hash1" //
    };
    /**
     * Milliseconds from UTC, raw zone plus daylight saving, taken once in the constructor; a
     * loader kept alive across a daylight-saving change keeps the earlier value.
     */
    private long mTimeZoneOffset = 0;
    /**
     * When false, title and display name are left null even though both columns are still
     * projected.
     */
    private boolean mRetrieveTitle = false;

    public OnlineMediaLoader(Context context, Uri baseUri, String from, String[] selectionArgs, String where) {
        super(context, baseUri, from, selectionArgs, where);
        Calendar localTime = Calendar.getInstance();
        // Current zone offset from UTC
        mTimeZoneOffset = localTime.get(Calendar.ZONE_OFFSET) + localTime.get(Calendar.DST_OFFSET);
    }

    @Override
    public void enableRetrieveTitle(boolean isEnable) {
        mRetrieveTitle = isEnable;
    }

    @Override
    protected String getTag() {
        return OnlineMediaLoader.class.getSimpleName();
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected MediaObjectEx getMediaObjectFromCursor(Cursor cursor) {
        if (cursor != null) {
            MediaObjectEx mediaObject = null;
            long id = cursor.getLong(0);
            long size = cursor.getLong(1);
            long dataTaken = cursor.getLong(2);
            long dateUser = cursor.getLong(16);
            String mimeType = cursor.getString(3);
            float latitude = cursor.getFloat(4);
            float longitude = cursor.getFloat(5);
            // A provider media_type of 3 is stored as 512 and every other value as 256.
            int mediaType = cursor.getInt(6) == 3 ? 512 : 256;
            int favorite = cursor.getInt(7);
            int htcType = cursor.getInt(8);
            int width = cursor.getInt(9);
            int height = cursor.getInt(10);
            String title = mRetrieveTitle ? cursor.getString(11) : null;
            String displayName = mRetrieveTitle ? cursor.getString(12) : null;
            String vFolder = cursor.getString(13);
            String cAlbum = cursor.getString(14);
            long duration = cursor.getLong(15);
            String docId = cursor.getString(17);
            int serviceType = cursor.getInt(18);
            boolean isDateFromLocalTime = (cursor.getInt(19) > 0) ? true : false;
            String tmbjsonstr = cursor.getString(20);
            int htc_filter = cursor.getInt(21);
            int dup = cursor.getInt(22);
            long hash1 = cursor.getLong(23);

            // A positive user-set date wins; otherwise a datetime flagged as local time is shifted
            // back to UTC by subtracting the offset, e.g. 36,000,000 with a 3,600,000 offset gives
            // 32,400,000; unflagged datetimes are used unchanged.
            long originaldate = (dateUser > 0) ? dateUser : ((isDateFromLocalTime) ? dataTaken - mTimeZoneOffset : dataTaken);

            // The stored service type is remapped through CloudDBHelper before being handed to the
            // media object.
            serviceType = CloudDBHelper.mappingServiceTypeFromPPToMM(serviceType);
            String originalFileUriStr = CloudDBHelper.OriginalFileHandle.createOriginalFileUriStrFromDocId(docId);
            // The thumbnails column holds a JSON response; the parsed list is searched for the
            // resolution-matched path and is also attached to the object below.
            ArrayList<Thumbnail> list = CloudDBHelper.ThumbnailHandle.createThumbnailsFromJsonResponse(docId, tmbjsonstr, false);
            Uri pathUri = CloudDBHelper.ThumbnailHandle.getThumbnailPathByDeviceResolution(mContext, list, docId);
            // When no thumbnail path is found, the thumbnail URI stays null instead of failing.
            String thumbnailUriStr = (pathUri != null) ? pathUri.toString() : null;

             // The raw datetime fills the three date slots after the filter value, and the user
             // date is passed last.
             mediaObject = new MediaObjectEx(id, favorite, htcType, mediaType, 0, originaldate, size,
                     originalFileUriStr, mimeType, serviceType, thumbnailUriStr, width, height, latitude, longitude, title,
                     displayName, duration, docId, null, null, vFolder, cAlbum, htc_filter, dataTaken, dataTaken,
                     dataTaken, dateUser);
             // The local-time flag is cleared when the user date was chosen, because that date was
             // not shifted above.
             mediaObject.setDateFromLocalTime(dateUser > 0 ? false : isDateFromLocalTime);
             mediaObject.addThumbnailItems(list);
             mediaObject.setDuplicateValue(dup);
             mediaObject.setDupHash1(hash1);

            return mediaObject;
        } else {
            return null;
        }
    }

}
