/*
 * Turns a cursor row of geo-tagged media into a GeoPhoto, sharing the column reading common to
 * both sources and leaving the source-specific part to subclasses. A caller queries with
 * projection(), which puts the shared column names first and the subclass's extra names after
 * them, then calls queryGeoPhoto for each row. All column indexes assume exactly that order, so a
 * cursor built from any other projection reads the wrong columns. The two helpers are single
 * shared instances held in static fields.
 */
package com.htc.mediamanager.retriever.location.queryhelper;

import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.location.GeoPhoto;

import java.util.Arrays;

public abstract class GeoPhotoQueryHelper {

    private static final String TAG = GeoPhotoQueryHelper.class.getSimpleName();

    public static final GeoPhotoQueryHelper MMP_QUERY_HELPER = new MMPQueryHelper();
    public static final GeoPhotoQueryHelper CLOUD_PROVIDER_QUERY_HELPER = new CloudProviderQueryHelper();

    public String[] projection() {
        String[] basicColumns   = BasicPhotoColumn.columnArray();
        String[] extraColumns   = extraProjection();
        int size = basicColumns.length + extraColumns.length;
        // Copying the shared names into a larger array leaves the tail empty for the extra names;
        // with 13 shared and 6 extra names, the result has 19 entries and the extras start at
        // position 13.
        String[] projection = Arrays.copyOf(basicColumns, size);
        System.arraycopy(extraColumns, 0, projection, basicColumns.length, extraColumns.length);
        return projection;
    }

    public GeoPhoto queryGeoPhoto(Context context, Cursor cursor) {
        // The shared columns must be read first, because subclasses overwrite some of the values
        // set there, such as the file path, or read them back.
        GeoPhoto photo = queryCommonColumn(cursor);
        queryExtraFields(context, cursor, photo);
        return photo;
    }

    private GeoPhoto queryCommonColumn(Cursor cursor) {

        double latitude         = cursor.getDouble(BasicPhotoColumn.LATITUDE_INDEX);
        double longitude        = cursor.getDouble(BasicPhotoColumn.LONGITUDE_INDEX);

        // A latitude beyond 80 degrees either way only produces a warning; the photo is still
        // built and returned.
        if (latitude > 80 || latitude < -80) {
            LOG.W(TAG, "oops, the geo photo can't showed on map view");
        }

        GeoPhoto photo          = new GeoPhoto(latitude, longitude, cursor.getLong(BasicPhotoColumn.PHOTO_ID_INDEX));
        photo.setFilePath(cursor.getString(BasicPhotoColumn.FILE_PATH_INDEX));
        photo.setHtcType(cursor.getInt(BasicPhotoColumn.HTC_TYPE_INDEX));
        photo.setMimeType(cursor.getString(BasicPhotoColumn.MIME_TYPE_INDEX));
        photo.setFavorite(cursor.getInt(BasicPhotoColumn.FAVORITE_INDEX));

        photo.setTitleAndDisplayName(
                cursor.getString(BasicPhotoColumn.TITLE_INDEX),
                cursor.getString(BasicPhotoColumn.DISPLAY_NAME_INDEX));
        photo.setWidthAndHeight(
                cursor.getInt(BasicPhotoColumn.WIDTH_INDEX),
                cursor.getInt(BasicPhotoColumn.HEIGHT_INDEX));

        photo.setDuration(cursor.getLong(BasicPhotoColumn.DURATION_INDEX));

        // The subclass translates the raw media type, so the stored value depends on which helper
        // reads the row.
        int cpMediaType = cursor.getInt(BasicPhotoColumn.MEDIA_TYPE_INDEX);
        photo.setMediaType(convertMediaType(cpMediaType));
        return photo;
    }

    /**
     * Column names appended after the shared ones; their order must match the indexes the subclass
     * reads.
     */
    abstract String[] extraProjection();

    /**
     * Called after the shared fields are set, on the same cursor row, to fill the source-specific
     * fields.
     */
    abstract void queryExtraFields(Context context, Cursor cursor, GeoPhoto photo);

    abstract int convertMediaType(int cpMediaType);

    // remember to change photoId and the filed that is used for query
    enum BasicPhotoColumn {
        PHOTO_ID        ("_id"),
        LATITUDE        ("latitude"),
        LONGITUDE       ("longitude"),
        FILE_PATH       ("_data"),
        MIME_TYPE       ("mime_type"),
        FAVORITE        ("favorite"),
        MEDIA_TYPE      ("media_type"),
        HTC_TYPE        ("htc_type"),
        TITLE           ("title"),
        DISPLAY_NAME    ("_display_name"),
        WIDTH           ("width"),
        HEIGHT          ("height"),
        DURATION        ("duration");

        private static final int PHOTO_ID_INDEX     = PHOTO_ID.index();
        private static final int LATITUDE_INDEX     = LATITUDE.index();
        private static final int LONGITUDE_INDEX    = LONGITUDE.index();
        private static final int FILE_PATH_INDEX    = FILE_PATH.index();
        private static final int MIME_TYPE_INDEX    = MIME_TYPE.index();
        private static final int FAVORITE_INDEX     = FAVORITE.index();
        private static final int MEDIA_TYPE_INDEX   = MEDIA_TYPE.index();
        private static final int HTC_TYPE_INDEX     = HTC_TYPE.index();
        private static final int TITLE_INDEX        = TITLE.index();
        private static final int DISPLAY_NAME_INDEX = DISPLAY_NAME.index();
        private static final int WIDTH_INDEX        = WIDTH.index();
        private static final int HEIGHT_INDEX       = HEIGHT.index();
        private static final int DURATION_INDEX     = DURATION.index();

        private final String mDbColumnName;

        BasicPhotoColumn(String columnName) {
            mDbColumnName = columnName;
        }

        /**
         * The column name, not the constant name, is what columnArray puts into the projection.
         */
        public String toString() {
            return mDbColumnName;
        }

        /**
         * Shared columns come first in the projection, so a cursor index equals the ordinal.
         * Adding or reordering constants shifts every subclass index too, since subclasses add
         * values().length.
         */
        private int index() {
            return this.ordinal();
        }

        private static String[] columnArray() {
            final int size = values().length;
            final String[] basicColumns = new String[size];
            final BasicPhotoColumn[] indexes   = BasicPhotoColumn.values();
            for(int i=0; i<size; i++) {
                basicColumns[i] = indexes[i].toString();
            }
            return basicColumns;
        }
    }

}
