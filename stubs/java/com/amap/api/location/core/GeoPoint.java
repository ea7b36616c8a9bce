// Stand-in for the AMap location SDK (com.amap.api.location): a point in micro-degrees, held as the Google Maps
// v1 stand-in holds one.
package com.amap.api.location.core;

public class GeoPoint extends com.google.android.maps.GeoPoint {
    public GeoPoint(int latitudeE6, int longitudeE6) {
        super(latitudeE6, longitudeE6);
    }
}
