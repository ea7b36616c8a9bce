/*
 * Orders points by latitude, then longitude, then HtcGMapGeoPoint.compareTo, whose object IDs tell
 * apart distinct instances at the same spot. A TreeSet using it therefore keeps co-located points,
 * but never the same instance twice.
 */
package com.htc.album.mapview.htcgmapview.v2;

import java.util.Comparator;

public class GeoPointComparatorByLatitude implements Comparator<HtcGMapGeoPoint> {
    
    public final static GeoPointComparatorByLatitude INSTANCE = new GeoPointComparatorByLatitude();

    private GeoPointComparatorByLatitude() {
        // Turn off constructor
    }

    @Override
    public int compare(HtcGMapGeoPoint object1, HtcGMapGeoPoint object2) {
        if (object1.getLatitude() < object2.getLatitude()) {
            return -1;
        }
        if (object1.getLatitude() > object2.getLatitude()) {
            return 1;
        }
        if (object1.getLongitude() < object2.getLongitude()) {
            return -1;
        }
        if (object1.getLongitude() > object2.getLongitude()) {
            return 1;
        }
        return object1.compareTo(object2);
    }
}
