/*
 * Immutable latitude/longitude pair built only through newLatLng, because the constructor is
 * private. The values are stored exactly as given, with no clamping or wrapping.
 */
package com.htc.album.mapview.htcgmapview.v2;

public class CommonLatLng implements LatLngWrapper {

    private final double mLatitude;
    private final double mLongitude;

    private CommonLatLng(double latitude, double longitude) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public static CommonLatLng newLatLng(double latitude, double longitude) {
        return new CommonLatLng(latitude, longitude);
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }
}
