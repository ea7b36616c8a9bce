package com.htc.mediamanager.providers.media;

/**
 * Column sets of the media manager's media table: the columns mirrored from the media store and
 * the columns that only the media manager keeps.
 */
public class MMPConstants {
    public enum COLUMN_TYPE {
        TYPE_TEXT, TYPE_INTEGER, TYPE_LONG
    }

    /** Columns copied from the media store's files table. */
    public static final String[] MP_COLUMNS = {
        "_id", "_data", "_size", "_display_name", "title", "mime_type", "media_type", "datetaken", "date_added",
        "date_modified", "width", "height", "orientation", "bucket_id", "bucket_display_name", "duration",
        "latitude", "longitude", "is_drm"
    };

    /** Columns only the media manager keeps, with their types (same order). */
    public static final String[] MMP_COLUMNS = {
        "favorite", "htc_type", "v_folder", "c_album", "htc_filter", "date_user", "is_localtime",
        "deduplicate_hash1", "deduplicate_hash2", "deduplicate_hash3", "duplicate"
    };

    public static final COLUMN_TYPE[] MMP_COLUMN_TYPES = {
        COLUMN_TYPE.TYPE_INTEGER, COLUMN_TYPE.TYPE_LONG, COLUMN_TYPE.TYPE_TEXT, COLUMN_TYPE.TYPE_TEXT,
        COLUMN_TYPE.TYPE_INTEGER, COLUMN_TYPE.TYPE_LONG, COLUMN_TYPE.TYPE_INTEGER, COLUMN_TYPE.TYPE_LONG,
        COLUMN_TYPE.TYPE_LONG, COLUMN_TYPE.TYPE_LONG, COLUMN_TYPE.TYPE_INTEGER
    };
}
