/*
 * Reads the cloud-provider-specific columns of a geo photo row: the document id, a file URI built
 * from it, size, service type, thumbnails parsed from a JSON column, and the edit and capture
 * times. It plugs into the base helper. The base helper appends these column names after the
 * shared ones in the projection, and calls queryExtraFields once the shared columns are read, so
 * every index here is offset by the shared column count.
 */
package com.htc.mediamanager.retriever.location.queryhelper;

import android.content.Context;
import android.database.Cursor;

import com.htc.lib1.mediamanager.Thumbnail;
import com.htc.mediamanager.cloud.CloudDBHelper;
import com.htc.mediamanager.retriever.location.GeoPhoto;

import java.util.ArrayList;

class CloudProviderQueryHelper extends GeoPhotoQueryHelper {

    @Override
    String[] extraProjection() {
        return CloudProviderOnlyColumn.columnArray();
    }

    @Override
    void queryExtraFields(Context context, Cursor cursor, GeoPhoto photo) {
        String docId = cursor.getString(CloudProviderOnlyColumn.DOC_ID_INDEX);  
        photo.setDocId(docId);
        // This replaces the path the base class read from the _data column, so the stored file
        // path becomes the URI string built from the document id.
        String uriStr = CloudDBHelper.OriginalFileHandle.createOriginalFileUriStrFromDocId(docId);
        photo.setFilePath(uriStr);
        photo.setFileSize(cursor.getLong(CloudProviderOnlyColumn.FILE_SIZE_INDEX));
        
        photo.setServiceType(CloudDBHelper.mappingServiceTypeFromPPToMM(
                cursor.getInt(CloudProviderOnlyColumn.SERVICE_TYPE_INDEX)));
        
        String jsonResponse = cursor.getString(CloudProviderOnlyColumn.THUMBNAIL_PATH_INDEX);
        ArrayList<Thumbnail> thumbnails = CloudDBHelper.ThumbnailHandle.createThumbnailsFromJsonResponse(docId, jsonResponse);
        // One path is picked out of the parsed list, and the photo keeps both that path and the
        // whole list.
        String thumbnailPath = CloudDBHelper.ThumbnailHandle.getAlbumRequiredThumbPath(context, thumbnails);  
        photo.setThumbnailPath(thumbnailPath, thumbnails);
        
        // Dates
        long userEditTime = cursor.getLong(CloudProviderOnlyColumn.USER_EDIT_TIME_INDEX);
        long dateTaken    = cursor.getLong(CloudProviderOnlyColumn.DATE_TIME_INDEX);
        // This source has a single timestamp, so the modified and added times are filled with the
        // capture time; a datetime of 1500 stores 1500 for all three.
        long dateModified = dateTaken;
        long dateAdded    = dateTaken;
        photo.setDateUser(userEditTime);
        photo.setPhotoDbTime(dateTaken, dateModified, dateAdded);
        // A positive user edit time wins; with date_user 0 and datetime 1500, the photo time is
        // 1500.
        if(userEditTime > 0) {
            photo.setPhotoTime(userEditTime);
        } else {
            photo.setPhotoTime(dateTaken);
        }
    }

    /**
     * Only the value 3 maps to the video code; every other input, including unexpected ones,
     * becomes the image code.
     */
    @Override
    int convertMediaType(int cpMediaType) {
        // 3 is the video media type; map to cloud video (512) or cloud image (256)
        return cpMediaType == 3 ? 512 : 256;
    }

    private enum CloudProviderOnlyColumn {
	    DATE_TIME           ("datetime"),
	    USER_EDIT_TIME      ("date_user"),
	    FILE_SIZE           ("file_size"),
	    DOC_ID              ("_docid"),
        SERVICE_TYPE        ("service_type"),
	    THUMBNAIL_PATH      ("thumbnails");
        
        private static final int DATE_TIME_INDEX            = DATE_TIME.index();
        private static final int USER_EDIT_TIME_INDEX       = USER_EDIT_TIME.index();
	    private static final int FILE_SIZE_INDEX            = FILE_SIZE.index();
	    private static final int DOC_ID_INDEX               = DOC_ID.index();
        private static final int SERVICE_TYPE_INDEX         = SERVICE_TYPE.index();
	    private static final int THUMBNAIL_PATH_INDEX       = THUMBNAIL_PATH.index();

        private final String mDbColumnName;
        
        CloudProviderOnlyColumn(String columnName) {
            mDbColumnName = columnName;
        }
        
        public String toString() {
            return mDbColumnName;
        }
        
        /**
         * Extra columns sit after all shared columns in the projection, so with 13 shared columns,
         * DOC_ID (ordinal 3) reads cursor column 16.
         */
        private int index() {
            return ordinal() + GeoPhotoQueryHelper.BasicPhotoColumn.values().length;
        }
        
        /**
         * Names are listed in ordinal order, which is the order index() assumes; reordering the
         * constants moves both together.
         */
        static String[] columnArray() {
            int size = values().length;
            String[] cloudProviderColumns = new String[size];
            CloudProviderOnlyColumn[] indexes = CloudProviderOnlyColumn.values();
            for(int i=0; i<size; i++) {
                cloudProviderColumns[i] = indexes[i].toString();
            }
            return cloudProviderColumns;
        }
    }
}
