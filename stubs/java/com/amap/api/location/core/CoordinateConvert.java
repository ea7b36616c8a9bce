// Stand-in for the AMap location SDK (com.amap.api.location): GPS to AMap coordinates. The map stand-in
// draws in GPS coordinates, so the conversion keeps the point as it is.
package com.amap.api.location.core;

public class CoordinateConvert {
    public static GeoPoint fromGpsToAMap(double latitude, double longitude) {
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }
}
