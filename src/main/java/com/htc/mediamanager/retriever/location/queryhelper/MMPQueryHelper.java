/*
 * Reads the dates, file size and orientation this helper adds to the projection, and derives the
 * photo's display time from them. The base helper appends these names after its shared columns and
 * calls queryExtraFields after reading the shared ones. That order means the file path used for
 * the download check is already set. A positive user edit time always decides the photo time;
 * otherwise the download check chooses one of two fallback orders.
 */
package com.htc.mediamanager.retriever.location.queryhelper;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.retriever.location.GeoPhoto;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

class MMPQueryHelper extends GeoPhotoQueryHelper {

    @Override
    String[] extraProjection() {
        return MMPOnlyColumn.columnArray();
    }

    @Override
    void queryExtraFields(Context context, Cursor cursor, GeoPhoto photo) {

        // Dates: date taken is used as is, date modified and date added are scaled by 1000.
        long dateTaken    = cursor.getLong(MMPOnlyColumn.TAKEN_DATE_INDEX);
        long dateModified = cursor.getLong(MMPOnlyColumn.MODIFIED_DATE_INDEX);
        long dateAdded    = cursor.getLong(MMPOnlyColumn.ADDED_DATE_INDEX);

        long userEditTime = cursor.getLong(MMPOnlyColumn.DATE_USER_INDEX);

        // File
        long size            = cursor.getLong(MMPOnlyColumn.FILE_SIZE_INDEX);
        int orientation      = cursor.getInt(MMPOnlyColumn.ORIENTATION_INDEX);

        photo.setFileSize(size);
        photo.setOrientation(orientation);

        photo.setDateUser(userEditTime);
        photo.setPhotoDbTime(dateTaken, dateModified, dateAdded);

        if(userEditTime > 0) {
            photo.setPhotoTime(userEditTime);
        } else {
            // The path tested here is the one the base class read from the _data column.
            boolean inAllDownload = DeviceStorageManager.isFileInAllDownloads(context, photo.getFilePath());
            if(inAllDownload) {
                photo.setPhotoTime(queryPhotoTimeInAllDownload(dateTaken, dateModified, dateAdded));
            } else {
                photo.setPhotoTime(queryPhotoTime(dateTaken, dateModified, dateAdded));
            }
        }
    }

    /**
     * Tests for nonzero rather than positive, so a negative modified date is still chosen.
     * Modified 0 and added 1700 give 1700000; when both are 0, the taken date is returned
     * unscaled.
     */
    private long queryPhotoTimeInAllDownload(long dateTaken, long dateModified, long dateAdded) {
        // Default  : Date modified
        // Fallback : Date added, then date taken
        long photoTime = dateTaken;
        if(dateModified != 0) {
            photoTime = dateModified * 1000;
        } else if (dateAdded != 0) {
            photoTime = dateAdded * 1000;
        }
        return photoTime;
    }

    /**
     * The taken date is kept when positive. Otherwise the modified date is used if positive, and
     * the added date is used unconditionally: taken 0, modified 0, added 5 give 5000, and all zero
     * give 0.
     */
    private long queryPhotoTime(long dateTaken, long dateModified, long dateAdded) {
        // Default  : Date taken
        // Override : Date modified
        // Fallback : Date added
        long photoTime = dateTaken;
        if(photoTime <= 0) {
            if(dateModified > 0) {
                photoTime = dateModified * 1000;
            } else {
                photoTime = dateAdded * 1000;
            }
        }
        return photoTime;
    }

    /**
     * Only the value 3 becomes the video code; any other input, including unknown types, becomes
     * the image code.
     */
    @Override
    int convertMediaType(int cpMediaType) {
        // 3 is the video media type; map to video (16) or image (1)
        return cpMediaType == 3 ? 16 : 1;
    }

    private enum MMPOnlyColumn {
        TAKEN_DATE     ("datetaken"),
        MODIFIED_DATE  ("date_modified"),
        ADDED_DATE     ("date_added"),
        DATE_USER      ("date_user"),
        ORIENTATION    ("orientation"),
        FILE_SIZE      ("_size"),
        ;

        private static final int TAKEN_DATE_INDEX     = TAKEN_DATE.index();
        private static final int MODIFIED_DATE_INDEX  = MODIFIED_DATE.index();
        private static final int ADDED_DATE_INDEX     = ADDED_DATE.index();
        private static final int DATE_USER_INDEX      = DATE_USER.index();
        private static final int ORIENTATION_INDEX    = ORIENTATION.index();
        private static final int FILE_SIZE_INDEX      = FILE_SIZE.index();

        private final String mDbColumnName;

        MMPOnlyColumn(String columnName) {
            mDbColumnName = columnName;
        }

        public String toString() {
            return mDbColumnName;
        }

        /**
         * These names follow the shared columns in the projection, so with 13 shared columns,
         * FILE_SIZE (ordinal 5) is cursor column 18.
         */
        private int index() {
            return BasicPhotoColumn.values().length + this.ordinal();
        }

        static String[] columnArray() {
            final int size = values().length;
            final String[] mmpColumns = new String[size];
            final MMPOnlyColumn[] indexes   = MMPOnlyColumn.values();
            for(int i=0; i<size; i++) {
                mmpColumns[i] = indexes[i].toString();
            }
            return mmpColumns;
        }
    }
}
