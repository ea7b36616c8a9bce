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
import com.htc.mediamanager.retriever.AddressTask;
import com.htc.mediamanager.retriever.timeline.MCPAddressHelper;
import com.htc.mediamanager.retriever.utils.AddressRetriever;
import com.htc.mediamanager.retriever.utils.DateTimeManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Location collections (source type 3): at level 4 a city collection per area of the located photos
 * (collection_location_city, id "city_" + area key), at level 5 the places of a city (the option
 * "city_id", or of every city without it): the places the user saved for its photos (location_place
 * cache, collection_location_place, id city id + "_*_" + place id) and one place of its other photos;
 * and the saved map areas (collection_location_map, location_map cache). Each collection keeps its
 * city id ("city_id"), its local where clause and arguments ("key_files_where", "key_files_args") and
 * online where clause ("key_custom_files_where") in its bundle. A city or place is named by its
 * stored or geocoded address, else by the date of its newest photo.
 */
public class LocationCollectionRetriever {
    private static final String TAG = "LocationCollectionRetriever";
    private static final Uri PLACE_URI = Uri.parse("content://mediamanager/location_place");
    private static final Uri MAP_URI = Uri.parse("content://mediamanager/location_map");

    /** The city collections, newest first. */
    public static ArrayList<Collection> getCollectionList(Context context, int mediaType, Bundle extras) {
        return getCollectionList(context, mediaType, 4, extras);
    }

    /** The collections of a level (4 cities, 5 places), newest first. */
    public static ArrayList<Collection> getCollectionList(Context context, int mediaType, int level, Bundle extras) {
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
        String cityId = extras == null ? null : extras.getString("city_id");
        ArrayList<Collection> list = new ArrayList<Collection>();
        for (LocationGroup g : groups.values()) {
            if (level == 5 && cityId != null && !cityId.equals("city_" + g.getKey())) {
                continue;
            }
            Collection city = toCollection("collection_location_city", "city_" + g.getKey(), g.getPoints());
            city.getBundleExtra().putString("city_id", city.getId());
            g.setCity(findAddress(context, city));
            city.setName(g.isNameByDate() ? dateName(context, g) : g.getCity());
            list.addAll(level == 5 ? getPlaces(context, city.getId(), g) : java.util.Collections.singletonList(city));
        }
        java.util.Collections.sort(list, Collection.COMPARATOR_BY_TIME_DESC);
        return list;
    }

    /** The saved places among a city's photos, then one place of the photos that have none. */
    private static ArrayList<Collection> getPlaces(Context context, String cityId, LocationGroup city) {
        LinkedHashMap<String, LocationGroup> saved = new LinkedHashMap<String, LocationGroup>();
        LinkedHashMap<String, String[]> savedNames = new LinkedHashMap<String, String[]>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PLACE_URI, new String[] {"photo_id", "place_id", "place_name", "user_local_added"},
                    "city_id=?", new String[] {cityId}, null);
            while (c != null && c.moveToNext()) {
                savedNames.put(c.getString(0), new String[] {c.getString(1), c.getString(2), c.getString(3)});
            }
        } catch (Exception e) {
            LOG.W(TAG, "[getPlaces] " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LocationGroup others = new LocationGroup(city.getKey());
        for (GeoPhoto p : city.getPoints()) {
            String[] place = savedNames.get(p.getPhotoUniqueId());
            LocationGroup group = place == null ? others : saved.get(place[0]);
            if (group == null) {
                group = new LocationGroup(place[0]);
                group.setCity(place[1]);
                saved.put(place[0], group);
            }
            group.add(p);
            // the point stays in its city's group
            p.setBelongedGroup(city);
        }
        ArrayList<Collection> list = new ArrayList<Collection>();
        for (LocationGroup g : saved.values()) {
            Collection placeCollection = toCollection("collection_location_place", cityId + "_*_" + g.getKey(), g.getPoints());
            placeCollection.setName(g.getCity());
            placeCollection.getBundleExtra().putString("city_id", cityId);
            placeCollection.getBundleExtra().putBoolean("user_local_added", "1".equals(savedNames.get(
                    g.getPoints().get(0).getPhotoUniqueId())[2]));
            list.add(placeCollection);
        }
        if (others.getPhotoCount() > 0) {
            others.setCity(city.getCity());
            Place place = new Place(others);
            Collection placeCollection = toCollection("collection_location_place", cityId + "_*_", others.getPoints());
            placeCollection.getBundleExtra().putString("city_id", cityId);
            placeCollection.setName(place.isNameByDate() ? dateName(context, place) : city.getCity());
            list.add(placeCollection);
        }
        return list;
    }

    /** The city of a collection's position: its stored name, else the geocoder's (then stored), or null. */
    private static String findAddress(Context context, Collection c) {
        try {
            return AddressTask.findName(context, new MCPAddressHelper(context), c, AddressRetriever.getLocaleString(), 2, true);
        } catch (Exception e) {
            LOG.W(TAG, "[findAddress] " + e);
            return null;
        }
    }

    /** The name of a group without an address: the day of its newest photo. */
    private static String dateName(Context context, PhotoGroup group) {
        return DateTimeManager.getEventDateString(context, group.getLatestPhoto().getPhotoTime(), 1);
    }

    private static Collection toCollection(String type, String id, List<GeoPhoto> points) {
        Collection c = new Collection(type, id, null);
        c.setSourceType(3);
        ArrayList<String> local = new ArrayList<String>();
        StringBuilder online = new StringBuilder();
        int images = 0, videos = 0;
        GeoPhoto latest = null;
        for (GeoPhoto p : points) {
            if (p.isOnline()) {
                online.append(online.length() == 0 ? "" : ",").append(p.getPhotoId());
            } else {
                local.add(String.valueOf(p.getPhotoId()));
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
        b.putString("key_files_where", idsIn(local.size()));
        b.putStringArray("key_files_args", local.toArray(new String[local.size()]));
        // GeoPhotoLoader reads this clause from the bundle and queries it without arguments: the ids stay in its text.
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

    /** "_id IN (?,?)" for two ids. */
    private static String idsIn(int count) {
        return "_id IN (" + TextUtils.join(",", java.util.Collections.nCopies(count, "?")) + ")";
    }

    public static Collection getCityCollection(Context context, String id, Bundle extras) {
        for (Collection c : getCollectionList(context, 1023, extras)) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** A saved place (id city id + "_*_" + place id): its photos are the cache rows of that place. */
    public static Collection getPlaceCollection(Context context, String id, Bundle extras) {
        int separator = id == null ? -1 : id.indexOf("_*_");
        if (separator < 0) {
            return null;
        }
        String cityId = id.substring(0, separator);
        ArrayList<String> ids = new ArrayList<String>();
        String name = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PLACE_URI, new String[] {"photo_id", "place_name"}, "city_id=? AND place_id=?",
                    new String[] {cityId, id.substring(separator + 3)}, null);
            while (c != null && c.moveToNext()) {
                ids.add(c.getString(0));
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
        Collection place = whereCollection(context, "collection_location_place", id, name, idsIn(ids.size()), ids.toArray(new String[ids.size()]));
        place.getBundleExtra().putString("city_id", cityId);
        return place;
    }

    /** A saved map area: its photos are those of its stored where clause. */
    public static Collection getMapCollection(Context context, String id, Bundle extras) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MAP_URI, new String[] {"map_name", "where_clause"}, "map_id=?",
                    new String[] {id}, null);
            if (c != null && c.moveToFirst()) {
                return whereCollection(context, "collection_location_map", id, c.getString(0), c.getString(1), null);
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

    private static Collection whereCollection(Context context, String type, String id, String name, String where, String[] args) {
        ArrayList<GeoPhoto> points = new ArrayList<GeoPhoto>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, PhotoDbColumn.columnArray(),
                    where, args, null);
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
        Collection collection = toCollection(type, id, points);
        collection.setName(name);
        collection.getBundleExtra().putString("key_files_where", where);
        collection.getBundleExtra().putStringArray("key_files_args", args);
        return collection;
    }

    /** The collection's local query: files URI, where clause and its arguments. */
    public static Bundle getWhereParams(Context context, Collection c, int mediaType, Bundle extras) {
        Bundle extra = c == null ? null : c.getBundleExtra();
        if (extra == null || extra.getString("key_files_where") == null) {
            return null;
        }
        Bundle b = new Bundle();
        b.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        b.putString("key_files_where", extra.getString("key_files_where"));
        b.putStringArray("key_files_args", extra.getStringArray("key_files_args"));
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
