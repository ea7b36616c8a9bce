/*
 * Lists the database column names used for photo queries. Each constant's toString gives its
 * column name, and columnArray builds a projection in declaration order. That makes a constant's
 * ordinal match its column's position in that array.
 */
package com.htc.mediamanager.retriever.location;

public  enum PhotoDbColumn {

    PHOTO_ID("_id"),
    LATITUDE("latitude"),
    LONGITUD("longitude"),
    FILE_PATH("_data"),
    TAKEN_DATE("datetaken"),
    MODIFIED_DATE("date_modified"),
    ADDED_DATE("date_added"),
    ORIENTATION("orientation"),
    FILE_SIZE("_size"),
    MIME_TYPE("mime_type"),
    FAVORITE("favorite"),
    MEDIA_TYPE("media_type"),
    HTC_TYPE("htc_type")
    ;

    private final String mDbColumName;

    private PhotoDbColumn(String dbColumnName) {
        mDbColumName = dbColumnName;
    }

    @Override
    public String toString() {
        return mDbColumName;
    }

    /**
     * Returns the ordinal, which is also this column's position in columnArray's result; for
     * example, LATITUDE gives 1. Reordering the constants shifts both together.
     */
    public int index() {
        return this.ordinal();
    }

    public static String[] columnArray() {
        final PhotoDbColumn[] values = PhotoDbColumn.values();
        final String[] array = new String[values.length];

        for(int i = 0; i < array.length; i++) {
            array[i] = values[i].toString();
        }
        return array;
    }
}
