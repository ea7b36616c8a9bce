/*
 * Loads geotagged media items from a local files content URI and a cloud files URI, turning each
 * cursor row into a GeoPhoto through a GeoPhotoQueryHelper. Both public entry points, one for all
 * items and one for a single collection, return local results followed by online results. Each
 * side is queried only when the service-type mask in extras has its bits set. The where-clause
 * builders return null when a required filter is empty, and queryGeoPhotos then skips the query
 * and yields an empty list. queryAllGeoPhotos also restricts rows to valid, non-zero coordinates.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.location.queryhelper.GeoPhotoQueryHelper;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.List;

public class GeoPhotoLoader {
    private static final String TAG = GeoPhotoLoader.class.getSimpleName();
    private final Context mContext;

    public GeoPhotoLoader(Context context) {
        mContext = context;
    }

    /**
     * Returns a new list that is never null; it is empty when neither the local bit nor the online
     * bits are set.
     */
    public List<GeoPhoto> queryAllGeoPhotos(final int mediaType, final Bundle extras) {
        final List<GeoPhoto> geoPhotoList = new ArrayList<GeoPhoto>();

        geoPhotoList.addAll(queryAllLocalGeoPhotos(mediaType, extras));
        LOG.D(TAG, "local photo size:" + geoPhotoList.size());
        geoPhotoList.addAll(queryAllOnlineGeoPhotos(mediaType, extras));
        LOG.D(TAG, "total photo size:" + geoPhotoList.size());

        return geoPhotoList;
    }

    private List<GeoPhoto> queryAllLocalGeoPhotos(final int mediaType, final Bundle extras) {
        if (!isLocalServiceType(extras)) {
            return new ArrayList<GeoPhoto>();
        }
        // AlbumCollection supplies the URI, base where clause and arguments for all photos. The
        // coordinate filter is ANDed in front of that clause, so only rows with latitude in [-90,
        // 90], longitude in [-180, 180] and not exactly (0, 0) remain.
        final Bundle whereBundle = AlbumCollection.getWhereParams(mContext, "collection_all_photos", "collection_all_photos",
                mediaType, extras);
        final Uri uri = whereBundle.getParcelable("key_files_uri");
        final String fullWhereClause = "( latitude >= -90.0 AND latitude <= 90.0 AND longitude >= -180.0 AND longitude <= 180.0 AND NOT(latitude == 0.0 AND longitude == 0.0)) AND "
                + whereBundle.getString("key_files_where");
        final String[] selectionArgs = whereBundle.getStringArray("key_files_args");
        // If the media file filter comes back empty, where is null and no query runs.
        final String where = constructLocalWhereClause(fullWhereClause, mediaType, extras);
        return queryGeoPhotos(uri, GeoPhotoQueryHelper.MMP_QUERY_HELPER, where, selectionArgs, extras);
    }

    private boolean isLocalServiceType(final Bundle extras) {
        final int serviceType = getServiceType(extras);
        // Tests bit 1, so types 1 and 3 pass and type 2 does not.
        return (serviceType & 1) > 0;
    }

    private int getServiceType(final Bundle extras) {
        // Falls back to 1, the local bit, both when extras is null and when the key is absent, so
        // local items are queried by default.
        return extras != null ? extras.getInt("key_integer_service_type", 1) : 1;
    }

    /**
     * Returns null unless getMediaFileFilter_local yields a non-empty filter. The custom image,
     * video and file where strings come from extras and are null when extras is null.
     */
    private String constructLocalWhereClause(final String fullWhereClause, final int mediaType, final Bundle extras) {
        String where = null;

        String customImageWhere = extras != null ? extras.getString("key_custom_image_where") : null;
        String customVideoWhere = extras != null ? extras.getString("key_custom_video_where") : null;
        String customFileWhere = extras != null ? extras.getString("key_custom_files_where") : null;
        
        String mediaFileFilter = MPSQLDescriptions.getMediaFileFilter_local(mediaType, customImageWhere, customVideoWhere, customFileWhere);
        if (!TextUtils.isEmpty(mediaFileFilter)) {
            where = MPSQLDescriptions.AND(fullWhereClause, mediaFileFilter);
        }

        return where;
    }

    /**
     * Queries with no sort order. The cached external roots are set right after the query and
     * released on every return that follows, so queryGeoPhoto runs while they are set.
     */
    private List<GeoPhoto> queryGeoPhotos(final Uri uri, final GeoPhotoQueryHelper queryHelper, final String where, final String[] selectionArgs, Bundle extra) {
        LOG.D(TAG, ">>>>queryGeoPoints");
        List<GeoPhoto> geoPhotos = new ArrayList<GeoPhoto>();
        if (!TextUtils.isEmpty(where)) {
            Cursor cursor = mContext.getContentResolver().query(uri, queryHelper.projection(), where, selectionArgs, null);
            DeviceStorageManager.setCacheExternalRoots(mContext);

            if (cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
                DeviceStorageManager.releaseCacheExternalRoots();
                return geoPhotos;
            }

            try {
                // For an empty cursor the finally block still closes it and releases the roots
                // before the empty list is returned.
                if (!cursor.moveToFirst()) {
                    return geoPhotos;
                }
                do {
                    GeoPhoto geoPhoto = queryHelper.queryGeoPhoto(mContext, cursor);
                    geoPhotos.add(geoPhoto);
                } while (cursor.moveToNext());
            } catch (Exception ex) {
                // An exception while converting rows is logged, and the rows read before it are
                // kept, so the caller gets a partial list rather than an exception.
                LOG.E(TAG, ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DeviceStorageManager.releaseCacheExternalRoots();
            }
            LOG.D(TAG, "<<<<queryGeoPoints" + geoPhotos.size());
        }
        return geoPhotos;
    }
    
    private List<GeoPhoto> queryAllOnlineGeoPhotos(final int mediaType, final Bundle extras) {
        List<GeoPhoto> geoPhotos = new ArrayList<GeoPhoto>();
        
        if (isOnlineServiceType(extras)) {
            // The same coordinate range filter as the local query, without a base clause. Null
            // selection arguments are passed to the query.
            final String fullWhereClause = "( latitude >= -90.0 AND latitude <= 90.0 AND longitude >= -180.0 AND longitude <= 180.0 AND NOT(latitude == 0.0 AND longitude == 0.0))";
            final String where = constructOnlineWhereClause(fullWhereClause, mediaType, extras);
            final Uri uri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
            geoPhotos = queryGeoPhotos(uri, GeoPhotoQueryHelper.CLOUD_PROVIDER_QUERY_HELPER, where, null, extras);
        }
        return geoPhotos;
    }

    private boolean isOnlineServiceType(final Bundle extras) {
        final int serviceType = getServiceType(extras);
        // Uses the same 0x1e mask as GeoPhoto.isOnline. Type 2 queries online only, type 3 queries
        // both local and online, and type 1 queries local only.
        return (serviceType & 0x1e) > 0;
    }

    private String constructOnlineWhereClause(String fullWhereClause, int mediaType, Bundle extras) {
        String HTC_FILTER = "(IFNULL(htc_filter,0)=0)";
        
        String where = null;
        // Requires both the service-type filter and the media-type filter to be non-empty, or the
        // method returns null. It then ANDs the given clause, a duplicate filter and an htc_filter
        // filter; both of those treat NULL as 0 and keep only rows whose value is 0.
        String serviceTypeFilter = MPSQLDescriptions.getServiceTypeFilter(mContext, getServiceType(extras), true);
        String mediaTypeFilter = MPSQLDescriptions.getMediaFilter_online(mediaType);
        LOG.D(TAG, "media type filter: " + mediaTypeFilter);
        if (!TextUtils.isEmpty(serviceTypeFilter) && !TextUtils.isEmpty(mediaTypeFilter)) {
            where = MPSQLDescriptions.AND(new String[] { fullWhereClause, 
                    "(IFNULL(duplicate,0)=0)",
                    serviceTypeFilter,
                    mediaTypeFilter,
                    HTC_FILTER
                    });
        }
        return where;
    }

    /**
     * A null collection is logged and yields an empty list, with no query.
     */
    public List<GeoPhoto> queryGeoPhotosInCollection(final int mediaType, final Bundle extras, final Collection extendedAlbum) {
        final List<GeoPhoto> geoPhotoList = new ArrayList<GeoPhoto>();
        if (null == extendedAlbum) {
            LOG.W(TAG, "collection data is null");
        } else {
            geoPhotoList.addAll(queryLocalGeoPhotoInCollection(extendedAlbum, mediaType, extras));
            LOG.D(TAG, "local photo size:" + geoPhotoList.size());
            geoPhotoList.addAll(queryOnlineGeoPhotoInCollection(extendedAlbum, mediaType, extras));
            LOG.D(TAG, "total photo size:" + geoPhotoList.size());
        }

        return geoPhotoList;
    }

    private List<GeoPhoto> queryLocalGeoPhotoInCollection(final Collection album, final int mediaType, final Bundle extras) {
        List<GeoPhoto> list = new ArrayList<GeoPhoto>();
        if (isLocalServiceType(extras)) {
            // The collection's where clause is used without the coordinate filter added in
            // queryAllLocalGeoPhotos. A null bundle means the local side adds nothing.
            final Bundle whereBundle = LocationCollectionRetriever.getWhereParams(mContext, album, mediaType, extras);
            if (null == whereBundle) {
                LOG.W(TAG, "collection where bundle is null, can't query points");
            } else {
                final Uri uri = whereBundle.getParcelable("key_files_uri");
                final String fullWhereClause = whereBundle.getString("key_files_where");
                final String[] selectionArgs = whereBundle.getStringArray("key_files_args");
                
                final String where = constructLocalWhereClause(fullWhereClause, mediaType, extras);
                list = queryGeoPhotos(uri, GeoPhotoQueryHelper.MMP_QUERY_HELPER, where, selectionArgs, extras);
            }
        }
        return list;
    }


    private List<GeoPhoto> queryOnlineGeoPhotoInCollection(final Collection album, final int mediaType, final Bundle extras) {
        List<GeoPhoto> geoPhotos = new ArrayList<GeoPhoto>();

        if (isOnlineServiceType(extras)) {
            // The collection's custom files where clause takes the place of the coordinate clause
            // used by queryAllOnlineGeoPhotos.
            final Bundle bundle = album.getBundleExtra();
            final String fullWhereClause = bundle.getString("key_custom_files_where");
            final String where = constructOnlineWhereClause(fullWhereClause, mediaType, extras);
            geoPhotos = queryGeoPhotos(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), GeoPhotoQueryHelper.CLOUD_PROVIDER_QUERY_HELPER, constructOnlineWhereClause(where, mediaType, extras), null, extras);
        }
        return geoPhotos;
    }
}
