/*
 * Lists the media database columns the map view reads and pairs each constant with its column
 * name, so queries can build a projection and read cursor columns by position.
 */
package com.htc.album.mapview.util;

public enum PhotoDbColumn {
    PHOTO_ID("_id"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    FILE_PATH("_data"),
    TAKEN_DATE("datetaken"),
    MODIFIED_DATE("date_modified"),
    ADDED_DATE("date_added"),
    ORIENTATION("orientation"),
    FILE_SIZE("_size"),
    MIME_TYPE("mime_type"),
    FAVORITE("favorite"),
    MEDIA_TYPE("media_type"),
    HTC_TYPE("htc_type");

    private final String mDbColumName;

    private PhotoDbColumn(final String columName) {
        mDbColumName = columName;
    }

    @Override
    public String toString() {
        return mDbColumName;
    }

    /**
     * Matches the cursor column position only when columnArray is the projection; for example,
     * FILE_PATH has index 3 and columnArray()[3] is "_data". Reordering the constants shifts both.
     */
    public int index() {
        return this.ordinal();
    }

    public static String[] columnArray() {
        final int length = PhotoDbColumn.values().length;
        final String[] columnArray = new String[length];
        final PhotoDbColumn[] photoDbColumArray = PhotoDbColumn.values();
        for(int i = 0; i < length; i++) {
            columnArray[i] = photoDbColumArray[i].toString();
        }
        return columnArray;
    }
}
