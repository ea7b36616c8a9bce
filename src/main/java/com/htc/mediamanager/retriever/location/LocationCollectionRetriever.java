package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Location collections (source type 3): a city collection per area of the located photos
 * (collection_location_city, id "city_" + area key), the places the user saved
 * (collection_location_place, location_place cache) and the saved map areas
 * (collection_location_map, location_map cache). Each collection keeps its local where clause
 * ("key_files_where") and online where clause ("key_custom_files_where") in its bundle.
 */
public class LocationCollectionRetriever {
    private static final String TAG = "LocationCollectionRetriever";
    private static final Uri PLACE_URI = Uri.parse("content://mediamanager/location_place");
    private static final Uri MAP_URI = Uri.parse("content://mediamanager/location_map");

    /** The city collections, newest first. */
    public static ArrayList<Collection> getCollectionList(Context context, int mediaType, Bundle extras) {
        List<GeoPhoto> photos = new GeoPhotoLoader(context).queryAllGeoPhotos(mediaType, extras);
        LinkedHashMap<String, LocationGroup> groups = new LinkedHashMap<String, LocationGroup>();
        for (GeoPhoto p : photos) {
            String key = LocationGroup.keyOf(p.getLatitude(), p.getLongitude());
            LocationGroup g = groups.get(key);
            if (g == null) {
                g = new LocationGroup(key);
                groups.put(key, g);
            }
            g.add(p);
        }
        ArrayList<Collection> list = new ArrayList<Collection>();
        for (LocationGroup g : groups.values()) {
            list.add(toCollection("collection_location_city", "city_" + g.getKey(), null, g.getPoints()));
        }
        java.util.Collections.sort(list, Collection.COMPARATOR_BY_TIME_DESC);
        return list;
    }

    private static Collection toCollection(String type, String id, String name, List<GeoPhoto> points) {
        Collection c = new Collection(type, id, name);
        c.setSourceType(3);
        StringBuilder local = new StringBuilder();
        StringBuilder online = new StringBuilder();
        int images = 0, videos = 0;
        GeoPhoto latest = null;
        for (GeoPhoto p : points) {
            if (p.isOnline()) {
                online.append(online.length() == 0 ? "" : ",").append(p.getPhotoId());
            } else {
                local.append(local.length() == 0 ? "" : ",").append(p.getPhotoId());
            }
            if (p.getMediaType() == 3) {
                videos++;
            } else {
                images++;
            }
            if (latest == null || p.isNewerThan(latest)) {
                latest = p;
            }
        }
        c.setImageCount(images);
        c.setVideoCount(videos);
        Bundle b = new Bundle();
        b.putString("key_files_where", "_id IN (" + local + ")");
        b.putString("key_custom_files_where", "_id IN (" + online + ")");
        c.setBundleExtra(b);
        if (latest != null) {
            c.setTime(latest.getPhotoTime());
            c.setLatitude((float) latest.getLatitude());
            c.setLongitude((float) latest.getLongitude());
            c.setCoverMedia(latest.getCoverMediaObject());
            c.setCover(new CoverImage(c.getCoverMedia()));
        }
        return c;
    }

    public static Collection getCityCollection(Context context, String id, Bundle extras) {
        for (Collection c : getCollectionList(context, 1023, extras)) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** A saved place: its photos are the cache rows of that place id. */
    public static Collection getPlaceCollection(Context context, String id, Bundle extras) {
        ArrayList<Long> ids = new ArrayList<Long>();
        String name = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PLACE_URI, new String[] {"photo_id", "place_name"}, "place_id=?",
                    new String[] {id}, null);
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
                name = c.getString(1);
            }
        } catch (Exception e) {
            LOG.W(TAG, "[getPlaceCollection] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        return whereCollection(context, "collection_location_place", id, name, "_id IN (" + TextUtils.join(",", ids) + ")");
    }

    /** A saved map area: its photos are those of its stored where clause. */
    public static Collection getMapCollection(Context context, String id, Bundle extras) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MAP_URI, new String[] {"map_name", "where_clause"}, "map_id=?",
                    new String[] {id}, null);
            if (c != null && c.moveToFirst()) {
                return whereCollection(context, "collection_location_map", id, c.getString(0), c.getString(1));
            }
        } catch (Exception e) {
            LOG.W(TAG, "[getMapCollection] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private static Collection whereCollection(Context context, String type, String id, String name, String where) {
        ArrayList<GeoPhoto> points = new ArrayList<GeoPhoto>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, PhotoDbColumn.columnArray(),
                    where, null, null);
            while (c != null && c.moveToNext()) {
                GeoPhoto p = new GeoPhoto(c.getDouble(PhotoDbColumn.LATITUDE.index()),
                        c.getDouble(PhotoDbColumn.LONGITUD.index()), c.getLong(PhotoDbColumn.PHOTO_ID.index()));
                p.setFilePath(c.getString(PhotoDbColumn.FILE_PATH.index()));
                p.setPhotoTime(c.getLong(PhotoDbColumn.TAKEN_DATE.index()));
                p.setMediaType(c.getInt(PhotoDbColumn.MEDIA_TYPE.index()));
                p.setMimeType(c.getString(PhotoDbColumn.MIME_TYPE.index()));
                p.setFileSize(c.getLong(PhotoDbColumn.FILE_SIZE.index()));
                p.setOrientation(c.getInt(PhotoDbColumn.ORIENTATION.index()));
                points.add(p);
            }
        } catch (Exception e) {
            LOG.W(TAG, "[whereCollection] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Collection collection = toCollection(type, id, name, points);
        collection.getBundleExtra().putString("key_files_where", where);
        return collection;
    }

    /** The collection's local query: files URI, where clause, no arguments. */
    public static Bundle getWhereParams(Context context, Collection c, int mediaType, Bundle extras) {
        Bundle extra = c == null ? null : c.getBundleExtra();
        if (extra == null || extra.getString("key_files_where") == null) {
            return null;
        }
        Bundle b = new Bundle();
        b.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        b.putString("key_files_where", extra.getString("key_files_where"));
        b.putStringArray("key_files_args", null);
        return b;
    }

    /** { cloud files URI, where, args } of the collection's online items, or null. */
    public static Object[] getOnlineSearchPattern(Context context, Collection c, int mediaType, int serviceType) {
        Bundle extra = c == null ? null : c.getBundleExtra();
        String where = extra == null ? null : extra.getString("key_custom_files_where");
        if (where == null) {
            return null;
        }
        return new Object[] {MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), where, null};
    }
}
